/*
 * A one-minute tick built on AlarmManager. Each start() sets a single alarm, so one broadcast
 * follows each start(). Another tick needs start() to be called again.
 */
package com.velsadex.slib.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * A minute tick: start() sets an alarm a minute on that broadcasts ACTION_MINUTE_TICK to the
 * app's own receivers; stop() cancels it.
 */
public class SAlarmService {
    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";

    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;

    public void start(Context context) {
        // Cancels any alarm still pending, so repeated start() calls never leave two ticks queued.
        stop();
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_MINUTE_TICK).setPackage(context.getPackageName());
        // The same request code and intent give the same PendingIntent each time, which lets
        // stop() cancel the alarm that start() set.
        mPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                SBuild.isMarshmallow() ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device. The alarm fires once, 60000 ms
        // (one minute) after this call.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, mPendingIntent);
    }

    public void stop() {
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mPendingIntent);
            mAlarmManager = null;
        }
    }
}
