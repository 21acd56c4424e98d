/*
 * Drives the main screen, where each tap on the rain cloud logs a drink, grows the vines and
 * updates the score and the daily count. A small state machine gates input. The screen starts in
 * INIT and moves to IDLE once the opening pan finishes. An accepted cloud tap moves it to RAINING,
 * and it returns to IDLE when the rain animation's finish callback has recorded the drink. All of
 * the cloud, share, switch and discovery handlers do nothing unless the state is IDLE. A receiver
 * for time broadcasts refreshes the screen when the day number changes and repeats the
 * notification check and alarm start on each tick.
 */
package com.velsadex.klik8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.activity.ad.SAdController;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SJobServiceBase;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.content.SDiscovery;
import com.velsadex.slib.content.SDiscoveryActivity;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SBonusView;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.STotalScoreView;

import java.lang.ref.WeakReference;
import java.util.List;

public class MainActivity extends SActivityBase {
    private static final String TAG = "MainActivity";
    private static final boolean DEBUG = false;
    /**
     * INIT lasts until the delayed opening pan completes, and RAINING covers the rain animation.
     */
    private enum STATE {INIT, IDLE, RAINING}
    private static final int RAINING_DURATION = 2500;

    private DataController mDc;
    private STATE mState = STATE.INIT;
    /**
     * Day number from SDateTime.getDepoch(0), compared on every time tick so update() runs only
     * when the day rolls over.
     */
    private int mCurDepoch = 0;
    private RainCloud mRainCloud;
    private TalkingBird mTalkingBird;
    private VinesWorld mVinesWorld;
    private List<Integer> mNotifyList;
    private SImageButton mSibShare;
    private SImageButton mSibSwitch;
    private SImageButton mSibDiscovery;
    private SAlarmService mAlarmService;
    private SDiscovery mDiscovery;
    /**
     * Remembers whether the red dot should show, so movieEnd can restore it after movieBegin hides
     * it.
     */
    private boolean mRedShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class fields are assigned before super.onCreate, so they are already set when
        // the base class's onCreate runs.
        sAdControllerClass = SAdController.class;
        autoQueryStatInterval = 120;
        isMainActivity = true;
        adNotifyBarResId = R.id.anb_main_bar;
        needNotificationPermission = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mRedShowing = false;

        initServices();

        // initialize data for user
        mDc = DataController.getInstance(this);
        mDc.initUser();
        mDiscovery = new SDiscovery();

        mVinesWorld = new VinesWorld(this);

        mRainCloud = new RainCloud(this, mVinesWorld);
        mTalkingBird = new TalkingBird(this);

        // The callback both shows or hides the dot and records the result in mRedShowing for
        // movieEnd.
        rdm.registerMenu(1, 196608, (available) -> {
            View v = findViewById(R.id.v_main_red_dot);
            mRedShowing = available;
            if (available) {
                v.setVisibility(View.VISIBLE);
            }else {
                v.setVisibility(View.INVISIBLE);
            }
        });

        mRainCloud.setOnClickListener(view -> {
            if (mState != STATE.IDLE) return;

            boolean tooClose;
            boolean tooMuch;

            int myClock = SDateTime.getClock(SDateTime.getEpochTime());
            int lastClock = mDc.getLastDrinkClock();
            // A drink counts as too close when a last drink exists (lastClock >= 0) and now is no
            // more than 15 past it on the SDateTime.getClock scale. For example, lastClock 600 and
            // myClock 610 is too close.
            tooClose = ((lastClock >= 0) && (myClock >= lastClock) && (myClock <= lastClock + 15));

            int todayCount = mDc.getTodayCount();
            // The index check keeps get() within the list. If the next scheduled notify time
            // mNotifyList[todayCount] has already passed, the too-close rule is waived.
            if (todayCount < mNotifyList.size()) {
                if (myClock > mNotifyList.get(todayCount)) {
                    tooClose = false;
                }
            }

            int pastNotifyCount = mDc.getRemainCount(myClock);
            // With 8 notify times and getRemainCount returning 5, the limit is 3 drinks, so a
            // todayCount of 4 is refused.
            if (todayCount > mNotifyList.size() - pastNotifyCount) {
                tooMuch = true;
            }else {
                tooMuch = false;
            }

            if (tooClose || tooMuch) {
                mRainCloud.dodge();
                mTalkingBird.say(getResources().getString(R.string.say_too_much));
                return;
            }

            mVinesWorld.goTop();
            hideBird();
            // The state is set to RAINING before rain() starts, so further taps on any button are
            // ignored until the finish listener resets it.
            mState = STATE.RAINING;
            movieBegin();
            mRainCloud.rain(RAINING_DURATION);
        });

