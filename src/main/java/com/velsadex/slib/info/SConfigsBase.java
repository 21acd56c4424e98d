/*
 * Stores the library's settings in the private preference file "configs" through sSp. load() must
 * run before any getter or setter, or sSp is still null. Each setting is kept under its CFG
 * constant's name. Notify ways and tones are kept as indexes, which the lookup methods clamp into
 * their tables.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SNotifySounds;

/**
 * The preference store sSp behind an app's Configs, and the library's own settings.
 */
public class SConfigsBase {
    private static final String SP_NAME = "configs";

    /**
     * Protected, so an app's Configs subclass can keep its own keys in the same file.
     */
    protected static SharedPreferences sSp;

    /**
     * Notify ways: 0 none, 1 vibrate, 2 sound, 3 both.
     */
    private static final int[] NOTIFY_WAY_NAMES = {
            R.string.slib_notify_way_none,
            R.string.slib_notify_way_vibrate,
            R.string.slib_notify_way_sound,
            R.string.slib_notify_way_both,
    };

    /**
     * Ids of SNotifySounds. The last entry is the sound that the notification itself plays.
     */
    private static final int[] TONE_IDS = {
            SNotifySounds.SOUND_ID_ADORABLE, SNotifySounds.SOUND_ID_CRASH, SNotifySounds.SOUND_ID_DRIP,
            SNotifySounds.SOUND_ID_FRESH, SNotifySounds.SOUND_ID_GRASS, SNotifySounds.SOUND_ID_ICE,
            SNotifySounds.SOUND_ID_LIVELY, SNotifySounds.SOUND_ID_LOVELY, SNotifySounds.SOUND_ID_NATURE,
            SNotifySounds.SOUND_ID_OCEAN, SNotifySounds.SOUND_ID_OH_OH, SNotifySounds.SOUND_ID_PAPAW,
            SNotifySounds.SOUND_ID_RAIN, SNotifySounds.SOUND_ID_RAINDROPS, SNotifySounds.SOUND_ID_RAT_A_TAT,
            SNotifySounds.SOUND_ID_SANDCASTLE, SNotifySounds.SOUND_ID_STREAM, SNotifySounds.SOUND_ID_WIND_BELL,
    };
    /**
     * Parallel to TONE_IDS: the same index gives a tone's sound and its name, so both tables must
     * stay in the same order.
     */
    private static final int[] TONE_NAMES = {
            R.string.slib_tone_adorable, R.string.slib_tone_crash, R.string.slib_tone_drip,
            R.string.slib_tone_fresh, R.string.slib_tone_grass, R.string.slib_tone_ice,
            R.string.slib_tone_lively, R.string.slib_tone_lovely, R.string.slib_tone_nature,
            R.string.slib_tone_ocean, R.string.slib_tone_ohoh, R.string.slib_tone_papaw,
            R.string.slib_tone_rain, R.string.slib_tone_raindrops, R.string.slib_tone_rat_a_tat,
            R.string.slib_tone_sandcastle, R.string.slib_tone_stream, R.string.slib_tone_windbell,
    };

    /**
     * The constant names are the preference keys, so renaming one loses the value stored under the
     * old name.
     */
    private enum CFG {
        NOTIFICATION_ON,
        NOTIFICATION_WINDOW_ON,
        NOTIFY_WAYS,
        TONE,
        ALREADY_SCORED,
    }

    public static void load(Context context) {
        // The application context is used, so the store never holds on to an activity.
        sSp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isNotificationOn() {
        return sSp.getBoolean(CFG.NOTIFICATION_ON.toString(), true);
    }

    public static void setNotificationOn(boolean on) {
        // apply() writes in the background, and the new value can be read back at once.
        sSp.edit().putBoolean(CFG.NOTIFICATION_ON.toString(), on).apply();
    }

    public static boolean isNotificationWindowOn() {
        return sSp.getBoolean(CFG.NOTIFICATION_WINDOW_ON.toString(), true);
    }

    public static void setNotificationWindowOn(boolean on) {
        sSp.edit().putBoolean(CFG.NOTIFICATION_WINDOW_ON.toString(), on).apply();
    }

    /**
     * The service notification follows the notification window switch.
     */
    public static boolean isForegroundNotifyEnabled() {
        return isNotificationWindowOn();
    }

    public static int getNotifyWays() {
        // Defaults to 3, which is vibrate and sound together.
        return sSp.getInt(CFG.NOTIFY_WAYS.toString(), 3);
    }

    /**
     * A way outside 0..3 is ignored.
     */
    public static void setNotifyWays(int ways) {
        if (ways < 0 || ways >= NOTIFY_WAY_NAMES.length) return;
        sSp.edit().putInt(CFG.NOTIFY_WAYS.toString(), ways).apply();
    }

    public static int getNotifyWayName(int ways) {
        // The index is clamped: -1 gives the "none" name and 9 gives the "both" name.
        return NOTIFY_WAY_NAMES[Math.max(0, Math.min(ways, NOTIFY_WAY_NAMES.length - 1))];
    }

    /**
     * Defaults to the last tone, the notification's own sound.
     */
    public static int getTone() {
        // There are 18 tones, so the default index is 17.
        return sSp.getInt(CFG.TONE.toString(), TONE_IDS.length - 1);
    }

    /**
     * A tone outside the tone table is ignored.
     */
    public static void setTone(int tone) {
        if (tone < 0 || tone >= TONE_IDS.length) return;
        sSp.edit().putInt(CFG.TONE.toString(), tone).apply();
    }

    public static int[] getToneIdArray() {
        // A copy, so callers can't change the shared table.
        return TONE_IDS.clone();
    }

    public static int getToneId(int tone) {
        // The index is clamped: -1 gives the first tone and 40 gives the last one.
        return TONE_IDS[Math.max(0, Math.min(tone, TONE_IDS.length - 1))];
    }

    public static int getToneName(int tone) {
        return TONE_NAMES[Math.max(0, Math.min(tone, TONE_NAMES.length - 1))];
    }

    public static void setAlreadyScored(boolean scored) {
        sSp.edit().putBoolean(CFG.ALREADY_SCORED.toString(), scored).apply();
    }
}
