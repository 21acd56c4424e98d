/*
 * Holds four integer totals (top score, total score, drinks and days), read and written directly
 * within the package.
 */
package com.velsadex.klik8;

import android.util.Log;

class Stat {
    private static final boolean DEBUG = false;
    private static final String TAG = "Stat";

    int topScore;
    int totalScore;
    int totalDrinks;
    int totalDays;

    private static void log(String msg) {
        if (!BuildConfig.DEBUG || !DEBUG) return;
        Log.d(TAG, msg);
    }
}
