/*
 * Keeps a once-a-minute callback running from three sources: a Timer that broadcasts a private
 * action every 60 s, a one-shot wake-up alarm that is re-armed 60 s ahead on each tick, and the
 * system minute tick. All three arrive at one receiver registered in code, which runs the reminder
 * check and then refreshes the service notification. onCreate loads Configs first, then registers
 * the receiver and starts the timer and the alarm. onStartCommand only moves the service into or
 * out of the foreground. Clear and stop broadcasts make the receiver stop the service, and
 * onDestroy then stops the timer and unregisters the receiver.
 */
package com.velsadex.klik8;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.velsadex.slib.android.SNotification;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the minute tick that checks for reminders, in the foreground with the service notification
 * while the notification window is on. The notification's close button stops it.
 */
public class MainService extends Service {
    /**
     * Sent by both the Timer task and the alarm's PendingIntent; the receiver handles it exactly
     * like the system minute tick.
     */
    private static final String ACTION_MINUTE_NOTIFICATION = "klik8.action.MINUTE_NOTIFICATION";
    /**
     * The receiver handles this action the same way as ACTION_CLEAR_NOTIFICATION: it stops the
     * service.
     */
    private static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVCIE";

    /**
     * onCreate runs only when the service is not already running, but every call reaches
     * onStartCommand, which re-reads the foreground setting.
     */
    static void start(Context context) {
        context.startService(new Intent(context, MainService.class));
    }

    private Timer timer;
    private SNotification notification;
    private TimeReceiver receiver;

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    /**
     * Cancels any pending alarm first, so at most one is armed. The manager and PendingIntent are
     * created on the first call and reused, so cancelAlarm always targets the same PendingIntent.
     */
    private void scheduleAlarm() {
        cancelAlarm();

        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(MainService.ACTION_MINUTE_NOTIFICATION);
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        }

        // From KitKat on, set() may be deferred and batched, so setExact is used there to keep the
        // one-minute spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pendingIntent);
        }
    }

    public static final String ACTION_CLEAR_NOTIFICATION = "klik8.action.CLEAR_NOTIFICATION";
    /**
     * A null context sends nothing. The receiver exists only while the service runs; it answers by
     * stopping the service.
     */
    public static void clearNotification(Context context) {
        if(context != null) {
            Intent intent =  new Intent(ACTION_CLEAR_NOTIFICATION);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Does nothing before the first scheduleAlarm, because alarmManager is still null then.
     */
    private void cancelAlarm() {
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * The delay of 0 fires the first broadcast at once, then every 60000 ms on the Timer's own
     * thread. The receiver, registered without a handler, runs on the main thread.
     */
    private void startTimer() {
        stopTimer();
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(ACTION_MINUTE_NOTIFICATION);
                sendBroadcast(intent);
            }
        }, 0,60000);
    }

    private void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void registerTimeReceiver() {
        if(receiver == null) {
            receiver = new TimeReceiver();
        }
        //注册广播接收者
        IntentFilter filter = new IntentFilter();
        // The system delivers ACTION_TIME_TICK only to receivers registered in code, which is why
        // the receiver is set up here rather than declared statically.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(ACTION_MINUTE_NOTIFICATION);
        filter.addAction(ACTION_CLEAR_NOTIFICATION);
        filter.addAction(ACTION_STOP_FOREGROUND_SERVICE);

        // 时间被改变
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        // 日期被改变
        filter.addAction(Intent.ACTION_DATE_CHANGED);

        registerReceiver(receiver, filter);
    }

    private void unregisterTimeReceiver() {
        if(receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * The reminder check runs before the notification refresh, so the refreshed notification
     * follows the check.
     */
    private void onMinuteTick() {
        DataController.checkForNotification(this);
        DataController.updateServiceNotification(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(MainService.class.getSimpleName(), "MainService onCreate.");
        super.onCreate();
        // Must come before onStartCommand reads isNotificationWindowOn; Android calls onCreate
        // before the first onStartCommand.
        Configs.load(this);
        registerTimeReceiver();
        notification = new SNotification(getBaseContext(), R.drawable.ic_notification, R.drawable.ic_notification_large);
        startTimer();
        scheduleAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Configs.isNotificationWindowOn()) {
            startForeground(SNotification.ID_SERVICE, DataController.getInstance(this).getServiceNotification(this));
        } else {
            stopForeground(true);
        }
        // START_STICKY makes the system recreate the service after killing it. A null intent can
        // then arrive here, and this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(MainService.class.getSimpleName(), "MainService onDestroy.");
        super.onDestroy();
        stopTimer();
        unregisterTimeReceiver();
    }

    private class TimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // stopService leads to onDestroy, which unregisters this receiver.
            if (intent.getAction().equals(ACTION_CLEAR_NOTIFICATION) || intent.getAction().equals(ACTION_STOP_FOREGROUND_SERVICE)) {
                Intent serviceIntent = new Intent(MainService.this, MainService.class);
                stopService(serviceIntent);
                if(notification != null) {
                    notification.cancel();
                }
                return;
            }

            if (intent.getAction().equals(ACTION_MINUTE_NOTIFICATION) || intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                Log.e("BasicReceiver", "------  触发分钟变化监听 ------");
                onMinuteTick();
                // Each tick re-arms the one-shot alarm one minute ahead, so the alarm chain
                // continues.
                scheduleAlarm();
                return;
            } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                Log.e("BasicReceiver", "时间改变  ACTION_TIME_CHANGED");
            } else if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
                Log.e("BasicReceiver", "时间改变  ACTION_DATE_CHANGED");
            } else {
                return;
            }
            // time or date changed: restart the minute timer and alarm
            startTimer();
            // Because startTimer uses a zero delay, a tick runs immediately, so reminders are
            // checked against the new clock.
            scheduleAlarm();
        }
    }
}
