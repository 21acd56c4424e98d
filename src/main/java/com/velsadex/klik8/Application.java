/*
 * Extends the shared application base by naming the ad and payment SDK classes and the background
 * notification worker with its work name, and installs the widget configuration after base
 * startup. The worker hands each run to DataController's notification check and reports success.
 */
package com.velsadex.klik8;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.ad.business.SPaySdk;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.core.SApplication;

public class Application extends SApplication {
    private static final boolean DEBUG = false;
    private static final String TAG = "Application";
    private static final int APP_ID = 10001;

    public static final class NotifyWorker extends Worker {
        public NotifyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public ListenableWorker.Result doWork() {
            // The result is success whatever the check finds, so WorkManager never retries this
            // run.
            DataController.checkForNotification(getApplicationContext());

            return ListenableWorker.Result.success();
        }
    }

    @Override
    public void onCreate() {
        // Base initialization runs first, and the widget configuration is installed after it.
        super.onCreate();
        WidgetConfigures.init();
    }

    @Override
    public Class<? extends SAdSdkBase> adSdkClass() {
        return SAdSdk.class;
    }

    @Override
    public Class<? extends SPaySdkBase> paySdkClass() {
        return SPaySdk.class;
    }

    @Override
    public String notifyWorkName() {
        // With APP_ID 10001 this yields "notifyWork10001", so the work name is tied to the app id.
        return "notifyWork" + APP_ID;
    }

    @Override
    public Class<? extends Worker> notifyWorkerClass() {
        return NotifyWorker.class;
    }

    private static void log(String msg) {
        // Logs only when this is a debug build and the local DEBUG switch is also on; with DEBUG
        // false nothing is logged.
        if (!BuildConfig.DEBUG || !DEBUG) return;
        Log.d(TAG, msg);
    }
}
