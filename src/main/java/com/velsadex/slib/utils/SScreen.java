/*
 * Screen size, status bar height and density are kept in static fields that init fills. Until init
 * runs, the sizes read 0 and dpToPx uses a density of 1.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size in px, set up where the program starts.
 */
public class SScreen {
    public static int screenWidth;
    public static int screenHeight;
    public static int statusBarHeight;
    private static float sDensity = 1;

    public static void init(Context context) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        sDensity = dm.density;
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // The height comes from the platform's own dimen resource. When that resource is not
        // found, the id is 0 and the height stays 0.
        statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static float dpToPx(float dp) {
        // Example: at density 2.0, 16 dp gives 32 px.
        return dp * sDensity;
    }
}
