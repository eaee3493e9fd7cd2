/*
 * Launch gate that checks runtime permissions, can show permission-notice and privacy-policy
 * pages, and then starts the app's next screen and finishes itself. onCreate drops launcher starts
 * that are not the task root, then calls startPermissionCheck on API 23 and above, or goes
 * straight to toNextActivity. A denial leads back into startPermissionCheck or into a settings
 * dialog, and any refusal ends in exitGame, which kills the process. The dialog fragments report
 * their buttons through onAction, enablePermissioDetailPage decides whether the notice and policy
 * steps are added, and a shared-preferences boolean records that the policy was accepted.
 */
package wj.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.libii.utils.AppInfoUtils;
import com.libii.utils.LogUtils;
import com.libii.utils.SPUtils;
import com.libii.utils.permission.Action;
import com.libii.utils.permission.Permission;
import com.libii.utils.permission.PermissionUtils;
import com.libii.utils.permission.Rationale;
import com.libii.utils.permission.RequestExecutor;
import com.libii.utils.permission.Setting;
import com.libii.utils.widget.NoNavigationDialog;

import java.util.List;

import wj.utils.base.R;

/**
 * 封装权限管理等。
 */

public class PrivacyPageActivity extends FragmentActivity
        implements PrivacyDialogFragment.IPrivacyCallback {

    /**
     * Preference key set to true by toNextActivity while the detail flow is enabled; once it is
     * true, showPrivacyPolicyPage skips the prompt.
     */
    private static final String KEY_PRIVACY_POLICY = "privacy.policy";

    /**
     * When true, the notice dialog comes before the system request and the policy prompt comes
     * after it; when false, both steps are skipped.
     */
    private boolean enablePermissioDetailPage = false;
    /**
     * Filled by startPermissionCheck and read by requestPermissions, so the request must not run
     * before the check has run once.
     */
    private String[]  permissionArray;

    /**
     * Routes the dialog codes: notice finished goes to the system request, policy accepted to the
     * next screen, policy declined to the exit confirmation, exit confirmed to quitting, and exit
     * cancelled back to the policy prompt. Any other code is ignored.
     */
    @Override
    public void onAction(int action) {
        if (action == PrivacyDialogFragment.ACTION_PERMISSION_DIALOG_FINISH) {
            requestPermissions();
        } else if (action == PrivacyDialogFragment.ACTION_PRIVACY_DIALOG_POSITIVE) {
            toNextActivity();
        } else if (action == PrivacyDialogFragment.ACTION_PRIVACY_DIALOG_NEGATIVE) {
            showPrivacyPolicyDeniedConfirmPage();
        } else if (action == PrivacyDialogFragment.ACTION_EXIT_DIALOG_POSITIVE) {
            exitGame();
        } else if (action == PrivacyDialogFragment.ACTION_EXIT_DIALOG_NEGATIVE) {
            showPrivacyPolicyPage();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closes this instance and returns before any permission or navigation work.
        if (isInvalidIntent()) {
            LogUtils.D("app intent is invalid. ");
            finish();
            return;
        }
        // Runtime permissions exist only from API 23; below that the permissions are granted at
        // install, so navigation goes on directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startPermissionCheck();
        } else { // 6.0 以下默认有权限
            LogUtils.D("Since this application target sdk version is lower than 23, skip the permission check.");
            toNextActivity();
        }
    }

    /**
     * 不是任务栈根部、却又以桌面启动方式打开时，视为无效启动
     */
    protected boolean isInvalidIntent() {

        // A task-root instance is always valid. Only a non-root instance whose intent has both
        // ACTION_MAIN and CATEGORY_LAUNCHER counts as invalid; a non-root instance started any
        // other way is valid.
        if (isTaskRoot()) {
            return false;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        return intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                action != null && action.equals(Intent.ACTION_MAIN);
    }



    private void showPermissionDetailPage() {
        PrivacyDialogFragment dialog = PrivacyDialogFragment.newInstance(PrivacyDialogFragment.DIALOG_PERMISSION);
        dialog.setPrivacyCallback(this);
        dialog.show(getSupportFragmentManager(), "p");
    }

    /**
     * The prompt is shown only until the preference is set; after that, flow goes straight to the
     * next screen.
     */
    private void showPrivacyPolicyPage() {
        boolean readed = SPUtils.getInstance().getBoolean(KEY_PRIVACY_POLICY, false);
        if (!readed) {
            PrivacyDialogFragment dialog = PrivacyDialogFragment.newInstance(PrivacyDialogFragment.DIALOG_PRIVACY_POLICY);
            dialog.setPrivacyCallback(this);
            dialog.show(getSupportFragmentManager(), "p");
        } else {
            toNextActivity();
        }
    }

    /**
     * Shown after the policy is declined; its buttons either quit or reopen the policy prompt.
     */
    private void showPrivacyPolicyDeniedConfirmPage() {
        PrivacyDialogFragment dialog = PrivacyDialogFragment.newInstance(PrivacyDialogFragment.DIALOG_EXIT_CONFIRMATION);
        dialog.setPrivacyCallback(this);
        dialog.show(getSupportFragmentManager(), "e");
    }

    /**
     * Picks the first step from the grant state and the flag. Missing permissions lead to the
     * notice dialog or the system request; when all are granted, or the list is empty, flow goes
     * to the policy prompt or the next screen. This method runs again after each denial, so it
     * reloads the list every time.
     */
    private void startPermissionCheck() {
        BaseApplication app = (BaseApplication)getApplication();

        permissionArray = app.getBasicPermissions().toArray(new String[0]);
        if (permissionArray.length > 0) {
            // 检测是否已经用权限
            if (!PermissionUtils.hasPermissions(this, permissionArray)) {
                if (enablePermissioDetailPage) {
                    showPermissionDetailPage();
                } else {
                    requestPermissions();
                }
            } else {
                if (enablePermissioDetailPage) {
                    showPrivacyPolicyPage();
                } else {
                    toNextActivity();
                }
            }
        } else {
            if (enablePermissioDetailPage) {
                showPrivacyPolicyPage();
            } else {
                toNextActivity();
            }
        }
    }

    /**
     * The library's rationale dialog can pause the request; grants continue through
     * requestPermissionSuccess, and denials are sorted in onDenied.
     */
    private void requestPermissions() {
        // 申请权限
        PermissionUtils.with(this)
                .runtime()
                .permission(permissionArray)
                .rationale(new BasicPermissionRationale())
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {

                        // Permissions the user has blocked from further prompts cannot be asked
                        // for again here, so the user is directed to system settings.
                        if (PermissionUtils.hasAlwaysDeniedPermission(PrivacyPageActivity.this, data)) {
                            showSettingDialog(PrivacyPageActivity.this, data);
                            return;
                        }

                        // 针对vivo，当只有文件读写权限时,弹框提示去设置界面设置
                        String manufacturer = Build.MANUFACTURER.toLowerCase();
                        // On devices from one manufacturer, a denial of only external-storage
                        // write also goes to settings; any other denial falls through to
                        // startPermissionCheck, which asks again.
                        if (manufacturer.contains("vivo")) {
                            if (data.size() == 1 && data.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                                showSettingDialog(PrivacyPageActivity.this, data);
                                return;
                            }
                        }

                        // 对木有授予的权限根据权限重要性，诊断是否需要弹窗提示，补充申请授予
                        startPermissionCheck();
                    }
                })
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        requestPermissionSuccess();
                    }
                })
                .start();
    }

    /**
     * Non-cancelable dialog that lists the missing permissions by readable name. Settings opens
     * the system settings; on return, if every listed permission is now held, flow continues,
     * otherwise the whole check restarts. Cancel quits the process.
     */
    private void showSettingDialog(PrivacyPageActivity context, final List<String> permissions) {
        //这里使用一个Dialog展示没有的权限
        List<String> permissionNames = Permission.transformText(context, permissions);
        // The readable names are joined one per line and inserted into the message template.
        String message = context.getString(R.string.msg_permission_rationale_always_failed, TextUtils.join("\n", permissionNames));

        NoNavigationDialog.MyBuilder builder = new NoNavigationDialog.MyBuilder(context);
        builder.setCancelable(false)
                .setTitle(R.string.dialog_title_permission_rationale)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //如果用户同意去设置：
                        PermissionUtils.with(context)
                                .runtime()
                                .setting()
                                .onComeback(new Setting.Action() {
                                    @Override
                                    public void onAction() {
                                        //用户从设置回来了..
                                        if (PermissionUtils.hasPermissions(context, permissions.toArray(new String[0]))) {
                                            requestPermissionSuccess();
                                            return;
                                        }

                                        startPermissionCheck();
                                    }
                                }).start();
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //用户拒绝去设置..
                        exitGame();
                    }
                }).show();
    }


    /**
     * Shared continuation after a grant, reached either from the request callback or after
     * returning from settings.
     */
    private void requestPermissionSuccess() {
        if (enablePermissioDetailPage) {
            showPrivacyPolicyPage();
        } else {
            toNextActivity();
        }
    }
    
    /**
     * Called by the permission library before it requests; Continue resumes the pending request
     * through executor.execute, and Cancel quits the app.
     */
    class BasicPermissionRationale implements Rationale<List<String>> {

        @Override
        public void showRationale(Context context, List<String> data, final RequestExecutor executor) {
            List<String> permissionNames = Permission.transformText(context, data);
            String message = context.getString(R.string.msg_permission_rationale, TextUtils.join("\n", permissionNames));

            NoNavigationDialog.MyBuilder builder = new NoNavigationDialog.MyBuilder(context);
            builder.setCancelable(false)
                    .setTitle(R.string.dialog_title_permission_rationale)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_button_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executor.execute();
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //用户不同意权限,退出游戏
                            exitGame();
                        }
                    })
                    .show();
        }
    }

    /**
     * The activity finishes first, then its own process is killed, so the whole app ends, not just
     * this screen.
     */
    private void exitGame() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void toNextActivity() {

        // The policy is marked accepted only while the detail flow is enabled, and the write is
        // skipped when the value is already true.
        if (enablePermissioDetailPage) {
            boolean readed = SPUtils.getInstance().getBoolean(KEY_PRIVACY_POLICY, false);
            if (!readed) {
                SPUtils.getInstance().put(KEY_PRIVACY_POLICY, true);
            }
        }

        // Implicit intents whose actions are the package name plus a fixed suffix; for package
        // com.x.y the first action is "com.x.y.splash_activity". The first one that resolves to an
        // activity is started.
        Intent splashIntent = new Intent(getPackageName() + ".splash_activity");
        Intent gameIntent = new Intent(getPackageName() + ".game_activity");
        // A finishing activity starts nothing and does not call finish again.
        if (isFinishing()) {
            return;
        }

        try {
            if (AppInfoUtils.specifiedActivityExist(splashIntent)) {
                startActivity(splashIntent);
            } else if (AppInfoUtils.specifiedActivityExist(gameIntent)) {
                startActivity(gameIntent);
            } else {
                // Fallback when neither action resolves: a fixed class is loaded by name. If it is
                // absent, the exception is only printed and the activity still finishes, with no
                // screen started.
                Class clsActivity = Class.forName("com.libii.AppActivity");
                startActivity(new Intent(this, clsActivity));
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Reached after any start attempt, so this gate does not stay in the back stack.
        finish();
    }
}
