package com.velsadex.slib.core;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper.
 */
public class SHandler extends Handler {
    public SHandler() {
        super(Looper.getMainLooper());
    }
}
