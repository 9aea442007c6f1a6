/*
 * Stand-in for MMKV, the key-value store library, which can't be had here (it is an Android
 * library with native code). Each MMKV id is kept in the application's SharedPreferences file of
 * that name; only the members the project calls are here.
 */
package com.tencent.mmkv;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {

    private final SharedPreferences preferences;

    private MMKV(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static MMKV mmkvWithID(String mmapID) {
        return new MMKV(application().getSharedPreferences("mmkv_" + mmapID, Context.MODE_PRIVATE));
    }

    /** The running application, as the Android framework holds it. */
    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("MMKV needs a running application", e);
        }
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean putString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    /** Values are read from the preferences each time, so there is nothing to drop. */
    public void clearMemoryCache() {
    }

    /**
     * MMKV returns itself here and writes at once; this stub gives a separate SharedPreferences
     * editor, whose changes need commit or apply.
     */
    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
