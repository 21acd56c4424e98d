/*
 * Opens the market page for the running package, built from the package's own name.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SNet {
    /**
     * Opens the app's page in the market.
     */
    public static void visitMarketDetail(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // The new-task flag lets a context that is not an Activity start the view.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
