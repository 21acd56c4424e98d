/*
 * Shows a full-screen splash ad with an optional logo and slogan bar at the bottom, and a
 * countdown that closes the activity when it reaches zero. Callers launch it through
 * startActivity, which packs the branding and a preferred ad network into intent extras. onCreate
 * reads those extras with parseIntentExtra, then waits until the root layout has a height before
 * setupLayouts sizes the areas and begin starts the one-second countdown and requestAd. requestAd
 * gathers ad unit ids from the app's manifest meta-data, weights them, picks one through
 * SProbability and hands the ad container to the matching loader. The start and countdown buttons
 * close the screen only after the disable time has run out, and onDestroy stops the timer and
 * releases the loader.
 */
package com.velsadex.slib.activity.ad;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SProbability;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SAdActivity extends SActivityBase {
    private static final String TAG = "SAdActivity";
    private static final boolean DEBUG = false;

    /**
     * These network ids double as indexes into ID, so their values must stay in the same order as
     * that array.
     */
    public static final int ADSPID_ADMOB = 0;
    public static final int ADSPID_FACEBOOK = 1;
    public static final int ADSPID_ADMOD_EXPRESS = 2;

    public static final String EXTRA_BOTTOM_H = "BOTTOM_H";
    public static final String EXTRA_LOGO_RES_ID = "LOGO_RES_ID";
    public static final String EXTRA_TEXT_LOGO_RES_ID = "TEXT_LOGO_RES_ID";
    public static final String EXTRA_SLOGAN = "SLOGAN";
    public static final String EXTRA_COUNTDOWN_TIME = "COUNTDOWN_TIME";
    public static final String EXTRA_DISABLE_TIME = "DISABLE_TIME";
    public static final String EXTRA_DISPLAY_START_BUTTON = "DISPLAY_START_BUTTON";
    public static final String EXTRA_BACKGROUND_COLOR = "BACKGROUND_COLOR";
    public static final String EXTRA_AD_AREA_MARGIN = "AD_AREA_MARGIN";
    public static final String EXTRA_AD_FIRST_CHOICE = "AD_FIRST_CHOICE";

    /**
     * Number of ad networks and the bound of the meta-data loop. It is also the default first
     * choice: no network index equals it, so it means no preference.
     */
    private static final int ADSPID_MAX = 3;
    /**
     * Manifest meta-data keys, indexed by the ADSPID_* value of the network each one belongs to.
     */
    private static final String[] ID = {
            "com.velsadex.ad.admob.id",
            "com.velsadex.ad.facebook.id",
            "com.velsadex.ad.admob.express.id",
    };
    /**
     * A meta-data id is used only when it is strictly longer than this, so ids of 16 characters or
     * fewer are skipped.
     */
    private static final int ADS_ID_MIN_LENGTH = 16;

    /**
     * The bottom height and ad margin are in dp and go through SScreen.dp2Px in setupLayouts. The
     * countdown and disable times count one-second ticks of mRunnable.
     */
    private static final int DEF_BOTTOM_H = 100;
    private static final int DEF_COUNTDOWN_TIME = 10;
    private static final int DEF_DISABLE_TIME = 2;
    private static final int DEF_BG_COLOR = Color.WHITE;
    private static final int DEF_AD_AREA_MARGIN = 0;

    private int mBottomHeight = DEF_BOTTOM_H;
    private int mLogoResId = 0;
    private int mTextLogoResId = 0;
    private String mSlogan = "";

    private int mCountdownTime = DEF_COUNTDOWN_TIME;
    private int mDisableTime = DEF_DISABLE_TIME;
    private boolean mDisplayStartButton = true;
    private int mBackgroundColor = DEF_BG_COLOR;

    private int mAdAreaMargin = DEF_AD_AREA_MARGIN;
    /**
     * Holds a network id (ADSPID_*), not a position in mAdUnitList. requestAd translates it into a
     * position.
     */
    private int mFirstChoice = ADSPID_MAX;
    /**
     * Stays true until setupLayouts has run once, so repeated layout changes never start a second
     * countdown or ad request.
     */
    private boolean mLayoutPending = true;

    /**
     * Pairs a network id with its unit id, so the index elected from the weights can be mapped
     * back to the right loader.
     */
    private class AdUnitId {
        int spId;
        String unitId;
        AdUnitId(int spId, String unitId) {
            this.spId = spId;
            this.unitId = unitId;
        }
    }

    /**
     * Filled by requestAd in step with weightList, so both lists share the same index for each
     * network.
     */
    private List<AdUnitId> mAdUnitList = new ArrayList<>();

    private RelativeLayout mLayAdContainer;
    private STextButton mStbCountdown;

    private Handler mHandler;

    private SAdLoaderBase mLoader;

    /**
     * Runs once a second on mHandler. With the defaults of 10 and 2, the buttons start working
     * after the second tick and the activity finishes on the tenth. The value is decremented
     * before it is displayed, so the label goes from 10s, set by begin, to 9s on the first tick.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mCountdownTime--;
            if (mDisableTime > 0) {
                mDisableTime--;
            }

            displayCountdown();

            // Rescheduling stops once the count reaches zero, so finish is reached once through
            // this path.
            if (mCountdownTime <= 0) {
                finish();
            } else {
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    };

    /**
     * Called only from setupLayouts. It shows the starting value, schedules the first tick one
     * second later on a Handler created here on the UI thread, and then requests the ad.
     */
    private void begin() {
        displayCountdown();

        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 1000);

        requestAd();
    }

    /**
     * The null check matters because setupLayouts can run inside onCreate before mStbCountdown is
     * looked up, and that path calls this method through begin.
     */
    private void displayCountdown() {
        if (mStbCountdown != null) {
            mStbCountdown.setText(String.format(Locale.US, "%ds", mCountdownTime));
        }
    }

    /**
     * Maps a network id to its loader. Any other id returns null, which requestAd checks before it
     * makes a request.
     */
    private SAdLoaderBase newLoader(int id, String unitId) {
        switch (id) {
            case ADSPID_ADMOB:
                return new SAdmobLoader(unitId);

            case ADSPID_FACEBOOK:
                return new SFacebookAdLoader(unitId);

            case ADSPID_ADMOD_EXPRESS:
                return new SAdmobExpressLoader(unitId);
        }

        return null;
    }
    /**
     * Each missing extra falls back to its default. When the intent has no extras at all, the
     * field initializers stay in place.
     */
    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mBottomHeight = bundle.getInt(EXTRA_BOTTOM_H, DEF_BOTTOM_H);
            mLogoResId = bundle.getInt(EXTRA_LOGO_RES_ID, 0);
            mTextLogoResId = bundle.getInt(EXTRA_TEXT_LOGO_RES_ID, 0);
            mSlogan = bundle.getString(EXTRA_SLOGAN, "");
            mCountdownTime = bundle.getInt(EXTRA_COUNTDOWN_TIME, DEF_COUNTDOWN_TIME);
            mDisableTime = bundle.getInt(EXTRA_DISABLE_TIME, DEF_DISABLE_TIME);
            mDisplayStartButton = bundle.getBoolean(EXTRA_DISPLAY_START_BUTTON, true);
            mBackgroundColor = bundle.getInt(EXTRA_BACKGROUND_COLOR, DEF_BG_COLOR);
            mAdAreaMargin = bundle.getInt(EXTRA_AD_AREA_MARGIN, DEF_AD_AREA_MARGIN);
            mFirstChoice = bundle.getInt(EXTRA_AD_FIRST_CHOICE, ADSPID_MAX);
        }
    }

    /**
     * Builds one weight per usable ad unit id, each starting at 10, then raises the preferred
     * network's weight and asks SProbability to elect an index. The loader for that entry then
     * requests an ad into mLayAdContainer.
     */
    private void requestAd() {
        ApplicationInfo ai;
        List<Integer> weightList = new ArrayList<>();
        int firstChoiceIndex = -1;
        int totalWeight = 0;

        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Ad unit ids are read from the manifest meta-data; without any, no id is usable.
            for (int i = 0; ai.metaData != null && i < ADSPID_MAX; i++) {
                String adUnitId = ai.metaData.getString(ID[i]);
                if (adUnitId != null && !adUnitId.isEmpty() && adUnitId.length() > ADS_ID_MIN_LENGTH) {
                    mAdUnitList.add(new AdUnitId(i, adUnitId));
                    weightList.add(10);
                    totalWeight += 10;
                    // Stores the position within weightList, not the network id. For example, if
                    // only the Facebook and express ids are valid and mFirstChoice is 2, the index
                    // stored is 1.
                    if (mFirstChoice == i) {
                        firstChoiceIndex = weightList.size() - 1;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is only logged. Both lists stay empty and no ad is requested.
            Log.i(TAG, e.getMessage());
        }

        // The preferred entry gets a weight larger than all the others together. With three ids
        // and choice 1, the weights change from [10, 10, 10] (total 30) to [10, 40, 10].
        if (firstChoiceIndex >= 0 && firstChoiceIndex < weightList.size()) {
            weightList.set(firstChoiceIndex, totalWeight + 10);
        }

        SProbability probability = new SProbability(weightList);
        int elect = probability.elect();

        // Any elected index outside mAdUnitList leads to no request. That includes whatever elect
        // returns for an empty list.
        if (elect >= 0 && elect < mAdUnitList.size()) {
            AdUnitId au = mAdUnitList.get(elect);
            mLoader = newLoader(au.spId, au.unitId);
            if (mLoader != null) {
                mLoader.request(mLayAdContainer);
            }
        }
    }

    /**
     * Applies the background, ad margin and bottom bar size from the extras, then starts the
     * countdown and the ad request. It runs once the root view has a nonzero height.
     */
    private void setupLayouts() {
        findViewById(R.id.slib_activity_ad).setBackgroundColor(mBackgroundColor);

        // The margin is applied on all four sides and converted from dp. A value of zero or less
        // keeps the margins from the layout resource.
        if (mAdAreaMargin > 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mLayAdContainer.getLayoutParams();
            params.setMargins(SScreen.dp2Px(mAdAreaMargin), SScreen.dp2Px(mAdAreaMargin),
                    SScreen.dp2Px(mAdAreaMargin), SScreen.dp2Px(mAdAreaMargin));
            mLayAdContainer.setLayoutParams(params);
        }

        RelativeLayout layBottom = findViewById(R.id.slib_aad_lay_bottom);
        // A positive height sets the bar height in dp. Zero, which startActivity sends when there
        // is no logo and no slogan, hides the bar with GONE.
        if (mBottomHeight > 0) {
            layBottom.getLayoutParams().height = SScreen.dp2Px(mBottomHeight);
        }
        layBottom.setVisibility(mBottomHeight > 0 ? View.VISIBLE : View.GONE);

        // Starting here rather than in onCreate means the ad container already has a measured size
        // when the loader gets it. SAdmobExpressLoader reads that size.
        begin();
    }

    /**
     * slogan must be non-null because isEmpty is called on it. With no logo and an empty slogan,
     * only the zero bottom height is sent and textLogoResId is dropped. Countdown, disable time
     * and colours are never sent, so their defaults apply.
     */
    public static void startActivity(SActivityBase baseActivity, int logoResId, String slogan, int textLogoResId, int firstChoice) {
        if (baseActivity != null) {
            Intent i = new Intent(baseActivity, SAdActivity.class);

            if (logoResId == 0 && slogan.isEmpty()) {
                i.putExtra(SAdActivity.EXTRA_BOTTOM_H, 0);
            } else {
                i.putExtra(SAdActivity.EXTRA_LOGO_RES_ID, logoResId);
                i.putExtra(SAdActivity.EXTRA_TEXT_LOGO_RES_ID, textLogoResId);
                i.putExtra(SAdActivity.EXTRA_SLOGAN, slogan);
            }

            i.putExtra(SAdActivity.EXTRA_AD_FIRST_CHOICE, firstChoice);

            baseActivity.startActivity(i);
            // Zero resources for both sides means the ad screen opens with no transition
            // animation.
            baseActivity.overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base-class flag is set before super.onCreate runs.
        fullscreen = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_ad);

        disableBackKey = true;
        allowLaunchAdActivity = false;

        // The extras must be parsed before the layout check below, because setupLayouts may run
        // right away and reads these fields.
        parseIntentExtra();

        mLayAdContainer = findViewById(R.id.slib_aad_lay_ad_container);

        final RelativeLayout layActivity = findViewById(R.id.slib_activity_ad);
        // The height is normally still zero this early in onCreate, so the listener below usually
        // triggers the setup.
        if (layActivity.getHeight() > 0) {
            mLayoutPending = false;
            setupLayouts();
        } else {
            mLayoutPending = true;
        }

        // The listener stays attached, but mLayoutPending makes it act only on the first layout
        // that has a height.
        layActivity.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending && v.getHeight() > 0) {
                    mLayoutPending = false;
                    setupLayouts();
                }
            }
        });

        final ImageView ivLogo = findViewById(R.id.slib_aad_iv_logo);
        // The logo is shown only for a positive resource id. The default of 0 hides it.
        if (mLogoResId > 0) {
            ivLogo.setImageResource(mLogoResId);
            ivLogo.setVisibility(View.VISIBLE);
        } else {
            ivLogo.setVisibility(View.GONE);
        }

        RelativeLayout layText = findViewById(R.id.slib_aad_lay_slogan);
        TextView tvText = findViewById(R.id.slib_aad_tv_slogan);
        // The text logo is considered only when there is a slogan. Without one, the whole slogan
        // row is hidden.
        if (!mSlogan.isEmpty()) {
            tvText.setText(mSlogan);
            layText.setVisibility(View.VISIBLE);

            ImageView ivTextLogo = findViewById(R.id.slib_aad_iv_text_logo);
            if (mTextLogoResId > 0) {
                ivTextLogo.setImageResource(mTextLogoResId);
                ivTextLogo.setVisibility(View.VISIBLE);
            } else {
                ivTextLogo.setVisibility(View.GONE);
            }
        } else {
            layText.setVisibility(View.GONE);
        }

        // This button and the countdown button follow the same rule: a click before mDisableTime
        // reaches zero is ignored.
        STextButton stbStart = findViewById(R.id.slib_aad_stb_start);
        stbStart.setVisibility(mDisplayStartButton ? View.VISIBLE : View.GONE);
        stbStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDisableTime <= 0) {
                    finish();
                }
            }
        });

        mStbCountdown = findViewById(R.id.slib_aad_stb_countdown);
        mStbCountdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDisableTime <= 0) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the callbacks stops a pending tick from calling finish or touching views after
        // destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        // The loader exists only if requestAd found a usable id and a matching network.
        if (mLoader != null) {
            mLoader.release();
        }

        disableBackKey = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sets a fade as the transition when the activity is left.
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }
}
