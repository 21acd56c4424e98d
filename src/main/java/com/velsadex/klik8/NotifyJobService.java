package com.velsadex.klik8;

import android.content.Context;

import com.velsadex.slib.android.SJobServiceBase;

/**
 * The periodic job that checks whether a reminder is due.
 */
public class NotifyJobService extends SJobServiceBase {
    private static final int JOB_ID = 10001;

    static boolean schedule(Context context, EventHandler handler) {
        return schedule(context, NotifyJobService.class, JOB_ID, handler);
    }
}
