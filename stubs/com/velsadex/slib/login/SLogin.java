/*
 * Stand-in for the maker's account layer, a closed sign-in service that can't be had here:
 * nobody is signed in, so settings are never uploaded and no account settings arrive.
 */
package com.velsadex.slib.login;

import android.app.Activity;
import android.content.Context;

import com.velsadex.slib.ad.opensdk.SQqSdk;

public class SLogin {
    public interface OnAccParamsListener {
        void onAccParamsUpdated(String accParams);
    }

    public static void init(Activity activity, SQqSdk sdk, OnAccParamsListener listener) {
    }

    public static void onResume(Activity activity) {
    }

    /**
     * Hands the settings JSON to the signed-in account; with nobody signed in it is declined.
     */
    public static boolean uploadParams(Context context, String params) {
        return false;
    }
}
