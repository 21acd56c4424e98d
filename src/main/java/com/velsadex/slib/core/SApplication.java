/*
 * The base Application. At start it initialises the library's singletons and creates the app's ad
 * and pay SDK objects by reflection from classes the subclass names. It then enqueues the periodic
 * notify worker under a unique name. The subclass supplies those classes and the worker's name and
 * class.
 */
package com.velsadex.slib.core;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;

import java.util.concurrent.TimeUnit;

/**
 * Sets up at start what the program needs: screen sizes, settings, sounds, the ad and pay SDKs,
 * and the periodic notify worker. WorkManager starts on demand with this Configuration.Provider.
 */
public abstract class SApplication extends Application implements Configuration.Provider {
    /**
     * 15 minutes is WorkManager's shortest allowed periodic interval.
     */
    private static final long NOTIFY_WORK_INTERVAL_MINUTES = 15;

    protected SAdSdkBase mAdSdk;
    protected SPaySdkBase mPaySdk;

    public abstract Class<? extends SAdSdkBase> adSdkClass();

    public abstract Class<? extends SPaySdkBase> paySdkClass();

    public abstract String notifyWorkName();

    public abstract Class<? extends Worker> notifyWorkerClass();

    @Override
    public void onCreate() {
        super.onCreate();
        SScreen.init(this);
        // The settings store has to be loaded here, before any later code reads SConfigsBase,
        // because its getters use sSp.
        SConfigsBase.load(this);
        SNotifySounds.load(this);
        try {
            // Each SDK class needs a no-argument constructor reachable from here. Any reflection
            // failure is rethrown as IllegalStateException and stops the app's start.
            mAdSdk = adSdkClass().getDeclaredConstructor().newInstance();
            mPaySdk = paySdkClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // KEEP leaves an existing work of the same name in place, so each launch does not restart
        // the 15-minute schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(notifyWorkName(), ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(notifyWorkerClass(), NOTIFY_WORK_INTERVAL_MINUTES, TimeUnit.MINUTES).build());
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The default configuration, with no custom worker factory or executor.
        return new Configuration.Builder().build();
    }
}
