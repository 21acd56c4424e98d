/*
 * Loads and shows a rewarded video from the Google Mobile Ads SDK's shared ad object, with the app
 * and ad unit ids read from the application's manifest meta-data. The constructor installs a
 * listener and starts a preload. show() plays a loaded ad at once; otherwise it sets a pending
 * flag, loads, and opens a waiting window that the listener closes when the ad opens. Reward and
 * give-up outcomes reach the caller through OnRewardResult. The pending and playing flags are
 * static, so every instance sees the same state.
 */
package com.velsadex.slib.activity.ad;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.velsadex.slib.widget.SWaitingWindow;

public class SRewardVideoAd {
    private static final String TAG = "SRewardVideoAd";
    private static final boolean DEBUG = false;

    /**
     * Meta-data keys, not ids; the values behind them are read from the application entry of the
     * manifest.
     */
    private static final String APP_ID = "com.velsadex.video.ad.admob.app.id";
    private static final String UNIT_ID = "com.velsadex.video.ad.admob.unit.id";

    private Activity mOwner;
    private String mUnitId;
    private RewardedVideoAd mRewardedVideoAd;
    private SWaitingWindow mSWaitingWindow;
    /**
     * Load failures counted since the last successful load or direct show; the listener resets it.
     */
    private int mRetryCnt;

    private OnRewardResult mOnRewardResult;
    public interface OnRewardResult {
        void rewardResult(boolean rewarded);
    }

    /**
     * With a limit of 1, the first failure triggers one reload and the second one gives up.
     */
    private static final int RETRY_MAX = 1;
    /**
     * Set while a show() call waits for a load; the loaded callback clears it and plays the ad.
     */
    private static boolean sWaitForShow = false;
    /**
     * True from the moment an ad is shown until it closes; load failures reported in that time are
     * ignored.
     */
    private static boolean sVideoPlaying = false;

    public SRewardVideoAd(Activity owner) {
        mOwner = owner;

        mSWaitingWindow = new SWaitingWindow((ViewGroup) mOwner.getWindow().getDecorView(), 1);

        String appId = "";
        try {
            ApplicationInfo ai = mOwner.getPackageManager().getApplicationInfo(mOwner.getPackageName(), PackageManager.GET_META_DATA);
            appId = ai.metaData.getString(APP_ID);
            mUnitId = ai.metaData.getString(UNIT_ID);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, e.getMessage());
            mUnitId = "";
            // Returns before the ad object is obtained, so it stays null; the lifecycle methods
            // check for that.
            return;
        }
        MobileAds.initialize(mOwner, appId);

        mRewardedVideoAd = MobileAds.getRewardedVideoAd(mOwner);
        final RewardedVideoAdListener listener = mRewardedVideoAd.getRewardedVideoAdListener();
        // The ad object is shared. A listener that an earlier instance installed would use that
        // instance's fields, so this instance installs its own in its place.
        if (listener != null) {
            Log.i(TAG, "replace old listener");
        }
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
                Log.i(TAG, "onRewarded");
                if (mOnRewardResult != null) {
                    mOnRewardResult.rewardResult(true);
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() { Log.i(TAG, "onRewardedVideoAdLeftApplication"); }

            @Override
            public void onRewardedVideoAdClosed() {
                Log.i(TAG, "onRewardedVideoAdClosed");
                sVideoPlaying = false;
                // Preloads the next ad so a later show() can play it without waiting.
                mRewardedVideoAd.loadAd(mUnitId, new AdRequest.Builder().build());
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                Log.i(TAG, "onRewardedVideoAdFailedToLoad " + i);

                if (sVideoPlaying) {
                    Log.i(TAG, "onRewardedVideoAdClosed sVideoPlaying");
                    return;
                }

                mRetryCnt++;
                // Example: from a counter of 0, a failure makes it 1 and reloads; a second failure
                // makes it 2, above the limit, so the counter goes back to 0 and any waiting
                // show() ends by closing the window and reporting false.
                if (mRetryCnt > RETRY_MAX) {
                    mRetryCnt = 0;
                    if (sWaitForShow) {
                        mSWaitingWindow.close();
                        if (mOnRewardResult != null) {
                            mOnRewardResult.rewardResult(false);
                        }
                        sWaitForShow = false;
                    }
                } else {
                    mRewardedVideoAd.loadAd(mUnitId, new AdRequest.Builder().build());
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Log.i(TAG, "onRewardedVideoAdOpened");
                mSWaitingWindow.close();
            }

            @Override
            public void onRewardedVideoStarted() { Log.i(TAG, "onRewardedVideoStarted"); }

            @Override
            public void onRewardedVideoCompleted() {}

            @Override
            public void onRewardedVideoAdLoaded() {
                Log.i(TAG, "onRewardedVideoAdLoaded");
                // Clears the counter so the next load starts with a fresh retry.
                mRetryCnt = 0;
                if (sWaitForShow) {
                    sWaitForShow = false;
                    mRewardedVideoAd.show();
                    sVideoPlaying = true;
                }
            }
        });

        mRetryCnt = 0;

        // The shared ad object may already hold an ad loaded for an earlier instance; only then is
        // the preload skipped.
        if (!mRewardedVideoAd.isLoaded()) {
            Log.i(TAG, "UnitId: " + mUnitId);

            mRewardedVideoAd.loadAd(mUnitId, new AdRequest.Builder().build());
        }
    }

    public void onDestroy() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(mOwner);
        }
        mSWaitingWindow.close();
    }

    public void onPause() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(mOwner);
        }
    }

    public void onResume() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(mOwner);
        }
    }

    public void setOnRewardResult(OnRewardResult listener) {
        mOnRewardResult = listener;
    }

    /**
     * Relies on the ad object from a constructor that found the manifest meta-data.
     */
    public void show() {
        if (!mRewardedVideoAd.isLoaded()) {
            Log.i(TAG, "UnitId: " + mUnitId);

            sWaitForShow = true;
            mRewardedVideoAd.loadAd(mUnitId, new AdRequest.Builder().build());
            // The waiting window stays open until the ad opens or loading gives up.
            mSWaitingWindow.open("");
        } else {
            mRetryCnt = 0;
            sWaitForShow = false;
            mRewardedVideoAd.show();
            sVideoPlaying = true;
        }
    }
}
