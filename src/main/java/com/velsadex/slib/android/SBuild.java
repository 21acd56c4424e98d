/*
 * API-level checks for Lollipop (21) and Marshmallow (23) or later.
 */
package com.velsadex.slib.android;

import android.os.Build;

public class SBuild {
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
