/*
 * Robolectric tests of the launch flow in PrivacyPageActivity. They cover the task-root check, the
 * storage permission request, the rationale and settings dialogs that follow a denial, the routing
 * of dialog actions through onAction, and the start of the next activity. Helpers play the
 * system's part: they grant the permission on the shadow application and feed a permission result
 * back through the shadow activity. The tests then read started activities and dialogs off the
 * shadows.
 */
package wj.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.libii.AppActivity;
import com.libii.utils.SPUtils;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPageActivityTest {

    /**
     * The one permission that the tests grant and deny, and expect to see named in the dialogs.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private PrivacyPageActivity launch(boolean taskRoot) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<PrivacyPageActivity> controller = Robolectric.buildActivity(PrivacyPageActivity.class, launcher);
        // Set before setup() runs the lifecycle, so the activity already sees it when it starts.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        return controller.setup().get();
    }

    private void grant() {
        // Granted on the application, so checkSelfPermission reports it as held from now on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /** Answers the pending permission request the way the system does. */
    private void answer(PrivacyPageActivity activity, boolean granted) {
        // Fails unless a permission request is waiting. The grant comes before the result, so a
        // check made when the result arrives already sees it.
        Intent request = assertRequested(activity);
        if (granted) {
            grant();
        }
        // The platform's result extras: the names asked for and, for each name, 0
        // (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED).
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    private Intent assertRequested(PrivacyPageActivity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        return request;
    }

    private void assertWentOn(PrivacyPageActivity activity) {
        // With no splash or game action resolvable, the next activity is AppActivity, and the page
        // must finish behind it.
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void assertExited(PrivacyPageActivity activity) {
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private void assertSettingsDialog() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Permission needed", dialog.getTitle());
        // These checks tell the settings dialog from the rationale, which has the same title but a
        // different opening to its message.
        assertTrue(dialog.getMessage().toString().startsWith("These permissions were denied"));
        assertTrue(dialog.getMessage().toString().contains("WRITE_EXTERNAL_STORAGE"));
    }

    @Test
    public void relaunchIntoAnotherTaskOnlyFinishes() {
        PrivacyPageActivity activity = launch(false);
        assertTrue(activity.isFinishing());
        // Null means nothing was started: a page that is not the root of its task only closes.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void grantedPermissionsGoOnAtOnceAndOnlyOnce() {
        grant();
        PrivacyPageActivity activity = launch(true);
        // With the permission already held, the page goes on during launch, before any dialog
        // action.
        assertWentOn(activity);
        activity.onAction(PrivacyDialogFragment.ACTION_PRIVACY_DIALOG_POSITIVE);
        // Accepting the policy afterwards must not start the next activity a second time.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Config swaps this in as the application, so the page has no permissions to check.
     */
    public static class NoPermissionsApp extends BaseApplication {
        @Override
        public List<String> getBasicPermissions() {
            return Collections.emptyList();
        }
    }

    @Test
    @Config(application = NoPermissionsApp.class)
    public void noPermissionsAskedGoesOnAtOnce() {
        assertWentOn(launch(true));
    }

    @Test
    public void missingPermissionIsRequestedAndGrantingGoesOn() {
        PrivacyPageActivity activity = launch(true);
        // The page stays open while the request waits for an answer.
        assertFalse(activity.isFinishing());
        answer(activity, true);
        assertWentOn(activity);
    }

    @Test
    public void nextActivityPrefersSplashThenGameAction() {
        String[] actions = {"wj.utils.base.splash_activity", "wj.utils.base.game_activity"};
        // The game action is registered first, so the first launch can resolve only that action
        // and starts it. The second launch, with both actions resolvable, must pick splash.
        for (String action : new String[]{actions[1], actions[0]}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "wj.utils.base";
            info.activityInfo.name = action;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
            grant();
            assertEquals(action, shadowOf(launch(true)).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void askableDenialShowsRationaleThatRequestsAgainOrExits() {
        PrivacyPageActivity activity = launch(true);
        // Android will show a rationale for storage, so the denial counts as one that can still be
        // asked.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        answer(activity, false);
        ShadowAlertDialog rationale = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Permission needed", rationale.getTitle());
        assertTrue(rationale.getMessage().toString().startsWith("The game needs these permissions"));
        assertTrue(rationale.getMessage().toString().contains("WRITE_EXTERNAL_STORAGE"));
        // Positive asks again. The new request is left unanswered, so the rationale is still the
        // latest dialog for the negative click.
        click(DialogInterface.BUTTON_POSITIVE);
        assertRequested(activity);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertExited(activity);
    }

    @Test
    public void permanentDenialShowsSettingsDialog() {
        PrivacyPageActivity activity = launch(true);
        // No rationale was set, so Android shows none and the denial counts as permanent.
        answer(activity, false);
        assertSettingsDialog();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertExited(activity);
    }

    @Test
    public void loneStorageDenialOnVivoShowsSettingsDialog() {
        String manufacturer = Build.MANUFACTURER;
        // With this manufacturer, a lone storage denial goes to the settings dialog even though a
        // rationale is available.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "vivo");
        try {
            PrivacyPageActivity activity = launch(true);
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            answer(activity, false);
            assertSettingsDialog();
        } finally {
            // Build.MANUFACTURER is a static field that outlives the test, so it is put back even
            // when an assertion fails.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }

    @Test
    public void settingsPageChecksAgainOnComingBack() {
        PrivacyPageActivity activity = launch(true);
        answer(activity, false);
        // In the first round nothing is granted in settings, so coming back makes the page request
        // again; that request is denied, which brings the settings dialog back. In the second
        // round the permission is granted in settings, so coming back lets the page go on.
        for (boolean granted : new boolean[]{false, true}) {
            click(DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:wj.utils.base", settings.getDataString());
            if (granted) {
                grant();
            }
            // Only the return matters here: the result code is cancelled and there is no data.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            if (!granted) {
                answer(activity, false);
            }
        }
        assertWentOn(activity);
    }

    @Test
    public void dialogResultsRouteTheFlow() {
        PrivacyPageActivity activity = launch(true);
        answer(activity, false);
        // Finishing the permission dialog asks for the permissions again.
        activity.onAction(PrivacyDialogFragment.ACTION_PERMISSION_DIALOG_FINISH);
        assertRequested(activity);

        // Declining the policy opens the exit confirmation under tag e, and declining to exit
        // returns to the policy dialog under tag p. Each dialog shows through a fragment
        // transaction, hence the idles.
        activity.onAction(PrivacyDialogFragment.ACTION_PRIVACY_DIALOG_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("e"));
        activity.onAction(PrivacyDialogFragment.ACTION_EXIT_DIALOG_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("p"));
        assertFalse(activity.isFinishing());

        // Once the policy flag is stored as accepted, declining to exit goes on instead of showing
        // the policy again, even with the permission still denied.
        SPUtils.getInstance().put("privacy.policy", true);
        activity.onAction(PrivacyDialogFragment.ACTION_EXIT_DIALOG_NEGATIVE);
        assertWentOn(activity);
    }

    @Test
    public void policyAcceptedGoesOnAndExitConfirmedExits() {
        PrivacyPageActivity activity = launch(true);
        // Accepting the policy goes on even though the permission request is still unanswered.
        activity.onAction(PrivacyDialogFragment.ACTION_PRIVACY_DIALOG_POSITIVE);
        assertWentOn(activity);
        activity = launch(true);
        activity.onAction(PrivacyDialogFragment.ACTION_EXIT_DIALOG_POSITIVE);
        assertExited(activity);
    }
}
