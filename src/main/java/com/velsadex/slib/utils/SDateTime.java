package com.velsadex.slib.utils;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Times in epoch seconds, local day numbers (days since 1970-01-01 in the local time zone) and
 * clocks (minutes after local midnight).
 */
public class SDateTime {
    public static int getEpochTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * 0 stands for now.
     */
    public static int getDepoch(int epoch) {
        if (epoch == 0) epoch = getEpochTime();
        return (int) Math.floorDiv(localSeconds(epoch), 86400);
    }

    public static int getClock(int epoch) {
        return (int) (Math.floorMod(localSeconds(epoch), 86400) / 60);
    }

    public static String getClockString(Context context, int clock) {
        return String.format(Locale.US, "%02d:%02d", clock / 60, clock % 60);
    }

    /**
     * 0 is Sunday. Day 0, 1970-01-01, was a Thursday.
     */
    public static int getDepochWeekday(int depoch) {
        return Math.floorMod(depoch + 4, 7);
    }

    private static long localSeconds(int epoch) {
        return epoch + TimeZone.getDefault().getOffset(epoch * 1000L) / 1000;
    }
}
