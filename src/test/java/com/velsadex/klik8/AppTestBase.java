package com.velsadex.klik8;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import com.velsadex.slib.android.SNotifySounds;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

/**
 * Each test gets a fresh app: the DataController singleton of an earlier test is dropped, and so
 * are FileProvider's roots, which lay in that test's folders. The
 * clock that SDateTime reads is Robolectric's (robolectric.properties instruments its package).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        Field field = DataController.class.getDeclaredField("sDataController");
        field.setAccessible(true);
        field.set(null, null);
        field = FileProvider.class.getDeclaredField("sCache");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the local time; Robolectric's clock only moves forward.
     */
    protected static void setClock(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
    }

    /**
     * The app's user on Tuesday 2026-12-01 at the given time, with the default reminders.
     */
    protected DataController userAt(int hour, int minute) {
        setClock(2026, 12, 1, hour, minute);
        DataController dc = DataController.getInstance(app);
        dc.initUser();
        return dc;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The shared pool that SNotifySounds plays its tones in.
     */
    protected static ShadowSoundPool tones() throws Exception {
        Field field = SNotifySounds.class.getDeclaredField("sSoundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(null));
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
