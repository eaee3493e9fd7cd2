// Stand-in for the maker's permission names: readable names for permissions.
package com.libii.utils.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class Permission {

    /** The PackageManager's label of each permission where it has one, else the permission's name. */
    public static List<String> transformText(Context context, List<String> permissions) {
        PackageManager packageManager = context.getPackageManager();
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            try {
                names.add(packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager).toString());
            } catch (PackageManager.NameNotFoundException e) {
                names.add(permission);
            }
        }
        return names;
    }
}
