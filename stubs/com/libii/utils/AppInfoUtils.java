// Stand-in for the maker's app-info helper: asks the running application's PackageManager.
package com.libii.utils;

import android.app.Application;
import android.content.Intent;

public class AppInfoUtils {

    public static boolean specifiedActivityExist(Intent intent) {
        return intent.resolveActivity(getApp().getPackageManager()) != null;
    }

    /** The running application, which ActivityThread knows without a Context being passed. */
    static Application getApp() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
