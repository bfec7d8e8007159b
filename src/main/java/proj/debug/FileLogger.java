/*
 * Writes log lines to a file and, when given one, first forwards each call to a delegate logger.
 * Each line carries a level tag, a timestamp and the class name of the code that called the log
 * method, and it is flushed at once. If the file cannot be set up, the writer stays null and only
 * the delegate receives messages. close closes the delegate first and then the file.
 */
package proj.debug;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger implements Logger {
    /**
     * Null when the file could not be created; every write path checks it before use.
     */
    private BufferedWriter writer = null;
    /**
     * Optional delegate that receives each call before the file does.
     */
    private Logger logger = null;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public FileLogger(String path) {
        try {
            File file = new File(path);
            // mkdirs makes the path itself a directory along with its parents. The delete then
            // removes that empty leaf, or an old log already at the path, so createNewFile starts
            // a fresh, empty file. If the path is a non-empty directory, delete fails,
            // createNewFile returns false and the writer stays null.
            file.mkdirs();
            if (file.exists()) {
                file.delete();
            }
            if (file.createNewFile()) {
                FileWriter fw = new FileWriter(file, false);
                writer = new BufferedWriter(fw);
            }
        } catch (IOException e) {
            Log.e(getCaller(), "new FileLogger(" + path + ")" + e.toString());
        }
    }

    public FileLogger(Logger logger, String path) {
        // The file is set up before the delegate is assigned, so setup errors go only to the
        // platform log.
        this(path);
        this.logger = logger;

    }

    private String getCaller() {
        // Frame 0 is this method and frame 1 is the log method that called it, so frame 2 is that
        // method's caller; calling this from any other depth names a different class.
        return new Throwable().getStackTrace()[2].getClassName();
    }

    private String getDatetime() {
        return sdf.format(new Date());
    }

    @Override
    public void debug(String message) {
        if (logger != null) {
            logger.debug(message);
        }
        if (writer != null) {
            try {
                // Gives a line such as "[DEBG][yyyy-MM-dd HH:mm:ss]com.example.Foo:msg"; the other
                // levels differ only in the tag. Flushing after every line keeps the file current
                // if the process dies.
                writer.append("[DEBG][" + getDatetime() + "]" + getCaller() + ":" + message);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                Log.e(getCaller(), "debugString:" + e.toString());
            }
        }
    }

    @Override
    public void info(String message) {
        if (logger != null) {
            logger.info(message);
        }
        if (writer != null) {
            try {
                writer.append("[INFO][" + getDatetime() + "]" + getCaller() + ":" + message);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                Log.e(getCaller(), "infoString:" + e.toString());
            }
        }
    }

    @Override
    public void warn(String message) {
        if (logger != null) {
            logger.warn(message);
        }
        if (writer != null) {
            try {
                writer.append("[WARN][" + getDatetime() + "]" + getCaller() + ":" + message);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                Log.e(getCaller(), "warnString:" + e.toString());
            }
        }
    }

    @Override
    public void error(String message) {
        if (logger != null) {
            logger.error(message);
        }
        if (writer != null) {
            try {
                writer.append("[EROR][" + getDatetime() + "]" + getCaller() + ":" + message);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                Log.e(getCaller(), "errorString:" + e.toString());
            }
        }
    }

    @Override
    public void close() {
        if (logger != null) {
            logger.close();
        }
        if (writer != null) {
            try {
                // Flushing before closing writes out buffered lines; failures here are only
                // logged.
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.e(getCaller(), "close FileLogger" + e.toString());
            }
        }
    }
}
