/*
 * Tests when reminders and the weekly report are sent and how they reach the notification manager.
 * The setup makes a user at 09:00 and adds a reminder at 9 * 60 + 55 = 595 minutes, 09:55. Each
 * test sets the clock, triggers a check through DataController.checkForNotification, the worker,
 * the job service or a tick broadcast, and reads the result from the shadow NotificationManager.
 * sent() expects exactly one notification and then clears them, so the following check starts from
 * none. MainService tests check the foreground notification, its drink count and its close button.
 */
package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

public class ReminderTest extends AppTestBase {
    private DataController dc;
    private NotificationManager notifications;

    @Before
    public void reminderAt0955() {
        dc = userAt(9, 0);
        dc.addNotify(9 * 60 + 55);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification sent() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Exactly one; a missing or a doubled notification both fail here.
        assertEquals(1, all.size());
        // Clearing makes the next call see only what the next check sends.
        notifications.cancelAll();
        return all.get(0);
    }

    private void assertNothingSent() {
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void dueReminderIsSentOnce() {
        // 10:20 is after 09:55, so the reminder is due; the text starts with its time.
        setClock(2026, 12, 1, 10, 20);
        DataController.checkForNotification(app);
        assertEquals("09:55" + app.getString(R.string.notify_content), sent().extras.getString(Notification.EXTRA_TEXT));

        // A minute later the same reminder is not sent again.
        setClock(2026, 12, 1, 10, 21);
        DataController.checkForNotification(app);
        assertNothingSent();
    }

    @Test
    public void remindersOffSendNothing() {
        Configs.setNotificationOn(false);
        setClock(2026, 12, 1, 10, 0);
        DataController.checkForNotification(app);
        assertNothingSent();
    }

    @Test
    public void weeklyReportIsSentOnceOnSundayEvening() {
        // 2026-12-06 is a Sunday; 17:25 is before the report time, 19:00 is at it, 19:20 is after
        // it was sent, and the Monday 19:00 gets nothing.
        setClock(2026, 12, 6, 17, 25);
        DataController.checkForNotification(app);
        assertNothingSent();
        setClock(2026, 12, 6, 19, 0);
        DataController.checkForNotification(app);
        assertEquals(app.getString(R.string.notify_content_wk), sent().extras.getString(Notification.EXTRA_TEXT));
        setClock(2026, 12, 6, 19, 20);
        DataController.checkForNotification(app);
        assertNothingSent();
        setClock(2026, 12, 7, 19, 0);
        DataController.checkForNotification(app);
        assertNothingSent();
    }

    @Test
    public void eachWayGivesTheSoundAndVibrationItNames() throws Exception {
        // Indexed by way: 0 none, 1 vibration, 2 sound, 3 both.
        boolean[][] soundAndVibration = {{false, false}, {false, true}, {true, false}, {true, true}};
        for (int way = 0; way < 4; way++) {
            Configs.setNotifyWays(way);
            // Reminders fall at 09:10, 09:15, 09:20 and 09:25, and each check runs one minute
            // after its own, so one reminder is due each pass while 09:55 is not yet.
            dc.addNotify(9 * 60 + 10 + way * 5);
            setClock(2026, 12, 1, 9, 11 + way * 5);
            DataController.checkForNotification(app);
            NotificationChannel channel = notifications.getNotificationChannel(sent().getChannelId());
            assertEquals("way " + way, soundAndVibration[way][0], channel.getSound() != null);
            assertEquals("way " + way, soundAndVibration[way][1], channel.shouldVibrate());
        }

        // a tone before the last is played by SNotifySounds, and the notification stays silent
        tones().clearPlayed();
        // Way is still 3 from the last pass, so the channel vibrates; at 10:00 the 09:55 reminder
        // is due.
        Configs.setTone(2);
        setClock(2026, 12, 1, 10, 0);
        DataController.checkForNotification(app);
        NotificationChannel channel = notifications.getNotificationChannel(sent().getChannelId());
        assertNull(channel.getSound());
        assertTrue(channel.shouldVibrate());
        assertTrue(tones().wasResourcePlayed(R.raw.drip));
    }

    @Test
    public void workerJobAndTicksReachTheCheck() throws Exception {
        // One unique work is enqueued under this name for the check.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("notifyWork10001").get();
        assertEquals(1, work.size());
        setClock(2026, 12, 1, 10, 0);
        // The worker is built by hand from the enqueued work's id and tags, and run at 10:00 so
        // the 09:55 reminder is sent.
        WorkerParameters parameters = new WorkerParameters(work.get(0).getId(), Data.EMPTY, work.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new Application.NotifyWorker(app, parameters).doWork());
        sent();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building MainActivity schedules a periodic job with id 10001 for NotifyJobService and a
        // minute-tick alarm.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(10001);
        assertEquals(NotifyJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> alarm.operation != null
                && "com.velsadex.slib.ACTION_MINUTE_TICK".equals(shadowOf(alarm.operation).getSavedIntent().getAction())));

        // Each of the three routes below gets its own reminder one minute before the clock, so
        // each sent() sees only that route's notification.
        dc.addNotify(10 * 60 + 5);
        setClock(2026, 12, 1, 10, 6);
        // onStartJob is called with null parameters; the check must not need them.
        Robolectric.buildService(NotifyJobService.class).create().get().onStartJob(null);
        sent();

        dc.addNotify(10 * 60 + 10);
        setClock(2026, 12, 1, 10, 11);
        main.sendBroadcast(new Intent("com.velsadex.slib.ACTION_MINUTE_TICK"));
        idle(10);
        sent();

        dc.addNotify(10 * 60 + 15);
        setClock(2026, 12, 1, 10, 16);
        // The system time tick reaches the same check as the library's minute tick.
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(10);
        sent();
    }

    @Test
    public void serviceNotificationShowsTodaysCountAndItsCloseButtonStopsTheService() {
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        // No drink is recorded yet, so the count shows 0.
        assertEquals("Today's drinks: 0", shownContent(foreground));

        // the minute tick sends due reminders and refreshes the service notification
        dc.addRecord();
        setClock(2026, 12, 1, 10, 0);
        service.get().sendBroadcast(new Intent("klik8.action.MINUTE_NOTIFICATION"));
        idle(10);
        // Notification id 1 is the service notification, refreshed with the new count; id 2 must
        // exist as well after the tick at 10:00.
        assertEquals("Today's drinks: 1", shownContent(shadowOf(notifications).getNotification(1)));
        assertNotNull(shadowOf(notifications).getNotification(2));

        // FLAG_NO_CREATE returns only a pending intent that already exists, so a non-null result
        // shows the service created the close intent with this action.
        PendingIntent close = PendingIntent.getBroadcast(app, 0, new Intent("ACTION_STOP_FOREGROUND_SERVCIE"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        assertNotNull(close);
        service.get().sendBroadcast(shadowOf(close).getSavedIntent());
        idle(10);
        // Sending the close intent makes the service stop itself.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void windowOffKeepsTheServiceOutOfTheForeground() {
        Configs.setNotificationWindowOn(false);
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        // With the window setting off, the service never posts a foreground notification.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        service.destroy();
    }

    private String shownContent(Notification notification) {
        // The remote views are inflated into a throwaway parent only to read the content text.
        FrameLayout parent = new FrameLayout(app);
        return ((TextView) notification.contentView.apply(app, parent).findViewById(R.id.ntf_tv_content)).getText().toString();
    }
}
