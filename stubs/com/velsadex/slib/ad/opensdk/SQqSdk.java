/*
 * Stand-in for the maker's QQ sign-in SDK, a closed sign-in service that can't be had here.
 */
package com.velsadex.slib.ad.opensdk;

import android.content.Context;

public class SQqSdk {
    private static final SQqSdk sInstance = new SQqSdk();

    public static SQqSdk getInstance(Context context) {
        return sInstance;
    }
}
