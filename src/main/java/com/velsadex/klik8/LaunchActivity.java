/*
 * Launch screen that names MainActivity as the activity to open next.
 */
package com.velsadex.klik8;

import android.util.Log;

import com.velsadex.slib.activity.SLaunchActivityBase;
import com.velsadex.slib.opensdk.SGoogle;

public class LaunchActivity extends SLaunchActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "LaunchActivity";

    @Override
    public Class<?> mainActivityClass() {
        // Google sign-in is turned off on every call, before the class is returned.
        SGoogle.disableSignIn();
        return MainActivity.class;
    }

    private static void log(String msg) {
        if (!BuildConfig.DEBUG || !DEBUG) return;
        Log.d(TAG, msg);
    }
}
