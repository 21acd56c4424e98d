/*
 * Serves one native express ad sized to fill the container passed to the loader. sendRequest
 * creates a NativeExpressAdView once, sizes it in dp from the container's pixel width and height,
 * and loads an ad. When loading finishes, it calls loadSucceeded with no ad object.
 * populateContentAdView then returns the view itself, because that view already holds the ad.
 * release destroys the view.
 */
package com.velsadex.slib.activity.ad;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.velsadex.slib.utils.SScreen;

public class SAdmobExpressLoader extends SAdLoaderBase {
    private static final String TAG = "SAdmobExpressLoader";
    private static final boolean DEBUG = false;

    private NativeExpressAdView mNativeExpressAdView;

    SAdmobExpressLoader(String unitId) {
        super(unitId);
    }

    @Override
    ViewGroup populateContentAdView(Object nad, ViewGroup layContainer) {
        return mNativeExpressAdView;
    }

    @Override
    void release() {
        if (mNativeExpressAdView != null) {
            mNativeExpressAdView.destroy();
        }
    }

    @Override
    void sendRequest(Context context) {
        // The view is created only on the first request and reused after that.
        if (mNativeExpressAdView == null) {
            mNativeExpressAdView = new NativeExpressAdView(context);
        }

        // layContainer is converted from pixels to dp for AdSize. A container that has not been
        // measured yet would give a size of zero.
        final int width = (int)SScreen.pxToDp(layContainer.getWidth());
        final int height = (int)SScreen.pxToDp(layContainer.getHeight());

        mNativeExpressAdView.setAdSize(new AdSize(width, height));
        mNativeExpressAdView.setAdUnitId(unitId);

        mNativeExpressAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // Passes null because populateContentAdView ignores its ad argument and returns
                // mNativeExpressAdView.
                loadSucceeded(null);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

        mNativeExpressAdView.loadAd(new AdRequest.Builder().build());
    }
}
