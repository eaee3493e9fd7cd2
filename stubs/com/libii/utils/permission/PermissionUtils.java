// Stand-in for the maker's runtime permission helper. Requests go through the activity's
// ActivityResultRegistry, and their outcome is read back from checkSelfPermission.
package com.libii.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PermissionUtils implements RequestExecutor {

    private final ComponentActivity mActivity;
    private String[] mPermissions;
    private Rationale<List<String>> mRationale;
    private Action<List<String>> mDenied;
    private Action<List<String>> mGranted;

    private PermissionUtils(ComponentActivity activity) {
        mActivity = activity;
    }

    public static PermissionUtils with(ComponentActivity activity) {
        return new PermissionUtils(activity);
    }

    public PermissionUtils runtime() {
        return this;
    }

    public PermissionUtils permission(String[] permissions) {
        mPermissions = permissions;
        return this;
    }

    public PermissionUtils rationale(Rationale<List<String>> rationale) {
        mRationale = rationale;
        return this;
    }

    public PermissionUtils onDenied(Action<List<String>> denied) {
        mDenied = denied;
        return this;
    }

    public PermissionUtils onGranted(Action<List<String>> granted) {
        mGranted = granted;
        return this;
    }

    public Setting setting() {
        return new Setting(mActivity);
    }

    /** Grants at once when all are held, else shows the rationale where Android asks for one, else requests. */
    public void start() {
        List<String> denied = getDenied(mActivity, mPermissions);
        if (denied.isEmpty()) {
            mGranted.onAction(Arrays.asList(mPermissions));
            return;
        }
        for (String permission : denied) {
            if (mRationale != null && mActivity.shouldShowRequestPermissionRationale(permission)) {
                mRationale.showRationale(mActivity, denied, this);
                return;
            }
        }
        execute();
    }

    @Override
    public void execute() {
        mActivity.getActivityResultRegistry().register("permission.request",
                new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        List<String> denied = getDenied(mActivity, mPermissions);
                        if (denied.isEmpty()) {
                            mGranted.onAction(Arrays.asList(mPermissions));
                        } else {
                            mDenied.onAction(denied);
                        }
                    }
                }).launch(mPermissions);
    }

    private static List<String> getDenied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        return getDenied(context, permissions).isEmpty();
    }

    /** After a denial, a permission that Android shows no rationale for will not be asked again. */
    public static boolean hasAlwaysDeniedPermission(Context context, List<String> permissions) {
        for (String permission : permissions) {
            if (!((Activity) context).shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
