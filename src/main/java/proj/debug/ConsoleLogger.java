/*
 * Sends each log level to the matching Android log priority under one shared tag; close has
 * nothing to release.
 */
package proj.debug;

import android.util.Log;

/**
 * Writes each message to the Android log.
 */
public class ConsoleLogger implements Logger {
    /**
     * Filtering logcat by this tag shows only the launcher's lines.
     */
    private static final String TAG = "cocos2d-x debug info";

    @Override
    public void debug(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void info(String message) {
        Log.i(TAG, message);
    }

    @Override
    public void warn(String message) {
        Log.w(TAG, message);
    }

    @Override
    public void error(String message) {
        Log.e(TAG, message);
    }

    @Override
    public void close() {
    }
}
