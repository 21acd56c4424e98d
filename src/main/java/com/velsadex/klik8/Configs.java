/*
 * Keeps the app's settings in the SharedPreferences held by the base class as sSp, with each key
 * being the name of a CFG constant. It models up to three users: the owner at index 0, and two
 * child slots whose existence is tracked by availability flags. The stored current-user index
 * decides whose goal getCurUserGoal and setCurUserGoal read and write. Every setter uses apply(),
 * so a later read in the same process sees the new value while the disk write finishes in the
 * background. Goal setters silently drop values outside GOAL_MIN..GOAL_MAX.
 */
package com.velsadex.klik8;

import android.content.SharedPreferences;
import android.util.Log;

import com.velsadex.slib.info.SConfigsBase;

import java.util.List;

public class Configs extends SConfigsBase {
    private static final String TAG = "Configs";
    private static final boolean DEBUG = false;

    private static final int USER_MAX = 3;
    public static final int USER_ME = 0;
    public static final int USER_CHILD1 = 1;
    public static final int USER_CHILD2 = 2;
    /**
     * Equals 2, which is also the number of child slots, so a count from getChildNum never exceeds
     * it.
     */
    public static final int CHILD_NUM_MAX = USER_CHILD2;
    public static final int NAME_LENGTH_MAX = 16;
    public static final int NAME_MAX_LENGTH = 15;
    public static final int GOAL_STEP = 100;
    public static final int GOAL_MIN = 1000;
    public static final int GOAL_MAX = 9000;
    private static final List<String> sDrinkClocks = null;
    private static final List<Vine> sVines = null;

    public static final int CLOCK_MIN = 0;
    /**
     * Clock values count minutes since midnight, so 23:59 gives 23 * 60 + 59 = 1439.
     */
    public static final int CLOCK_MAX = 23 * 60 + 59;

    private static class Vine {
        int FruitId;
        int Img;
        int Age;
        boolean IsTypeA;
        int Power;
        int timeOutDay;
    }

    /**
     * Keys come from toString(), which is the constant's name, so renaming a constant orphans its
     * stored value, while reordering the constants changes nothing.
     */
    private enum CFG {
        CUR_USER,
        USER_ID,
        CHILD1_AVAILABLE,
        CHILD2_AVAILABLE,
        USER_NAME,
        USER_GOAL,
        CHILD_NAME_1,
        CHILD_NAME_2,
        CHILD_GOAL_1,
        CHILD_GOAL_2,
        DRINK_CLOCK_SET,
        CLOCK_SET,
        LIGHTING_COUNT,
        LAST_NOFITY_TIME,
        WEEKLY_REPORT_NOTIFY_DATE,
    }

    public static int getCurUser() {
        return sSp.getInt(CFG.CUR_USER.toString(), USER_ME);
    }

    /**
     * Any index outside 0..2 is ignored without a write. The method does not check that the chosen
     * child slot is available.
     */
    public static void setCurUser(int user) {
        if (user >= USER_ME && user < USER_MAX) {
            SharedPreferences.Editor editor = sSp.edit();
            editor.putInt(CFG.CUR_USER.toString(), user);
            editor.apply();
        }
    }

    /**
     * For the owner, this returns the first available child slot, and USER_CHILD1 when neither
     * slot exists. Any other argument, USER_CHILD1 included, gives USER_CHILD2. For example, an
     * owner with only child 2 added gets 2.
     */
    public static int getChildUserIndex(int user) {
        if (user == USER_ME) {
            if (child1Available()) {
                return USER_CHILD1;
            }else if (child2Available()) {
                return USER_CHILD2;
            }else {
                return USER_CHILD1;
            }
        }else {
            return USER_CHILD2;
        }
    }

    /**
     * Fills the lowest free slot and returns its index, or -1 when both slots are taken. If child
     * 1 was removed while child 2 remains, slot 1 is reused.
     */
    public static int addChild() {
        if (!child1Available()) {
            setChild1Available(true);
            return USER_CHILD1;
        }else if (!child2Available()) {
            setChild2Available(true);
            return USER_CHILD2;
        }else {
            return -1;
        }
    }

    /**
     * The current user is reset first, so it never points at a removed slot. Only the availability
     * flag is cleared, so the child's stored name and goal come back if addChild later reuses the
     * slot.
     */
    public static void removeChild(int child) {
        int curUser = getCurUser();
        if (curUser == child) {
            setCurUser(USER_ME);
        }

        if (child == USER_CHILD1) {
            setChild1Available(false);
        } else if (child == USER_CHILD2) {
            setChild2Available(false);
        }
    }

    /**
     * Yields 0, 1 or 2, one for each set availability flag.
     */
    public static int getChildNum() {
        int num = 0;
        if (Configs.child1Available()) {
            num += 1;
        }
        if (Configs.child2Available()) {
            num += 1;
        }
        return num;
    }

