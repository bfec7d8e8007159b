/*
 * Extracts a zip stream into a folder and reports each written file and the running progress to a
 * Handler through static settings. Because those settings are shared by every caller, setHandler
 * has to be called before unZipFolder writes its first file, and setUpdateMsg and setRange should
 * be set beforehand too. Progress is measured by counting the compressed bytes that ZipInputStream
 * pulls through CountingInputStream, compared with in.available() taken at the start. An
 * UnzipChecker is restarted at each entry and is always finished, even when extraction fails.
 */
package proj.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import proj.entry.Constant;
import proj.exception.UnzipNoEntryException;

/**
 * Extracts a zip, posting its progress (Bundle "progress", within the range set) and the name of
 * each entry (Bundle "element") to the handler, watched by an UnzipChecker.
 */
public class ZipUtil {
    /**
     * Stays null until setHandler is called, and send dereferences it, so extracting any file
     * before that throws.
     */
    private static Handler handler = null;
    /**
     * These are the Message.what codes for the progress and element messages, and both are 0
     * unless setUpdateMsg is called.
     */
    private static int progressMsg = 0;
    private static int elementMsg = 0;
    /**
     * Progress is mapped into the range from rangeStart to rangeEnd, and the defaults give a plain
     * 0 to 100 percent.
     */
    private static int rangeStart = 0;
    private static int rangeEnd = 100;

    public static void setHandler(Handler handler) {
        ZipUtil.handler = handler;
    }

    public static void setUpdateMsg(int progressMsg, int elementMsg) {
        ZipUtil.progressMsg = progressMsg;
        ZipUtil.elementMsg = elementMsg;
    }

    public static void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    /** Counts the bytes read from the zip, for the progress. */
    private static class CountingInputStream extends FilterInputStream {
        /**
         * Counts compressed bytes taken from the underlying stream, not bytes written out.
         */
        long count = 0;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The end-of-stream value -1 is not counted, so count only grows by bytes that were
            // actually delivered.
            if (b != -1) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            // A result of 0 or -1 adds nothing, so count stays equal to the bytes returned.
            if (n > 0) {
                count += n;
            }
            return n;
        }
    }

    /**
     * Writes every entry of the zip under dest, adding each file written to extracted when it is
     * given.
     *
     * @throws UnzipNoEntryException when the zip holds no entry
     * @throws InterruptedException when this thread is interrupted
     */
    public static void unZipFolder(InputStream in, String dest, ArrayList<File> extracted)
            throws IOException, InterruptedException, UnzipNoEntryException {
        // Taken as the size of the whole zip. When it returns 0, every file reports rangeEnd.
        long total = in.available();
        CountingInputStream counter = new CountingInputStream(in);
        ZipInputStream zip = new ZipInputStream(counter);
        // The checker is started before the first entry, restarted at each entry below, and
        // finished in the finally block.
        UnzipChecker checker = UnzipChecker.check();
        byte[] buffer = new byte[8192];
        int entries = 0;
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                checker.restart();
                // Directory entries are counted as well, so a zip that holds only folders does not
                // throw UnzipNoEntryException.
                entries++;
                File file = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // The parent folders are created because a zip may list a file before its folder
                // entry, or without one.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        // Interruption is checked once per buffer, so a large entry can be stopped
                        // partway through. The partial file is left on disk, and the finally block
                        // still closes it.
                        if (Thread.interrupted()) {
                            throw new InterruptedException("unzip interrupted at " + entry.getName());
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
                // A file is added only after it has been written in full, so the list never holds
                // a partial file.
                if (extracted != null) {
                    extracted.add(file);
                }
                // For each file, the element message is sent before the progress message.
                // Directories send neither.
                Bundle element = new Bundle();
                element.putString(Constant.BK_ELEMENT, entry.getName());
                send(elementMsg, element);
                Bundle progress = new Bundle();
                // For example, with a range of 20 to 80, a total of 1000 and 500 bytes read, this
                // gives 20 + 60*500/1000 = 50. The min caps read-ahead past total at rangeEnd, and
                // the arithmetic is done in long before the cast.
                progress.putInt(Constant.BK_PROGRESS, total > 0
                        ? rangeStart + (int) ((rangeEnd - rangeStart) * Math.min(counter.count, total) / total)
                        : rangeEnd);
                send(progressMsg, progress);
            }
        } finally {
            checker.finish();
        }
        // This check runs after the finally block, so the checker is finished even when the zip
        // turns out to be empty.
        if (entries == 0) {
            throw new UnzipNoEntryException();
        }
    }

    /**
     * obtainMessage ties the message to this handler with the given what code, and the Bundle
     * travels as the message data.
     */
    private static void send(int what, Bundle data) {
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
