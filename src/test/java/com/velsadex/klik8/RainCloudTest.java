/*
 * Tests the rain animation of the main screen: the setup builds MainActivity, reads its private
 * mRainCloud field by reflection and counts each finish through the cloud's finished listener.
 * rain(0) starts a cycle, cancel() stops it, and idling long enough lets any cycle still running
 * reach its listener.
 */
package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;

import com.velsadex.slib.core.SHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The main screen's rain cycle, stopped or started again while it runs.
 */
public class RainCloudTest extends AppTestBase {
    private RainCloud cloud;
    private int finished;

    @Before
    public void mainScreen() throws Exception {
        userAt(7, 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        // The cloud is only held in a private field, so reflection is the way to reach it.
        Field field = MainActivity.class.getDeclaredField("mRainCloud");
        field.setAccessible(true);
        cloud = (RainCloud) field.get(main);
        cloud.setOnFinishedListener(() -> finished++);
    }

    @Test
    public void cancelStopsTheCycle() {
        cloud.rain(0);
        cloud.cancel();
        idle(10000);
        assertEquals(0, finished);
    }

    @Test
    public void rainDuringACycleRunsOneCycleOnly() {
        cloud.rain(0);
        // A second rain call while the first cycle runs must not queue another; the count stays at
        // 1.
        cloud.rain(0);
        idle(10000);
        assertEquals(1, finished);
    }

    @Test
    public void cycleStartedFromTheFinishedListenerCanBeCancelled() {
        cloud.setOnFinishedListener(() -> {
            // The guard stops the listener from starting cycles forever: it only restarts on the
            // first finish.
            if (++finished > 1) return;
            cloud.rain(0);
            // cancel is posted so it runs after the listener returns, against the cycle just
            // started inside it.
            new SHandler().post(cloud::cancel);
        });
        cloud.rain(0);
        idle(20000);
        assertEquals(1, finished);
    }
}
