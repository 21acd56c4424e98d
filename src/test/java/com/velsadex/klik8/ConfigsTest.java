/*
 * Checks the app's settings. A fresh app must show the expected defaults, and out-of-range values
 * must be refused so the last good value stays. A JSON parameters string must be written back into
 * the settings and announced by a settings broadcast. Broken JSON must change nothing and send
 * nothing.
 */
package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.util.List;

public class ConfigsTest extends AppTestBase {
    @Test
    public void settingsHaveTheirDefaults() {
        assertTrue(Configs.isNotificationOn());
        assertTrue(Configs.isNotificationWindowOn());
        assertTrue(Configs.isForegroundNotifyEnabled());
        assertEquals(3, Configs.getNotifyWays());
        assertEquals("Sound and vibrate", app.getString(Configs.getNotifyWayName(Configs.getNotifyWays())));
        // The default tone is the last entry of the tone array, which is named wind bell.
        assertEquals(Configs.getToneIdArray().length - 1, Configs.getTone());
        assertEquals("Wind bell", app.getString(Configs.getToneName(Configs.getTone())));
    }

    @Test
    public void settingsOutOfBoundsAreIgnored() {
        // Only this call takes effect: 4 and -1 fall outside the accepted range, so the value
        // stays 1.
        Configs.setNotifyWays(1);
        Configs.setNotifyWays(4);
        Configs.setNotifyWays(-1);
        assertEquals(1, Configs.getNotifyWays());
        // A tone index equal to the array length is one past the end, so it is refused.
        Configs.setTone(2);
        Configs.setTone(Configs.getToneIdArray().length);
        assertEquals(2, Configs.getTone());
        // A goal above GOAL_MAX is refused, and the goal stays at 1800, its value before the call.
        Configs.setCurUserGoal(Configs.GOAL_MAX + 1);
        assertEquals(1800, Configs.getCurUserGoal());
    }

    @Test
    public void paramsJsonIsAppliedBackToConfigs() {
        Params.accParamsUpdated(app, "{\"notification_on\":false,\"notification_window_on\":false,\"notify_ways\":1,\"tone\":4}");
        assertFalse(Configs.isNotificationOn());
        assertFalse(Configs.isNotificationWindowOn());
        assertEquals(1, Configs.getNotifyWays());
        assertEquals(4, Configs.getTone());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> SettingsActivity.ACTION_UPDATE_SETTINGS.equals(i.getAction())));

        // broken JSON changes nothing and refreshes nothing
        shadowOf(app).clearBroadcastIntents();
        Params.accParamsUpdated(app, "{notify_ways");
        assertEquals(1, Configs.getNotifyWays());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
