/*
 * A full-screen dialog fragment that cannot be cancelled and shows one of three pages, chosen by
 * an integer in its arguments: a permission notice, a privacy-policy prompt or an exit
 * confirmation. newInstance stores the page type, and onCreateView inflates the matching layout
 * and wires its buttons. Every button click goes through onAction, which passes a distinct action
 * code to the callback set by setPrivacyCallback and then dismisses the dialog. The callback is a
 * plain field, not part of the arguments, so the host must set it again whenever it creates an
 * instance.
 */
package wj.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import wj.utils.base.R;

public class PrivacyDialogFragment extends DialogFragment {

    /**
     * Page types accepted by newInstance; any other value makes onCreateView dismiss the dialog at
     * once.
     */
    public static final int DIALOG_PERMISSION = 1;
    public static final int DIALOG_PRIVACY_POLICY = 2;
    public static final int DIALOG_EXIT_CONFIRMATION = 3;

    /**
     * Action codes sent to the callback, one per button; each code belongs to exactly one button
     * of one page type.
     */
    public static final int ACTION_PERMISSION_DIALOG_FINISH = 1;
    public static final int ACTION_PRIVACY_DIALOG_POSITIVE =  2;
    public static final int ACTION_PRIVACY_DIALOG_NEGATIVE = 3;
    public static final int ACTION_EXIT_DIALOG_POSITIVE = 4;
    public static final int ACTION_EXIT_DIALOG_NEGATIVE = 5;

    /**
     * Arguments key that holds the page type, so the type survives when the framework recreates
     * the fragment.
     */
    private static final String DIALOG_TYPE = "dialog.type";
    /**
     * Receiver of the action codes; when it is null, a click only dismisses the dialog.
     */
    private IPrivacyCallback mPrivacyCallback;

    /**
     * The type goes into the arguments and not a constructor, because the framework rebuilds
     * fragments with the no-argument constructor.
     */
    public static PrivacyDialogFragment newInstance(int dialogType) {
        PrivacyDialogFragment fragment = new PrivacyDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_TYPE, dialogType);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setPrivacyCallback(IPrivacyCallback privacyCallback) {
        this.mPrivacyCallback = privacyCallback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not close the dialog, so the user leaves a page only
        // through one of its buttons.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Missing arguments leave the type at 0, which matches no page and falls through to the
        // dismiss branch.
        int dialogType = 0;
        Bundle arguments = getArguments();
        if (arguments != null) {
            dialogType = arguments.getInt(DIALOG_TYPE, 0);
        }

        View view = null;
        if (dialogType == DIALOG_PERMISSION) {
            // 权限（第一次使用游戏时），应用使用前，需要用户确认的权限框
            view = inflater.inflate(R.layout.dialog_permission_page, container);
            TextView okBtn = view.findViewById(R.id.tv_action_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction(ACTION_PERMISSION_DIALOG_FINISH);
                }
            });
        } else if (dialogType == DIALOG_PRIVACY_POLICY) {
            // 隐私协议框
            view = inflater.inflate(R.layout.dialog_privacy_policy_page, container);
            TextView contentTV =  view.findViewById(R.id.tv_policy_content);
            // The link span covers index 4 to the end of the layout's text, so the text must have
            // at least four characters or setSpan rejects the range; for a 20-character text,
            // characters 4 to 19 become the link.
            SpannableString spannableString = new SpannableString(contentTV.getText());
            URLSpan urlSpan = new URLSpan("http://www.privacy.example/showPrivacyPolicyZh");
            int start = 4;
            int end = spannableString.length();
            spannableString.setSpan(urlSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            contentTV.setText(spannableString);
            // Without LinkMovementMethod the span is drawn, but tapping it does nothing.
            contentTV.setMovementMethod(LinkMovementMethod.getInstance());

            TextView noBtn = view.findViewById(R.id.tv_action_negative);
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction(ACTION_PRIVACY_DIALOG_NEGATIVE);
                }
            });

            TextView yesBtn = view.findViewById(R.id.tv_action_positive);
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction(ACTION_PRIVACY_DIALOG_POSITIVE);
                }
            });
        } else if (dialogType == DIALOG_EXIT_CONFIRMATION) {
            view = inflater.inflate(R.layout.dialog_exit_confirmation, container);
            TextView noBtn = view.findViewById(R.id.tv_action_negative);
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction(ACTION_EXIT_DIALOG_NEGATIVE);
                }
            });

            TextView yesBtn = view.findViewById(R.id.tv_action_positive);
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction(ACTION_EXIT_DIALOG_POSITIVE);
                }
            });
        } else {
            // Unknown type: the dialog closes itself and returns a null view.
            dismiss();
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the dialog exists; the transparent background and the full-screen size let the
        // inflated layout cover the whole screen with its own backdrop.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Notifies the callback before dismissing, so the host can show the next dialog from inside
     * the callback.
     */
    private void onAction(int action) {
        if (mPrivacyCallback != null) {
            mPrivacyCallback.onAction(action);
        }
        dismiss();
    }


    public interface IPrivacyCallback {
        void onAction(int action);
    }
}
