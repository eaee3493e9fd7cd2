// Stand-in for the maker's dialog helper: an AlertDialog builder whose dialog hides the navigation bar.
package com.libii.utils.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class NoNavigationDialog {

    public static class MyBuilder extends AlertDialog.Builder {

        public MyBuilder(Context context) {
            super(context);
        }

        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            return dialog;
        }
    }
}
