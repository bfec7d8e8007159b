/*
 * Reads and writes int and string values in one private SharedPreferences file, fetched again from
 * the stored Application on each call; setApplication must run before the first access.
 */
package proj.store;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application's SharedPreferences under one name.
 */
public class PreferenceStore {
    private static final String NAME = "game_preference";
    private static Application application = null;
    private static PreferenceStore instance = null;

    public static void setApplication(Application application) {
        PreferenceStore.application = application;
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    private PreferenceStore() {
    }

    private SharedPreferences preferences() {
        return application.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        // A missing key reads as 0, the same as a stored 0, so callers use contain to tell the two
        // apart.
        return preferences().getInt(key, 0);
    }

    public String getString(String key) {
        return preferences().getString(key, null);
    }

    public void put(String key, String value) {
        // commit writes synchronously, so the value is stored by the time put returns.
        preferences().edit().putString(key, value).commit();
    }

    public void put(String key, int value) {
        preferences().edit().putInt(key, value).commit();
    }

    public boolean contain(String key) {
        return preferences().contains(key);
    }
}
