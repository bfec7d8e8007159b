package proj.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.entry.Constant;
import proj.util.Util;

/**
 * One resumable download on its own thread: it asks for the bytes from the entity's downloaded
 * size on, retries a connection that fails up to MAX_RETRY_CONNECT times, and hands the body to
 * the processor.
 */
public class RetryBrokenHttpConnector implements Runnable, Constant {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private static Logger logger = null;

    public static void setLogger(Logger logger) {
        RetryBrokenHttpConnector.logger = logger;
    }

    private DownloadEntity entity;
    private StreamProcessor processor;
    private Callback callback;

    private RetryBrokenHttpConnector(DownloadEntity entity, StreamProcessor processor, Callback callback) {
        this.entity = entity;
        this.processor = processor;
        this.callback = callback;
    }

    /**
     * doSetup runs on the caller's thread; the rest on the download's thread: doCompleted when the
     * processor took the whole body, doFailed when it did not, doTimeout when no connection could
     * be made.
     */
    public static void connect(DownloadEntity entity, StreamProcessor processor, Callback callback) {
        callback.doSetup();
        new Thread(new RetryBrokenHttpConnector(entity, processor, callback)).start();
    }

    @Override
    public void run() {
        int maxRetry = Integer.parseInt(GameApplication.properties.getProperty(KEY_MAX_RETRY_CONNECT));
        for (int attempt = 0; ; attempt++) {
            long start = entity.getDownloadedSize();
            HttpURLConnection conn = null;
            InputStream in;
            long fullSize;
            try {
                conn = (HttpURLConnection) new URL(entity.getUrl()).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                if (start > 0) {
                    conn.setRequestProperty("Range", "bytes=" + start + "-");
                }
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    fullSize = start + conn.getContentLengthLong();
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // the server sends the whole file: start again from its first byte
                    entity.addDownloadedSize(-start, true);
                    start = 0;
                    fullSize = conn.getContentLengthLong();
                } else {
                    throw new IOException("HTTP " + code + " for " + entity.getUrl());
                }
                in = conn.getInputStream();
            } catch (IOException e) {
                logger.warn("connect " + entity.getUrl() + " failed(" + attempt + "):" + e);
                if (conn != null) {
                    conn.disconnect();
                }
                if (attempt < maxRetry) {
                    continue;
                }
                callback.doTimeout();
                return;
            }

            entity.setFullSize(fullSize);
            entity.startDownload();
            logger.debug("download " + entity.getUrl() + " from " + start + " of " + fullSize);
            boolean result = processor.process(in, null, start, fullSize, callback);
            try {
                in.close();
            } catch (IOException e) {
                logger.warn(Util.expandException(e));
            }
            conn.disconnect();
            if (result) {
                callback.doCompleted();
            } else {
                callback.doFailed();
            }
            return;
        }
    }
}
