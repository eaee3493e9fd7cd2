// Stand-in for the maker's log helper: writes debug lines with android.util.Log.
package com.libii.utils;

import android.util.Log;

public class LogUtils {

    public static void D(String message) {
        Log.d("LogUtils", message);
    }
}