    private static boolean child1Available() {
        return sSp.getBoolean(CFG.CHILD1_AVAILABLE.toString(), false);
    }

    private static void setChild1Available(boolean available) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.CHILD1_AVAILABLE.toString(), available);
        editor.apply();
    }

    private static boolean child2Available() {
        return sSp.getBoolean(CFG.CHILD2_AVAILABLE.toString(), false);
    }

    private static void setChild2Available(boolean available) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.CHILD2_AVAILABLE.toString(), available);
        editor.apply();
    }

    public static int getUserId() {
        // -1 means no id has been stored yet.
        return sSp.getInt(CFG.USER_ID.toString(), -1);
    }

    public static void setUserId(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.USER_ID.toString(), id);
        editor.apply();
    }

    /**
     * Falls back to the defaults when nothing is stored: 1800 for the owner and 1400 for a child.
     */
    public static int getCurUserGoal() {
        int curUser = getCurUser();
        if (curUser == USER_ME) {
            return getUserGoal();
        }else {
            return getChildGoal(curUser);
        }
    }

    public static void setCurUserGoal(int goal) {
        int curUser = getCurUser();
        if (curUser == USER_ME) {
            setUserGoal(goal);
        }else {
            setChildGoal(curUser, goal);
        }
    }

    public static String getUserName() {
        return sSp.getString(CFG.USER_NAME.toString(), "");
    }

    public static void setUserName(String name) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.USER_NAME.toString(), name);
        editor.apply();
    }

    private static int getUserGoal() {
        return sSp.getInt(CFG.USER_GOAL.toString(), 1800);
    }

    private static void setUserGoal(int goal) {
        if (goal >= GOAL_MIN && goal <= GOAL_MAX) {
            SharedPreferences.Editor editor = sSp.edit();
            editor.putInt(CFG.USER_GOAL.toString(), goal);
            editor.apply();
        }
    }

    /**
     * Any index other than the two child slots yields an empty string and reads nothing.
     */
    public static String getChildName(int child) {
        String key;
        if (child == USER_CHILD1) {
            key = CFG.CHILD_NAME_1.toString();
        }else if (child == USER_CHILD2) {
            key = CFG.CHILD_NAME_2.toString();
        }else {
            return "";
        }

        return sSp.getString(key, "");
    }

    public static void setChildName(int child, String name) {
        String key;
        if (child == USER_CHILD1) {
            key = CFG.CHILD_NAME_1.toString();
        }else if (child == USER_CHILD2) {
            key = CFG.CHILD_NAME_2.toString();
        }else {
            return;
        }

        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(key, name);
        editor.apply();
    }

    /**
     * 2 * 700 = 1400 is the default child goal, and it is also returned for an index that is not a
     * child slot.
     */
    private static int getChildGoal(int child) {
        String key;
        if (child == USER_CHILD1) {
            key = CFG.CHILD_GOAL_1.toString();
        }else if (child == USER_CHILD2) {
            key = CFG.CHILD_GOAL_2.toString();
        }else {
            return 2 * 700;
        }

        return sSp.getInt(key, 2 * 700);
    }

    /**
     * The slot is resolved before the range check, so an invalid slot returns early whatever the
     * goal is. For a valid slot, 950 is dropped while 1000 and 9000 are stored.
     */
    private static void setChildGoal(int child, int goal) {
        String key;
        if (child == USER_CHILD1) {
            key = CFG.CHILD_GOAL_1.toString();
        }else if (child == USER_CHILD2) {
            key = CFG.CHILD_GOAL_2.toString();
        }else {
            return;
        }

        if (goal >= GOAL_MIN && goal <= GOAL_MAX) {
            SharedPreferences.Editor editor = sSp.edit();
            editor.putInt(key, goal);
            editor.apply();
        }
    }

    public static int getLightingCount() {
        return sSp.getInt(CFG.LIGHTING_COUNT.toString(), 0);
    }

    public static void setLightingCount(int count) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.LIGHTING_COUNT.toString(), count);
        editor.apply();
    }

    /**
     * Returns 0 until setLastNotifyTime has stored a value.
     */
    public static int getLastNotifyTime() {
        return sSp.getInt(CFG.LAST_NOFITY_TIME.toString(), 0);
    }

    public static void setLastNotifyTime(int time) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.LAST_NOFITY_TIME.toString(), time);
        editor.apply();
    }

    /**
     * Returns 0 until a date has been stored.
     */
    public static int getWeeklyReportNotifyDate() {
        return sSp.getInt(CFG.WEEKLY_REPORT_NOTIFY_DATE.toString(), 0);
    }

    public static void setWeeklyReportNotifyDate(int date) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WEEKLY_REPORT_NOTIFY_DATE.toString(), date);
        editor.apply();
    }

    /**
     * Writes to logcat only when DEBUG is true.
     */
    private static void log(String msg) {
        if (!DEBUG) return;
        Log.d(TAG, msg);
    }

    public static boolean isLightingOn() {
        return false;
    }
}
