package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: LaunchActivity first, on to MainActivity, past the opening pan.
 * Prints what the main screen shows and leaves its picture at target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {
    @Test
    public void launchOpensMainScreenAndBirdSaysHello() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, launch.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(3000);

        String today = text(main, R.id.tv_today);
        String score = text(main, R.id.tv_score);
        String bird = text(main, R.id.tv_bird_say);
        System.out.println("Main screen: today " + today + ", score " + score + ", bird says \"" + bird + "\"");
        assertEquals("0/8", today);
        assertEquals(main.getString(R.string.say_hello), bird);
        assertEquals(MainService.class.getName(), shadowOfApp().getNextStartedService().getComponent().getClassName());

        View root = main.findViewById(R.id.activity_main);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File picture = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen picture: " + picture.getAbsolutePath());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private org.robolectric.shadows.ShadowApplication shadowOfApp() {
        return org.robolectric.Shadows.shadowOf(app);
    }
}
