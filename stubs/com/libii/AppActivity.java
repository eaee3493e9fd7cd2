// Stand-in for the game's main activity, which the game itself provides.
package com.libii;

import android.app.Activity;

public class AppActivity extends Activity {
}
