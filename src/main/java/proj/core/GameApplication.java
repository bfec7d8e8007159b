/*
 * Loads config.properties from the assets into a static Properties table when the process starts,
 * starts the analytics library, and picks a logger from the debug switch in that table. The
 * getters read that shared table, re-decode values as UTF-8 and can fill MessageFormat
 * placeholders, and the path helpers build on them. exit closes the logger that onCreate made.
 */
package proj.core;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Properties;

import proj.debug.ConsoleLogger;
import proj.debug.FileLogger;
import proj.debug.Logger;
import proj.debug.NullLogger;
import proj.entry.Constant;
import proj.entry.ResourceVersionHelper;
import proj.store.PreferenceStore;
import proj.util.UnzipChecker;

public class GameApplication extends Application implements Constant {
    public static final String TAG = "GameApplication";
    public static final String CONFIG_FILE_NAME = "config.properties";
    /**
     * Null until onCreate has opened the config asset, and every getter dereferences it, so none
     * may run before that.
     */
    public static Properties properties = null;
    /**
     * Left null when the config cannot be read, which is why exit checks it.
     */
    private Logger logger = null;

    private static final String SD_DIR = "billionairecitytaptap";

    @Override
    public void onCreate() {
        super.onCreate();

        InputStream in = null;
        try {
            in = getAssets().open(CONFIG_FILE_NAME);
            properties = new Properties();
            properties.load(in);

            TalkingDataGA.init(this, "YOUR_TALKINGDATA_APP_ID", "play.google.com");

            // Must follow the load above because getBoolean reads the table; any value other than
            // "true" in any letter case gives false.
            boolean debug = getBoolean(KEY_DEBUG_SWITCH);
            Log.d(TAG, "debug:" + debug);
            if (debug) {
                Logger consoleLogger = new ConsoleLogger();
                // The varargs getString fills {0} of the configured log path with the game path;
                // the file logger forwards every message to the console logger before writing it.
                logger = new FileLogger(consoleLogger, getString(KEY_LOG_PATH, getGamePath()));
            } else {
                logger = new NullLogger();
            }

            PreferenceStore.setApplication(this);

            ResourceVersionHelper.setApplication(this);

            Log.d(TAG, getGamePath());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void exit() {
        // Afterwards a FileLogger flushes and closes its file.
        UnzipChecker.finishAll();

        if (logger != null) {
            logger.close();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only a hint to the runtime; a collection is not guaranteed.
        System.gc();
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public String getString(String key) {
        String ret = null;

        try {
            // Properties.load reads the stream as ISO-8859-1, so turning the chars back into those
            // bytes and decoding them as UTF-8 recovers text stored as UTF-8. The key must be
            // present, since its value is dereferenced first.
            ret = new String(properties.getProperty(key).getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ret = properties.getProperty(key);
        }

        return ret;
    }

    public String getString(String key, Object... args) {
        String ret = null;

        try {
            ret = new String(properties.getProperty(key).getBytes("ISO-8859-1"), "UTF-8");
            // MessageFormat replaces {0}, {1}, ... with args in order, and single quotes in the
            // value act as quoting. For example, "{0}/log.txt" with "/sdcard/x" gives
            // "/sdcard/x/log.txt".
            ret = MessageFormat.format(ret, args);
        } catch (UnsupportedEncodingException e) {
            // The encoding fallback returns the raw value without formatting.
            ret = properties.getProperty(key);
        }

        return ret;
    }

    public Integer getInteger(String key) {
        String val = properties.getProperty(key);
        // Returns null for a missing key; a non-numeric value throws NumberFormatException.
        return val == null ? null : Integer.parseInt(val);
    }

    public String getGamePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/" + SD_DIR;
    }

    public String getUpdatePath() {
        // The configured value gets the game path as {0} and an empty string as {1}, and the
        // result is made absolute.
        return new File(getString(KEY_UPDATE_DIR, getGamePath(), "")).getAbsolutePath();
    }

}
