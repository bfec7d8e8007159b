/*
 * All work happens off the caller's thread: a driver thread asks the server for the size, lays out
 * the parts, and hands the unfinished ones to a fixed pool. Workers report back only through two
 * volatile flags and a synchronized progress counter. The driver waits for the pool, then picks
 * exactly one outcome and joins the parts only when neither flag is set. doRunning is called from
 * whichever worker wrote the bytes; the other callbacks come from the driver thread.
 */
package proj.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.entry.Constant;
import proj.util.Util;

/**
 * Downloads one file in parts of PARTITION_CRITICAL bytes on up to MAX_DOWNLOAD_THREAD threads.
 * Each part is a MultiDownloadPartition file beside the entity's file, so parts already on disk
 * are continued on the next run; each part's request is retried up to MAX_RETRY_CONNECT times.
 * When every part is finished they are joined, without their headers, into the entity's file.
 */
public class MultiThreadRetryBrokenHttpConnector implements Runnable, Constant {
    /**
     * In milliseconds, as HttpURLConnection expects: 10 s to connect, and 30 s without data on a
     * read before it throws.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;
    private static final int BUFFER_SIZE = 8192;

    private static Logger logger = null;

    public static void setLogger(Logger logger) {
        MultiThreadRetryBrokenHttpConnector.logger = logger;
    }

    private GameApplication application;
    private DownloadEntity entity;
    private Callback callback;
    private int maxRetry;
    private long fullSize;
    /**
     * Starts below any real percentage, so the first progress call is always reported, even at 0.
     */
    private int lastProgress = -1;
    /**
     * Written by worker threads and read by run after the pool has ended; ioFailed also cuts other
     * parts' retry loops short.
     */
    private volatile boolean networkFailed = false;
    private volatile boolean ioFailed = false;

    private MultiThreadRetryBrokenHttpConnector(GameApplication application, DownloadEntity entity,
            Callback callback) {
        this.application = application;
        this.entity = entity;
        this.callback = callback;
    }

    /**
     * Reports doSetup once the size is known, doRunning as the parts fill, doCompleted when the
     * file is whole; doInsufficient when the SD card has no room for it, doTimeout when the server
     * cannot be reached, doFailed when a file cannot be written.
     */
    public static void connect(GameApplication application, DownloadEntity entity, Callback callback) {
        // Returns at once; the caller gets every result only through the callback.
        new Thread(new MultiThreadRetryBrokenHttpConnector(application, entity, callback)).start();
    }

    private HttpURLConnection open(String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(entity.getUrl()).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod(method);
        return conn;
    }

