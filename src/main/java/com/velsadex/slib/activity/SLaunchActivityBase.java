/*
 * A trampoline screen: it opens the activity chosen by the subclass and then closes itself.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher screen: opens mainActivityClass() and closes.
 */
public abstract class SLaunchActivityBase extends Activity {
    public abstract Class<?> mainActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, mainActivityClass()));
        // Finishing removes this screen from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }
}
