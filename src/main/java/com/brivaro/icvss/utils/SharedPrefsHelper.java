package com.brivaro.icvss.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {

    /**
     * Renaming this opens a different file, and values stored under the old name are no longer
     * read.
     */
    public static final String PREFS_NAME = "brivaro_prefs";

    /**
     * Backing preferences file
     */
    private SharedPreferences prefs;

    /**
     * Opens the preferences file in private mode
     *
     * @param context is the current context
     */
    public SharedPrefsHelper(Context context){
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gets the underlying preferences
     *
     * @return the preferences instance
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Returns a new editor for the preferences
     */
    public SharedPreferences.Editor getEditor(){
        return prefs.edit();
    }

    /**
     * Writes the value synchronously with commit()
     *
     * @param key the behavior of the key
     * @param value value of the behavior
     */
    public void putString(String key, String value) {
        getEditor().putString(key, value).commit();
    }

    /**
     * The put methods use commit(), which blocks the calling thread until the write finishes.
     */
    public void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }

    /**
     * A missing key reads as false, the same as a stored false.
     */
    public boolean getBoolean(final String key) {
        return prefs.getBoolean(key, false);
    }

    public void putInt(String key, int value) {
        getEditor().putInt(key,value).commit();
    }

    public void putFloat(String key, float value) {
        getEditor().putFloat(key,value).commit();
    }

    public void remove(String key){
        getEditor().remove(key).commit();
    }

    /**
     * A missing key reads as null.
     */
    public String getString(final String key) {
        return prefs.getString(key, null);
    }

    /**
     * A missing key reads as 0, the same as a stored 0.
     */
    public int getInt(final String key) {
        return prefs.getInt(key, 0);
    }

    /**
     * Boxed from a primitive, so the result is never null. A missing key reads as 0.0f.
     */
    public Float getFloat(final String key) {
        return prefs.getFloat(key, 0.0f);
    }

    public String getStringOrDefault(final String key, final String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

}
