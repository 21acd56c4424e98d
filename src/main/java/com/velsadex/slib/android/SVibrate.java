/*
 * Vibrates once for the given number of milliseconds when a vibrator service exists, and otherwise
 * does nothing.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.os.Vibrator;

public class SVibrate {
    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(milliseconds);
    }
}