        // Growth, the new record, the notification and widget refresh all happen before the state
        // returns to IDLE and update() redraws the score and count.
        mRainCloud.setOnFinishedListener(() -> {
            mVinesWorld.grow();
            mDc.addRecord();
            DataController.updateServiceNotification(this);
            DataController.updateWidgets(this);
            mState = STATE.IDLE;
            movieEnd();

            update();
        });

        mSibShare = findViewById(R.id.sib_share);
        mSibShare.setOnClickListener(view -> {
            if (mState != STATE.IDLE) return;

            hideBird();
            // The bird is hidden before the activity's root view is captured as the shared image.
            final View activityView = findViewById(R.id.activity_main);
            SShare.shareViewAsImage(this, getString(R.string.share_image_title), activityView);
        });

        mSibSwitch = findViewById(R.id.sib_switch);
        mSibSwitch.setOnClickListener(view -> {
            if (mState != STATE.IDLE) return;

            hideBird();
            PlanActivity.startActivityForResult(this);
        });

        mSibDiscovery = findViewById(R.id.sib_main_discovery);
        // The button's icon and action depend on discovery support. discoveryCheck repeats the
        // icon choice on every resume.
        if (mDiscovery.support()) {
            mSibDiscovery.setImageResource(R.drawable.img_main_content);
            mSibDiscovery.setOnClickListener(view -> {
                if (mState != STATE.IDLE) return;
                hideBird();
                openContentActivity();
            });
        }else {
            mSibDiscovery.setImageResource(R.drawable.btn_account);
            mSibDiscovery.setOnClickListener(view -> {
                if (mState != STATE.IDLE) return;
                hideBird();
                startActivity(new Intent(this, SettingsActivity.class));
            });
        }

