/*
 * Wraps one SharedPreferences file and writes every change with commit. It also hands out request
 * codes for the activities the SDK starts. setPreferences must be called before any read or write.
 */
package jp.valdelix.sdk.common;

import android.content.SharedPreferences;

/**
 * One part's preferences, plus the request codes of the activities the SDK starts for a result.
 */
public class LocalPrefs {
    private static int lastRequestCode = 0;

    private SharedPreferences preferences;

    /**
     * A new code for each call, from 1 to 0xFFFF and then round again.
     */
    public static synchronized int nextRequestCode() {
        // The modulo, then plus one, keeps codes in the range 1 to 0xFFFF. At 0xFFFF, 0xFFFF %
        // 0xFFFF + 1 gives 1, so 0 is never returned.
        lastRequestCode = lastRequestCode % 0xFFFF + 1;
        return lastRequestCode;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // commit writes synchronously, so a read right after returns the new value.
        preferences.edit().putString(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