    /** @return the size of the file on the server, or -1 when it cannot be reached */
    private long requestSize() {
        // Makes maxRetry + 1 attempts; any answer other than 200 counts as a failed attempt and is
        // retried like a network error.
        for (int attempt = 0; attempt <= maxRetry; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = open("HEAD");
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                // getContentLengthLong gives -1 when the server sends no length, and run reports
                // that as doTimeout, the same as an unreachable server.
                return conn.getContentLengthLong();
            } catch (IOException e) {
                logger.warn("size of " + entity.getUrl() + " failed(" + attempt + "):" + e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return -1;
    }

    @Override
    public void run() {
        int maxThread = application.getInteger(KEY_MAX_DOWNLOAD_THREAD);
        maxRetry = application.getInteger(KEY_MAX_RETRY_CONNECT);
        long critical = application.getInteger(KEY_PARTITION_CRITICAL);

        fullSize = requestSize();
        if (fullSize < 0) {
            callback.doTimeout();
            return;
        }
        entity.setFullSize(fullSize);

        ArrayList<MultiDownloadPartition> parts = new ArrayList<MultiDownloadPartition>();
        long resumed = 0;
        try {
            int count = MultiDownloadPartition.getPartitionCount(fullSize, critical);
            for (int i = 0; i < count; i++) {
                // Part i covers [i*critical, min((i+1)*critical, fullSize)) with an exclusive end,
                // computed as long because critical is long; fullSize 2500 with critical 1000
                // gives 0-1000, 1000-2000 and 2000-2500.
                MultiDownloadPartition part = openPartition(i, i * critical, Math.min((i + 1) * critical, fullSize));
                parts.add(part);
                resumed += part.getDownloadedSize();
            }
        } catch (IOException e) {
            // A part that cannot be opened or created ends the download with doFailed before any
            // data is requested.
            logger.error(Util.expandException(e));
            callback.doFailed();
            return;
        }
        // the parts on disk are what has been downloaded
        entity.addDownloadedSize(resumed - entity.getDownloadedSize(), true);
        logger.debug(entity.getRealName() + ": " + parts.size() + " parts, " + resumed + " of " + fullSize + " on disk");

        // Only the bytes still missing are checked against free space: with 10 MB of 25 MB on
        // disk, 15 MB must fit.
        if (!Util.hasEnoughStore(fullSize - resumed)) {
            callback.doInsufficient();
            return;
        }
        entity.startDownload();
        callback.doSetup();

        ExecutorService pool = Executors.newFixedThreadPool(maxThread);
        for (final MultiDownloadPartition part : parts) {
            // Finished parts are not scheduled, so a rerun fetches only what is missing.
            if (!part.finished()) {
                pool.execute(new Runnable() {
                    public void run() {
                        download(part);
                    }
                });
            }
        }
        // shutdown lets queued parts run but accepts no new ones; awaitTermination then blocks
        // until every part's download has returned.
        pool.shutdown();
        try {
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // On interrupt the running parts are interrupted too, and run ends without any
            // callback.
            pool.shutdownNow();
            return;
        }

        // A write failure wins over a network one, because download also sets networkFailed when
        // ioFailed ended its loop.
        if (ioFailed) {
            callback.doFailed();
        } else if (networkFailed) {
            callback.doTimeout();
        } else {
            try {
                // Reached only when every scheduled part returned finished, since each other way
                // out of download sets a flag.
                join(parts);
                callback.doCompleted();
            } catch (IOException e) {
                logger.error(Util.expandException(e));
                callback.doFailed();
            }
        }
    }

    /** Continues the part on disk when it is the same range, else starts it anew. */
    private MultiDownloadPartition openPartition(int index, long start, long end) throws IOException {
        String dir = entity.getSaveDir();
        String name = MultiDownloadPartition.getPartitonFilename(entity.getFileprefix(), index);
        // A file left by an earlier run is reused only if its stored range matches the one
        // computed now, so a change in size or in PARTITION_CRITICAL starts the part over.
        if (new File(dir, name).exists() || new File(dir, name + ".tmp").exists()) {
            try {
                MultiDownloadPartition part = new MultiDownloadPartition(dir, name);
                if (part.getStart() == start && part.getEnd() == end && (part.finished() || part.isMissing())) {
                    return part;
                }
            } catch (IOException e) {
                // An unreadable part file is logged, and a fresh part is made under the same name
                // below.
                logger.warn("broken part " + name + ":" + e);
            }
        }
        return new MultiDownloadPartition(dir, name, start, end);
    }

    private void download(MultiDownloadPartition part) {
        for (int attempt = 0; attempt <= maxRetry && !ioFailed; attempt++) {
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                conn = open("GET");
                // Resumes where this part stopped: a 1000-2000 part that holds 300 bytes asks for
                // bytes=1300-1999, because the Range end is inclusive.
                long from = part.getStart() + part.getDownloadedSize();
                conn.setRequestProperty("Range", "bytes=" + from + "-" + (part.getEnd() - 1));
                int code = conn.getResponseCode();
                // Only 206 is accepted; a 200 would carry the whole file instead of this range, so
                // it counts as a failed attempt.
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for part " + part.getRealName());
                }
                in = conn.getInputStream();
                if (!write(part, in)) {
                    // write has already set ioFailed, so returning here without networkFailed
                    // leaves run to report doFailed.
                    return;
                }
                // Once the part holds its full range, its temp file, if still present, is renamed
                // to the part's real name, which join reads first.
                if (part.finished()) {
                    File temp = new File(part.getTempPath());
                    if (temp.exists() && !temp.renameTo(new File(part.getRealPath()))) {
                        logger.error("rename " + part.getTempName() + " failed");
                        ioFailed = true;
                    }
                    return;
                }
                // The body ended before the part was full; the next attempt asks again from the
                // new offset.
                logger.warn("part " + part + " broken off, retry");
            } catch (IOException e) {
                logger.warn("part " + part.getRealName() + " failed(" + attempt + "):" + e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        networkFailed = true;
    }

    /**
     * Appends the body to the part's file.
     *
     * @return false when the file could not be written
     * @throws IOException when the body breaks off
     */
    private boolean write(MultiDownloadPartition part, InputStream in) throws IOException {
        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile(part.getTempPath(), "rw");
            // Seeks past the partition's header and the bytes it already holds, so the body is
            // appended after them.
            raf.seek(part.getDownloadedSizeWithHeaderOffset());
        } catch (IOException e) {
            logger.error(e.toString());
            ioFailed = true;
            return false;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int count;
            // A failing read throws out to download, which retries the part; only a failing write
            // sets ioFailed and stops.
            while ((count = in.read(buffer)) != -1) {
                try {
                    raf.write(buffer, 0, count);
                } catch (IOException e) {
                    logger.error(e.toString());
                    ioFailed = true;
                    return false;
                }
                // The part's count and the entity's count both grow with each chunk, so progress
                // sees the total across all parts.
                part.addDownloadedSize(count);
                entity.addDownloadedSize(count, false);
                progress();
            }
        } finally {
            raf.close();
        }
        return true;
    }

    /**
     * Synchronized because every worker calls it and lastProgress is shared; doRunning fires only
     * when the whole percentage changes, e.g. 1,234,567 of 5,000,000 bytes gives 24.
     */
    private synchronized void progress() {
        int ratio = (int) (entity.getDownloadedSize() * 100 / fullSize);
        if (ratio != lastProgress) {
            lastProgress = ratio;
            callback.doRunning(ratio);
        }
    }

    /** Writes the parts' contents in order into the entity's file, then removes the parts. */
    private void join(ArrayList<MultiDownloadPartition> parts) throws IOException {
        // The joined bytes go to the entity's temp file first, so a failed copy leaves any earlier
        // real file untouched.
        File temp = new File(entity.getTempPath());
        FileOutputStream out = new FileOutputStream(temp);
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            for (MultiDownloadPartition part : parts) {
                File file = new File(part.getRealPath());
                // A part whose temp file was already renamed is read under its real name;
                // otherwise its temp file is used.
                if (!file.exists()) {
                    file = new File(part.getTempPath());
                }
                FileInputStream in = new FileInputStream(file);
                try {
                    in.skip(part.getHeaderOffset());
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
        for (MultiDownloadPartition part : parts) {
            new File(part.getRealPath()).delete();
            new File(part.getTempPath()).delete();
        }
        File real = new File(entity.getRealPath());
        // The old file is removed first because File.renameTo can fail when the target exists.
        if (real.exists()) {
            real.delete();
        }
        if (!temp.renameTo(real)) {
            throw new IOException("rename " + entity.getTempName() + " to " + entity.getRealName() + " failed");
        }
        logger.debug("joined " + parts.size() + " parts into " + entity.getRealPath());
    }
}