        // This pan's completion is the only place the state leaves INIT, so no button responds
        // during the first 1500 delay plus the pan.
        new SHandler().postDelayed(() -> {
            mVinesWorld.panningToTop(() -> {
                mState = STATE.IDLE;
                movieEnd();
                mTalkingBird.say(getResources().getString(R.string.say_hello));
            });
        }, 1500);
    }

    @Override
    protected void onResume() {
        // The day is recorded here so the first time tick after a resume only calls update() if
        // the day has changed since.
        mCurDepoch = SDateTime.getDepoch(0);
        registerBasicReceiver();
        mAlarmService.start(this);

        super.onResume();

        discoveryCheck();

        // MainService is started after a 300 delay, and update() runs immediately to load
        // mNotifyList, which the cloud handler reads.
        new SHandler().postDelayed(mRunnableStart, 300);

        update();
    }

    @Override
    protected void onDestroy() {
        unregisterBasicReceiver();
        mAlarmService.stop();

        super.onDestroy();
    }

    @Override
    protected void onAccParamsUpdated(String params) {
        log("onAccParamsUpdated " + (params == null ? "NULL" : params));
        Params.accParamsUpdated(this, params);
    }

    /**
     * The shown count is capped at the number of notify times, so 10 drinks against 8 times
     * displays 8/8.
     */
    void update() {
        DataController.updateWidgets(this);
        mNotifyList = mDc.getNotifyList();
        setScore();

        int daysNotDrink = mDc.getDaysNotDrink();
        if (daysNotDrink > 0) {
            // Any day without a drink makes VinesWorld drop its timed-out fruit.
            mVinesWorld.timeoutDismissFruit();
        }

        int todayCount = mDc.getTodayCount();
        int totalCount = mNotifyList.size();
        if (todayCount > totalCount) {
            todayCount = totalCount;
        }

        String text = todayCount + "/" + totalCount;
        TextView tv = findViewById(R.id.tv_today);
        tv.setText(text);
    }

    /**
     * mRedShowing is left untouched here, so movieEnd can put the dot back as it was.
     */
    private void movieBegin() {
        mSibShare.setVisibility(View.INVISIBLE);
        mSibSwitch.setVisibility(View.INVISIBLE);
        mSibDiscovery.setVisibility(View.INVISIBLE);

        View v = findViewById(R.id.v_main_red_dot);
        v.setVisibility(View.INVISIBLE);

        hideBird();
        mVinesWorld.setEnabled(false);
    }

    private void movieEnd() {
        mSibShare.setVisibility(View.VISIBLE);
        mSibSwitch.setVisibility(View.VISIBLE);
        mSibDiscovery.setVisibility(View.VISIBLE);

        View v = findViewById(R.id.v_main_red_dot);
        if (mRedShowing) {
            v.setVisibility(View.VISIBLE);
        }else {
            v.setVisibility(View.INVISIBLE);
        }

        mVinesWorld.setEnabled(true);
    }

    private void discoveryCheck() {
        View v = findViewById(R.id.v_main_red_dot);
        if (mDiscovery.support()) {
            mSibDiscovery.setImageResource(R.drawable.img_main_content);
            // Any count above zero shows the dot, and zero or less hides it.
            mDiscovery.check(this, count -> {
                log("count " + count);
                if (count <= 0) {
                    v.setVisibility(View.INVISIBLE);
                    mRedShowing = false;
                }else {
                    v.setVisibility(View.VISIBLE);
                    mRedShowing = true;
                }
            });
        }else {
            mSibDiscovery.setImageResource(R.drawable.btn_account);
            mRedShowing = false;
        }
    }

    /**
     * Opening the content clears the dot and its remembered state before the activity starts.
     */
    private void openContentActivity() {
        View v = findViewById(R.id.v_main_red_dot);
        v.setVisibility(View.INVISIBLE);
        mRedShowing = false;

        SDiscoveryActivity.startActivity(this, null);
    }

    private final Runnable mRunnableStart = () -> {
        MainService.start(this);
    };

    void setScore() {
        String score = String.valueOf(mDc.getTotalScore());
        STotalScoreView tv = findViewById(R.id.tv_score);
        tv.setText(score);
    }

    void showIncScore(int score, float x, float y) {
        SBonusView sbv = findViewById(R.id.sbv_bonus);
        sbv.setX(x);
        sbv.setY(y);
        // The bonus view is placed at the given point, with its pitch set to half the vine bar
        // height.
        sbv.setPitch(getResources().getDimension(R.dimen.item_vine_bar_height) / 2);
        sbv.setText("+" + score);
    }

    void hideBird() {
        mTalkingBird.hide();
    }

    /**
     * The WeakReference holds the activity for onReceive. Because the class is an inner class,
     * mAlarmService resolves to the outer instance's field.
     */
    private class BasicReceiver extends BroadcastReceiver {
        private final WeakReference<MainActivity> mHostRef;

        public BasicReceiver(MainActivity host) {
            mHostRef = new WeakReference<>(host);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                MainActivity host = mHostRef.get();
                switch (intent.getAction()) {
                    case Intent.ACTION_TIME_TICK:
                        int depoch = SDateTime.getDepoch(0);
                        // update() runs only when the day number differs from the one last stored,
                        // and the stored value is then refreshed.
                        if (depoch != host.mCurDepoch) {
                            host.mCurDepoch = depoch;
                            host.update();
                        }
                        //no break
                    case "com.velsadex.slib.ACTION_MINUTE_TICK":
                        DataController.checkForNotification(host);
                        mAlarmService.start(host);
                        break;
                    // Clock and date changes always refresh, without comparing day numbers.
                    case Intent.ACTION_TIME_CHANGED:
                    case Intent.ACTION_DATE_CHANGED:
                        host.update();
                        break;
                }
            }
        }
    }

    private BasicReceiver mBasicReceiver;

    /**
     * Registered once; a later resume finds it still registered until onDestroy.
     */
    private void registerBasicReceiver() {
        if (mBasicReceiver != null) return;
        mBasicReceiver = new BasicReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction("com.velsadex.slib.ACTION_MINUTE_TICK");

        registerReceiver(mBasicReceiver, filter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    /**
     * On Lollipop and later, the job's onStart runs the same notification check as the minute
     * ticks, and a scheduling failure is logged only under DEBUG. mAlarmService is created here so
     * that onResume can start it and onDestroy can stop it.
     */
    private void initServices() {
        if (SBuild.isLollipop()) {
            boolean success = NotifyJobService.schedule(this, new SJobServiceBase.EventHandler() {
                @Override
                public void onStart(Context context) {
                    DataController.checkForNotification(context);
                }

                @Override
                public void onStop() {
                }
            });
            if (!success) {
                log("系统未能初始化JobScheduler！");
            }
        }else {
            Log.e(TAG, "系统不支持JobScheduler！");
        }

        mAlarmService = new SAlarmService();
    }

    private static void log(String msg) {
        if (!DEBUG) return;
        Log.d(TAG, msg);
    }
}
