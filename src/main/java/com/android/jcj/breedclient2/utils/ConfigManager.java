package com.android.jcj.breedclient2.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app (saved login), kept in one SharedPreferences file.
 */
public class ConfigManager {

    private static final String PREFS_NAME = "config";

    private static ConfigManager instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private ConfigManager(Context appContext) {
        this.appContext = appContext;
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ConfigManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application (a new process or test) gets a manager bound to it.
        if (instance == null || instance.appContext != appContext) {
            instance = new ConfigManager(appContext);
        }
        return instance;
    }

    /**
     * The stored text, or "" when the key was never saved.
     */
    public String loadString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
