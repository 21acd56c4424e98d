/*
 * Shows the settings screen: onCreate wires each row and switch to a handler, and onResume and an
 * ACTION_UPDATE_SETTINGS broadcast both call update() to copy Configs values back into the
 * switches and labels. Each change is written to Configs at once and then passed through
 * uploadParams(), which shares one SHandler and mRunnableUploadParams to debounce Params.upload,
 * so a burst of changes gives a single upload. onDestroy cancels any pending upload. Account
 * parameters arriving through the SLogin callback or onAccParamsUpdated are both handed to
 * Params.accParamsUpdated.
 */
package com.velsadex.klik8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.ad.opensdk.SQqSdk;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.login.SLogin;
import com.velsadex.slib.platform.SFaq;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends SActivityBase {
    private static final String TAG = "DataController";
    private static final boolean DEBUG = false;

    /**
     * Broadcast action that makes an open settings screen re-read Configs through BasicReceiver
     * and update().
     */
    public static final String ACTION_UPDATE_SETTINGS = "com.velsadex.klik8.action.ACTION_UPDATE_SETTINGS";
    private BasicReceiver mBasicReceiver;

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The callback runs Params.accParamsUpdated, the same step onAccParamsUpdated takes.
        SLogin.init(this, SQqSdk.getInstance(this), accParams -> Params.accParamsUpdated(this, accParams));
        // red dot types for the FAQ and the authors' works entries
        rdm.register(65536, R.id.rdtv_set_faq);
        rdm.register(131072, R.id.rdtv_set_authors_works);
        ((SRedDotTextView)findViewById(R.id.rdtv_set_faq))
                .setText(getString(R.string.slib_faq), 16, R.color.colorMajorText);
        ((SRedDotTextView)findViewById(R.id.rdtv_set_authors_works))
                .setText(getString(R.string.slib_authors_works), 16, R.color.colorMajorText);

        findViewById(R.id.sib_set_back).setOnClickListener(v -> finish());
        findViewById(R.id.sib_set_share).setOnClickListener(v -> DataController.share(this));
        findViewById(R.id.lay_set_notify_way).setOnClickListener(v -> openNotifyWayDialog());
        findViewById(R.id.lay_set_notify_tone).setOnClickListener(v -> openToneDialog());
        findViewById(R.id.lay_set_share).setOnClickListener(v -> share());
        findViewById(R.id.lay_set_score).setOnClickListener(v -> score());
        findViewById(R.id.lay_set_authors_works).setOnClickListener(v -> openAuthorsWorksActivity());
        findViewById(R.id.lay_set_faq).setOnClickListener(v -> SFaq.startActivity(this));
        findViewById(R.id.lay_set_terms_of_use).setOnClickListener(v -> openTermsOfUseActivity());
        ((SImageSwitcher)findViewById(R.id.sis_set_notify))
                .setOnSideChangedListener(active -> {
                    // The stored flag is the inverse of the switch's active state, matching
                    // update(), which shows side B when notifications are on.
                    Configs.setNotificationOn(!active);
                    uploadParams();
                });
        ((SImageSwitcher)findViewById(R.id.sis_set_notification_window))
                .setOnSideChangedListener(active -> {
                    Configs.setNotificationWindowOn(!active);
                    uploadParams();
                    // The service is started after each window toggle so that it can act on the
                    // new Configs value.
                    MainService.start(this);
                });
        ((TextView)findViewById(R.id.tv_set_ver)).setText(SAppInfo.getVer(this));
    }

    @Override
    protected void onResume() {
        // The receiver is registered before the base resume and before update(), so a broadcast
        // that arrives from here on also refreshes the screen.
        registerBasicReceiver();
        super.onResume();
        SLogin.onResume(this);
        update();
    }

    @Override
    protected void onDestroy() {
        unregisterBasicReceiver();
        // Dropping the callback means a change made less than 1 s before destruction is not
        // uploaded once the activity is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onAccParamsUpdated(String accParams) {
        log("onAccParamsUpdated " + (accParams == null ? "NULL" : accParams));
        Params.accParamsUpdated(this, accParams);
    }

    /**
     * Puts both switches and the notify labels into line with the current Configs values; called
     * on resume and on each update broadcast.
     */
    private void update() {
        SImageSwitcher sis = findViewById(R.id.sis_set_notification_window);
        if (Configs.isNotificationWindowOn()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }

        updateNotify();
    }

    /**
     * Clears mHandler before uploading so the next uploadParams() call starts a new delay instead
     * of finding a finished handler.
     */
    private final Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            mHandler = null;
            Params.upload(SettingsActivity.this);
        }
    };
    private SHandler mHandler;

    /**
     * Debounces uploads: each call cancels the pending run and schedules a new one 1000 ms later,
     * so changes at 0 ms and 600 ms give one upload at 1600 ms.
     */
    private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }

        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    private void updateNotify() {
        SImageSwitcher sis = findViewById(R.id.sis_set_notify);
        if (Configs.isNotificationOn()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }
        ((TextView)findViewById(R.id.tv_set_notify_way))
                .setText(getString(Configs.getNotifyWayName(Configs.getNotifyWays())));
        ((TextView)findViewById(R.id.tv_set_notify_tone))
                .setText(getString(Configs.getToneName(Configs.getTone())));
    }

    /**
     * Builds a one-column number picker for the notification way; the picked value is saved,
     * uploaded after the debounce and shown in the row label.
     */
    private void openNotifyWayDialog() {
        List<SNumberPickerDlg.Info> infoList = new ArrayList<>();

        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.slib_notification_ways);
        info.minValue = 0;
        // Values 0 to 3 give four ways, each shown through Configs.getNotifyWayName.
        info.maxValue = 3;
        info.value = Configs.getNotifyWays();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int id, int newValue) {
                Configs.setNotifyWays(newValue);
                uploadParams();
                updateNotify();
            }

            @Override
            public String getDisplayValue(int value) {
                int resId = Configs.getNotifyWayName(value);
                return SettingsActivity.this.getString(resId);
            }

            @Override
            public String getMessage(int value) {
                return null;
            }
        };
        infoList.add(info);

        SNumberPickerDlg.showDialog(this, infoList);
    }

    /**
     * Same picker pattern as the way dialog, but every change also plays the newly chosen tone as
     * a preview.
     */
    private void openToneDialog() {
        List<SNumberPickerDlg.Info> infoList = new ArrayList<>();

        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.slib_tone);
        info.minValue = 0;
        // The range follows the tone table, so with N tones the picker offers 0 to N-1.
        info.maxValue = Configs.getToneIdArray().length - 1;
        info.value = Configs.getTone();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int id, int newValue) {
                Configs.setTone(newValue);
                uploadParams();
                // Stopping first keeps one preview from playing over the one before it.
                SNotifySounds.getInstance().stop();
                SNotifySounds.getInstance().play(Configs.getToneId(newValue));
                updateNotify();
            }

            @Override
            public String getDisplayValue(int value) {
                int resId = Configs.getToneName(value);
                return SettingsActivity.this.getString(resId);
            }

            @Override
            public String getMessage(int value) {
                return null;
            }
        };
        infoList.add(info);

        SNumberPickerDlg.showDialog(this, infoList);
    }

    private void share() {
        DataController.share(this);
    }

    /**
     * The scored flag is set as soon as the market page is opened, whether or not the user rates.
     */
    private void score() {
        SNet.visitMarketDetail(this);
        Configs.setAlreadyScored(true);
    }

    private void openAuthorsWorksActivity() {
        SAuthorsWorksActivity.startActivity(this);
    }

    private void openTermsOfUseActivity() {
        startActivity(new Intent(this, STermsOfUseActivity.class));
    }

    /**
     * Reuses one receiver instance across resumes and listens only for ACTION_UPDATE_SETTINGS.
     */
    private void registerBasicReceiver() {
        if (mBasicReceiver == null) mBasicReceiver = new SettingsActivity.BasicReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_SETTINGS);
        registerReceiver(mBasicReceiver, intentFilter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    /**
     * Holds the activity through a WeakReference so the registered receiver does not by itself
     * keep the activity reachable.
     */
    private static class BasicReceiver extends BroadcastReceiver {
        private final WeakReference<SettingsActivity> mHostRef;

        @SuppressWarnings("unused")
        public BasicReceiver(SettingsActivity act){
            mHostRef = new WeakReference<>(act);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored before any comparison.
            if (intent == null || intent.getAction() == null) return;
            SettingsActivity act = mHostRef.get();
            if (intent.getAction().equals(ACTION_UPDATE_SETTINGS)) {
                act.update();
            }
        }
    }

    /**
     * Prints only when DEBUG is true, and DEBUG is false here.
     */
    @SuppressWarnings("unused")
    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
