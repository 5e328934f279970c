/*
 * Wraps one named private SharedPreferences file: getters read it directly, while puts are
 * collected on a lazily made editor until commit writes them in one synchronous step. A value put
 * but not yet committed is not visible to the getters.
 */
package com.evnelio.moneyjar.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file per name. put* calls are staged on one editor until commit();
 * clearAll() clears the file and persists at once.
 */
public class SpHelper {

    private final SharedPreferences preferences;
    /**
     * Null until the first put and again after commit or clearAll, so each batch starts from a
     * fresh editor.
     */
    private SharedPreferences.Editor editor;

    public SpHelper(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        editor().putString(key, value);
    }

    public void putInt(String key, int value) {
        editor().putInt(key, value);
    }

    public void putLong(String key, long value) {
        editor().putLong(key, value);
    }

    public void putBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
    }

    public void commit() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }

    public void clearAll() {
        // Dropping the editor discards staged, uncommitted puts, so they cannot be written back
        // after the clear.
        editor = null;
        preferences.edit().clear().commit();
    }
}
