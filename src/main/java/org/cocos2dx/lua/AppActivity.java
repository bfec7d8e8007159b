package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * The game's activity, started by VerifyActivity with the launch extras. The Cocos2d-x engine and
 * the native game that run inside it are not part of this launcher.
 */
public class AppActivity extends Activity {
    private static AppActivity activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    @Override
    protected void onDestroy() {
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    /** @return the running game activity, or null */
    public static Context getContext() {
        return activity;
    }

    /** @return the running game activity, or null */
    public static Activity getActivity() {
        return activity;
    }

    /** @return the root of the external storage when it is mounted, else "" */
    public static String getSDPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        return "";
    }

    /** Asks the media scanner to index the file at path, e.g. a screenshot the game saved. */
    public static void scanSaveImage(String path) {
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }
}
