/*
 * Builds notifications for two slots: the ongoing service notification under ID_SERVICE and
 * reminders under ID_REMINDER. Each instance fixes its icons and whether it sounds and vibrates.
 * Every build goes through builder(), which also creates a matching channel on Android O and
 * later. Tapping any notification opens the activity class it was given.
 */
package com.velsadex.slib.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.velsadex.slib.R;

/**
 * Notifications with the app's small and large icons, whose tap opens the given activity. The
 * service notification has id ID_SERVICE; each reminder is posted under ID_REMINDER.
 */
public class SNotification {
    public static final int ID_SERVICE = 1;
    /**
     * A single id for all reminders, so posting a new reminder replaces the one still shown.
     */
    private static final int ID_REMINDER = 2;
    /**
     * Delay 0 ms, vibrate 300 ms, pause 200 ms, vibrate 300 ms.
     */
    private static final long[] VIBRATE_PATTERN = {0, 300, 200, 300};

    private final Context mContext;
    private final int mSmallIcon;
    private final int mLargeIcon;
    private final boolean mSound;
    private final boolean mVibrate;
    private final NotificationManager mManager;

    public SNotification(Context context, int smallIcon, int largeIcon) {
        this(context, smallIcon, largeIcon, false, false);
    }

    public SNotification(Context context, int smallIcon, int largeIcon, boolean sound, boolean vibrate) {
        mContext = context;
        mSmallIcon = smallIcon;
        mLargeIcon = largeIcon;
        mSound = sound;
        mVibrate = vibrate;
        // The NotificationManager is fetched once and used for every notify and cancel.
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The service notification, with its custom view.
     */
    public Notification get(String title, String content, Class<?> activityClass, RemoteViews views) {
        // Ongoing keeps the user from swiping it away. The RemoteViews replace the standard
        // layout.
        return builder(title, content, activityClass).setOngoing(true).setContent(views).build();
    }

    /**
     * Posts a reminder.
     */
    public void send(String title, String content, Class<?> activityClass) {
        // Auto-cancel removes the reminder once it is tapped.
        mManager.notify(ID_REMINDER, builder(title, content, activityClass).setAutoCancel(true).build());
    }

    /**
     * Updates the service notification.
     */
    public void send(String title, String content, RemoteViews views, Class<?> activityClass) {
        mManager.notify(ID_SERVICE, get(title, content, activityClass, views));
    }

    public void cancel() {
        // Clears only the service notification. Reminders stay.
        mManager.cancel(ID_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder builder(String title, String content, Class<?> activityClass) {
        // The sound is the library's windbell raw resource, addressed by its resource id within
        // this package.
        Uri sound = mSound ? Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.windbell) : null;
        long[] vibrate = mVibrate ? VIBRATE_PATTERN : null;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound and vibration are fixed once it exists, so each pair has its own.
            String channelId = "slib_" + (mSound ? "s" : "") + (mVibrate ? "v" : "");
            NotificationChannel channel = new NotificationChannel(channelId, mContext.getString(R.string.app_name),
                    mSound || mVibrate ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
            channel.setSound(sound, sound == null ? null : new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableVibration(mVibrate);
            channel.setVibrationPattern(vibrate);
            // Creating a channel that already exists keeps its sound and vibration, so this call
            // is harmless on every build.
            mManager.createNotificationChannel(channel);
            builder = new Notification.Builder(mContext, channelId);
        } else {
            // Before O, sound and vibration are set on each notification. Null means none.
            builder = new Notification.Builder(mContext).setSound(sound).setVibrate(vibrate);
        }
        // NEW_TASK is needed because the activity is started from a notification, outside any task
        // of the app.
        Intent intent = new Intent(mContext, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return builder.setSmallIcon(mSmallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mLargeIcon))
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(mContext, 0, intent,
                        SBuild.isMarshmallow() ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
