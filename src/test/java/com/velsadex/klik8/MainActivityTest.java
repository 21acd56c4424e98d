/*
 * Drives MainActivity under Robolectric at 07:05 on the fixed test day and checks what each tap
 * does. The rain cloud records a drink only once within a short time, and a ripe fruit gives its
 * score. An unpicked fruit disappears after refreshes on days without drinks. Resuming again keeps
 * one tick receiver, share sends a content image, and the discovery button opens settings. start()
 * builds the activity and lets 3 s of looper time pass, so the opening pan is over before any tap.
 */
package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {
    private DataController dc;

    @Before
    public void sevenOhFive() {
        // 07:05, just after the first reminder at 07:00
        dc = userAt(7, 5);
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(3000);
        return controller;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void cloudTapTooSoonIsRefused() {
        MainActivity main = start().get();
        // The first tap is recorded over the 10 s that follow; this second tap comes too soon, so
        // the bird answers with the too-much line instead.
        main.findViewById(R.id.iv_rain_cloud).performClick();
        idle(10000);
        main.findViewById(R.id.iv_rain_cloud).performClick();
        idle(1000);

        assertEquals(1, dc.getTodayCount());
        assertEquals(main.getString(R.string.say_too_much), text(main, R.id.tv_bird_say));
    }

    @Test
    public void ripeFruitTapAddsItsScoreAndClearsTheFruit() {
        // A drink today plus a vine that holds a fruit, so the fruit is shown and can be tapped
        // when the screen opens.
        dc.addRecord();
        dc.addVine(new Vine(0, false, Vine.getRootAnchor(app), 3, 2));
        MainActivity main = start().get();

        View fruit = findFruit(main);
        fruit.performClick();
        idle(1000);

        assertEquals(2, dc.getTotalScore());
        assertEquals("2", text(main, R.id.tv_score));
        assertEquals("+2", text(main, R.id.sbv_bonus));
        // A fruitId of -1 means the vine no longer holds a fruit.
        assertEquals(-1, ((VineItem) dc.getVineList(main, null).get(1)).vine.fruitId);
    }

    @Test
    public void ripeFruitTimesOutAfterDaysWithoutDrinks() {
        // No drink is recorded here, so today counts as a day without drinks.
        dc.addVine(new Vine(0, false, Vine.getRootAnchor(app), 3, 1));
        ActivityController<MainActivity> controller = start();
        assertEquals(3, ((VineItem) dc.getVineList(app, null).get(1)).vine.fruitId);

        // each refresh on a day without drinks counts down the fruit's power
        controller.pause().resume();
        idle(1000);
        // After start the fruit is still there; one more pause and resume clears it.
        assertEquals(-1, ((VineItem) dc.getVineList(app, null).get(1)).vine.fruitId);
    }

    @Test
    public void resumeAgainKeepsOneTickReceiver() {
        // Three resumes in all, yet only one receiver of that class may stay registered.
        start().pause().resume().pause().resume();
        long receivers = shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver.getClass().getSimpleName().equals("BasicReceiver")).count();
        assertEquals(1, receivers);
    }

    @Test
    public void shareSendsTheMainScreenAsAnImage() {
        MainActivity main = start().get();
        main.findViewById(R.id.sib_share).performClick();
        assertSharedImage(nextStartedActivity());
    }

    @Test
    public void discoveryButtonOpensSettingsWhileDiscoveryIsUnsupported() {
        MainActivity main = start().get();
        main.findViewById(R.id.sib_main_discovery).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /**
     * Checks the shape of a share: a chooser that wraps ACTION_SEND of a PNG, whose stream is a
     * content URI rather than a file path. It is package-private so other tests can use it.
     */
    static void assertSharedImage(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        assertEquals("content", image.getScheme());
    }

    /**
     * Only rows that ListView has laid out as children are searched, so the fruit must be on
     * screen. The first visible fruit view found is returned.
     */
    private static View findFruit(MainActivity main) {
        ListView list = main.findViewById(R.id.slv_vines_world);
        for (int i = 0; i < list.getChildCount(); i++) {
            View fruit = list.getChildAt(i).findViewById(R.id.sib_fruit);
            if (fruit != null && fruit.getVisibility() == View.VISIBLE) return fruit;
        }
        throw new AssertionError("no ripe fruit shown");
    }
}
