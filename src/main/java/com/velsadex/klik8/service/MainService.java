package com.velsadex.klik8.service;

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

import com.velsadex.klik8.Configs;
import com.velsadex.klik8.R;
import com.velsadex.klik8.main.MainActivity;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.media.SNotifySounds;
import com.velsadex.slib.utils.SDateTime;

import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {
    private static final String ACTION_MINUTE_NOTIFICATION = "klik8.action.MINUTE_NOTIFICATION";

    private Timer timer;
    private SNotification notification;
    private TimeReceiver receiver;

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    private void scheduleAlarm() {
        cancelAlarm();

        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(MainService.ACTION_MINUTE_NOTIFICATION);
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pendingIntent);
        }
    }

    public static final String ACTION_CLEAR_NOTIFICATION = "klik8.action.CLEAR_NOTIFICATION";
    public static void clearNotification(Context context) {
        if(context != null) {
            Intent intent =  new Intent(ACTION_CLEAR_NOTIFICATION);
            context.sendBroadcast(intent);
        }
    }

    private void cancelAlarm() {
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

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
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(ACTION_MINUTE_NOTIFICATION);
        filter.addAction(ACTION_CLEAR_NOTIFICATION);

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

    private void onMinuteTick() {
        int curClock = SDateTime.getClock(SDateTime.getEpochTime());
        if(curClock == 0) {
            Configs.c(0);
            Configs.o(-15);
            Configs.f();
        }
        if(curClock != Configs.p()) {
            Configs.n(curClock);

            if(!Configs.n() && Configs.b().contains(curClock)) {
                SNotifySounds.play(Configs.l());
                notification.send(getResources().getString(R.string.app_name),
                        getResources().getString(R.string.notify_content), MainActivity.class);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(MainService.class.getSimpleName(), "MainService onCreate.");
        super.onCreate();
        Configs.a(this);
        registerTimeReceiver();
        notification = new SNotification(getBaseContext(), R.drawable.ic_status_bar1, R.drawable.ic_notification_bar, false, true);
        SNotifySounds.load(MainService.this, Configs.m());
        startTimer();
        scheduleAlarm();
    }

    @Override
    public void onDestroy() {
        Log.i(MainService.class.getSimpleName(), "MainService onDestroy.");
        super.onDestroy();
        stopTimer();
        unregisterTimeReceiver();
        SNotifySounds.release();
    }

    private class TimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_CLEAR_NOTIFICATION)) {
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
            scheduleAlarm();
            Configs.n(-1);
        }
    }
}
