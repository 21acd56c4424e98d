package com.velsadex.slib.info;

import android.content.Context;
import android.content.pm.PackageManager;

public class SAppInfo {
    /**
     * The app's version name, or "" when the package can't be read.
     */
    public static String getVer(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
