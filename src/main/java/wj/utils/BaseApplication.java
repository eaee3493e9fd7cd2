/*
 * Reads the permissions that the app's manifest requests from PackageManager. Subclasses may
 * override getBasicPermissions, as the tests do to request none.
 */
package wj.utils;

import android.app.Application;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The application that PrivacyPageActivity runs in; a game's own Application extends it. The basic
 * permissions are the ones that the app's manifest asks for.
 */
public class BaseApplication extends Application {

    public List<String> getBasicPermissions() {
        try {
            String[] permissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest requests none. Arrays.asList gives a
            // fixed-size list over the array.
            return permissions == null ? Collections.<String>emptyList() : Arrays.asList(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            return Collections.emptyList();
        }
    }
}
