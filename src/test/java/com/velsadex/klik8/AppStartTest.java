/*
 * Starts the app end to end under Robolectric at 07:05. The launch screen must hand over to the
 * main screen and finish, and the main screen must greet after its opening pan and start the
 * background service. A tap on the rain cloud must then record one drink once its delayed work has
 * run. The main view is also drawn into a bitmap and saved as a PNG, so graphics run in native
 * mode to give real pixels.
 */
package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.android.SNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: LaunchActivity first, on to MainActivity, past the opening pan,
 * where the bird says hello; then the first drink, a tap on the rain cloud. Prints what the main
 * screen shows and leaves its picture at target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {
    @Test
    public void launchOpensMainScreenWhereTheBirdSaysHelloAndTheCloudWaters() throws Exception {
        // The test keeps this controller to compare its counts with what the screen shows.
        DataController dc = userAt(7, 5);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Robolectric does not start the next activity by itself, so the test takes the queued
        // intent and builds MainActivity from it.
        Intent next = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // 2.5 s of main-looper time lets the opening pan finish before the greeting is read.
        idle(2500);
        System.out.println("Main screen after the opening pan: today " + text(main, R.id.tv_today) + ", score "
                + text(main, R.id.tv_score) + ", bird says \"" + text(main, R.id.tv_bird_say) + "\"");
        assertEquals("0/8", text(main, R.id.tv_today));
        assertEquals(main.getString(R.string.say_hello), text(main, R.id.tv_bird_say));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        main.findViewById(R.id.iv_rain_cloud).performClick();
        // Right after the tap nothing is recorded yet; the drink lands only while the next 10 s of
        // looper time run.
        assertEquals(0, dc.getTodayCount());
        idle(10000);
        System.out.println("Main screen after the first drink: today " + text(main, R.id.tv_today) + ", score "
                + text(main, R.id.tv_score) + ", vines " + (dc.getVineList(main, null).size() - 2));
        assertEquals(1, dc.getTodayCount());
        assertEquals("1/8", text(main, R.id.tv_today));
        assertEquals("1", text(main, R.id.tv_score));
        // The vine list holds two items besides the vines, so a size of 3 means the first drink
        // grew one vine.
        assertEquals(3, dc.getVineList(main, null).size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sib_share).getVisibility());
        // the service notification follows the drink
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(SNotification.ID_SERVICE));

        View root = main.findViewById(R.id.activity_main);
        // setup has laid the root out, which gives it a non-zero width and height; createBitmap
        // rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File picture = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen picture: " + picture.getAbsolutePath());
    }

    /**
     * Reads the current text of a TextView by id; a view of another type fails the cast.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
