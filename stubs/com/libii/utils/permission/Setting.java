// Stand-in for the maker's settings chain: opens the app's page in system settings and calls the
// action when the user comes back to the activity.
package com.libii.utils.permission;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;

public class Setting {

    private final ComponentActivity mActivity;
    private Action mAction;

    Setting(ComponentActivity activity) {
        mActivity = activity;
    }

    public Setting onComeback(Action action) {
        mAction = action;
        return this;
    }

    public void start() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", mActivity.getPackageName(), null));
        mActivity.getActivityResultRegistry().register("permission.setting",
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        mAction.onAction();
                    }
                }).launch(intent);
    }

    public interface Action {
        void onAction();
    }
}
