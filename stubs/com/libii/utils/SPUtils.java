// Stand-in for the maker's preferences helper: the running application's SharedPreferences.
package com.libii.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

    private final SharedPreferences mPreferences;

    private SPUtils(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public static SPUtils getInstance() {
        return new SPUtils(AppInfoUtils.getApp().getSharedPreferences("SPUtils", Context.MODE_PRIVATE));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void put(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
