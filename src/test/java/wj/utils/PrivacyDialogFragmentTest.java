/*
 * Robolectric tests for PrivacyDialogFragment. show() builds a bare FragmentActivity and creates a
 * dialog of the given type with a callback that appends each reported action to a list. It then
 * idles the main looper so that the show transaction has run. The tests click buttons and read
 * back the last action, inspect the link span in the policy text, and check that a dialog of an
 * unhandled type removes itself.
 */
package wj.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import wj.utils.base.R;

@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogFragmentTest {

    /**
     * JUnit builds a new test object for each test method, so the list starts empty in every test.
     */
    private final List<Integer> actions = new ArrayList<>();

    private PrivacyDialogFragment show(int type) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PrivacyDialogFragment dialog = PrivacyDialogFragment.newInstance(type);
        dialog.setPrivacyCallback(new PrivacyDialogFragment.IPrivacyCallback() {
            @Override
            public void onAction(int action) {
                actions.add(action);
            }
        });
        dialog.show(host.getSupportFragmentManager(), "d");
        // show() only commits a fragment transaction, and until the looper runs it, getDialog()
        // and getView() are still null.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Clicks the button, then checks that its action was reported and the dialog closed. */
    private void assertReports(int type, int button, int action) {
        PrivacyDialogFragment dialog = show(type);
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(dialog.isCancelable());
        // The dialog window must span the full width of the screen.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().width);
        dialog.getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the last entry off lets one test make several calls, each checking only the
        // action of its own click.
        assertEquals(action, (int) actions.remove(actions.size() - 1));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void eachButtonReportsItsActionThenDismisses() {
        // The privacy and exit dialogs share the positive and negative button ids, so the dialog
        // type decides which action a click reports.
        assertReports(PrivacyDialogFragment.DIALOG_PERMISSION, R.id.tv_action_ok, PrivacyDialogFragment.ACTION_PERMISSION_DIALOG_FINISH);
        assertReports(PrivacyDialogFragment.DIALOG_PRIVACY_POLICY, R.id.tv_action_positive, PrivacyDialogFragment.ACTION_PRIVACY_DIALOG_POSITIVE);
        assertReports(PrivacyDialogFragment.DIALOG_PRIVACY_POLICY, R.id.tv_action_negative, PrivacyDialogFragment.ACTION_PRIVACY_DIALOG_NEGATIVE);
        assertReports(PrivacyDialogFragment.DIALOG_EXIT_CONFIRMATION, R.id.tv_action_positive, PrivacyDialogFragment.ACTION_EXIT_DIALOG_POSITIVE);
        assertReports(PrivacyDialogFragment.DIALOG_EXIT_CONFIRMATION, R.id.tv_action_negative, PrivacyDialogFragment.ACTION_EXIT_DIALOG_NEGATIVE);
    }

    @Test
    public void policyTextLinksFromItsFifthCharacter() {
        TextView content = show(PrivacyDialogFragment.DIALOG_PRIVACY_POLICY).getView().findViewById(R.id.tv_policy_content);
        Spanned text = (Spanned) content.getText();
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertEquals("http://www.privacy.example/showPrivacyPolicyZh", link.getURL());
        // The link runs from index 4 to the end of the text, leaving the first four characters
        // unlinked.
        assertEquals(4, text.getSpanStart(link));
        assertEquals(text.length(), text.getSpanEnd(link));
    }

    @Test
    public void unknownTypeDismissesAtOnce() {
        // Once show() has idled the looper, a dialog of type 0 is already detached.
        assertFalse(show(0).isAdded());
    }
}
