/*
 * Keeps an SQL database, reached through the inherited mDb query builder, that holds drink
 * records, reminder clocks, vines and scores for up to three user slots. It turns that data into
 * list items, counts, notifications and widget JSON. getInstance hands out one shared object, and
 * initUser must run before the per-user methods so that mUserId holds the ids from Configs. Each
 * per-user query reads the id at mCurUser, and every database call is wrapped in
 * synchronized(this). checkForNotification is the periodic entry point: it sends a weekly notice
 * and any due reminders, stores the send time and uploads Params.
 */
package com.velsadex.klik8;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.platform.SDCBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class DataController extends SDCBase {
    private static final String TAG = "DataController";
    private static final boolean DEBUG = false;
    /**
     * Writes at error level only when DEBUG is true; with DEBUG false every log call in this class
     * does nothing, so the messages in the catch blocks are never seen.
     */
    private static void log(String s) {
        if (DEBUG) Log.e(TAG, s);
    }

    /**
     * Width, in minutes, of the look-back window that checkForNotification scans for due
     * reminders. For example, at clock 600 with no notice yet today, reminders from 570 to 600
     * qualify.
     */
    private static final int NOTIFY_CLOCK_TOLERANCE = 30;
    static final int NOTIFY_MAX = 12;
    /**
     * This bound and the next one give the inclusive evening window, 1080 to 1260 minutes (18:00
     * to 21:00), in which the weekly notice may be sent.
     */
    private static final int NOTIFY_TIME_BEFORE = 1260;
    private static final int NOTIFY_TIME_CLOCK = 1080;

    private static final String TBL_RECORDS = "records";
    private static final String TBL_NOTIFY = "notify";
    private static final String TBL_VINES = "vines";
    private static final String TBL_SCORES = "scores";

    /**
     * Size of mUserId, and the bound that every slot-index guard in this class checks against.
     */
    static final int USER_MAX = 3;
    /**
     * The two child ids are fixed negative values and the anonymous main user is 1, so none of
     * them collides with 0, which marks an empty slot in mUserId.
     */
    static final int USER_ID_CHILD2 = -2;
    static final int USER_ID_CHILD1 = -1;
    static final int USER_ID_ANONYMOUS = 1;

    /**
     * Default reminder times in minutes since midnight. restoreNotifyList writes all eight of them
     * for a user, replacing whatever that user had.
     */
    private static final int[] INIT_NOTIFY_CLOCKS = {
            7 * 60,  //07:00
            8 * 60 + 30,  //08:30
            11 * 60 + 30,  //11:30
            13 * 60 + 40,  //13:40
            15 * 60,  //15:00
            17 * 60 + 30,  //17:30
            19 * 60 + 30,  //19:30
            21 * 60,  //21:00
    };

    private static DataController sDataController = null;

    /**
     * Creates the instance on the first call only. Later calls ignore their context and return the
     * same object.
     */
    static DataController getInstance(final Context context) {
        if (sDataController == null) sDataController = new DataController(context);

        return sDataController;
    }

    /**
     * Private, so instances only come from getInstance; the constructor's only work is the
     * inherited initDb call.
     */
    private DataController(final Context context) {
        initDb(context);
    }

    /**
     * Schema for database version 2. Every table carries a user column so rows of all slots share
     * one table. is_type_a is written as the text of a Java boolean and read back with
     * Boolean.parseBoolean. The nested array lists vines and scores again with an extra "!"
     * argument, which SDCBase interprets.
     */
    private final DbInfo DB_INFO = new DbInfo("slf.qwater", 2,
            new TableEntry[] {
                new TableEntry(TBL_RECORDS, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user int(11) NOT NULL, depoch int(11) NOT NULL, clock int(8) NOT NULL"),
                new TableEntry(TBL_NOTIFY, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user int(11) NOT NULL, depoch int(11) NOT NULL, clock int(8) NOT NULL"),
                new TableEntry(TBL_VINES, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user int(11) NOT NULL, img int(11) NOT NULL, is_type_a boolean NOT NULL, fruit_id int(11) NOT NULL, age int(11) NOT NULL, power int(11) NOT NULL, create_at int(11) NOT NULL"),
                new TableEntry(TBL_SCORES, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user int(11) NOT NULL, score int(11) NOT NULL, create_at int(8) NOT NULL"),
            },
            new IndexEntry[] {
            },
            new TableEntry[][] {
                {
                    new TableEntry(TBL_VINES, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user int(11) NOT NULL, img int(11) NOT NULL, is_type_a boolean NOT NULL, fruit_id int(11) NOT NULL, age int(11) NOT NULL, power int(11) NOT NULL, create_at int(11) NOT NULL", "!"),
                    new TableEntry(TBL_SCORES, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user int(11) NOT NULL, score int(11) NOT NULL, create_at int(8) NOT NULL", "!"),
                },
            }, new IndexEntry[][] {
            });
    @Override
    protected DbInfo getDbInfo() {
        return DB_INFO;
    }

    /**
     * Index into mUserId, not a user id. The per-user methods reset an out-of-range value to 0 and
     * write that back, so a bad index is corrected for all later calls.
     */
    private int mCurUser = 0;
    /**
     * Slot 0 is the main user and the child slots are chosen by Configs; an entry left at 0 is
     * treated as empty by getNotifyClock.
     */
    private final int[] mUserId = new int[USER_MAX];

    /**
     * A negative stored id means there is no main user yet. Slot 0 then gets the anonymous id
     * through addUser, which also clears its records and seeds the default reminders. Otherwise
     * the stored id is only placed in the slot.
     */
    void initUser() {
        int id = Configs.getUserId();
        if (id < 0) {
            // addUser is used instead of setUserId so that a first run starts with the default
            // reminder list.
            addUser(0, DataController.USER_ID_ANONYMOUS);
            Configs.setUserId(DataController.USER_ID_ANONYMOUS);
        } else {
            setUserId(0, id);
        }

        final int child_num = Configs.getChildNum();
        if (child_num >= 1) {
            // Child ids are fixed, and only their slot positions come from Configs; an index
            // outside 0..2 is ignored by setUserId.
            setUserId(Configs.getChildUserIndex(0), DataController.USER_ID_CHILD1);
        }
        if (child_num >= 2) {
            setUserId(Configs.getChildUserIndex(1), DataController.USER_ID_CHILD2);
        }

        setCurUser(Configs.getCurUser());
    }

    /**
     * Silently ignores an out-of-range slot, leaving mUserId unchanged.
     */
    private void setUserId(final int user_idx, final int id) {
        if (user_idx < 0 || user_idx >= USER_MAX) return;

        mUserId[user_idx] = id;
    }

    /**
     * Puts the id in the slot, deletes every drink record stored under that id and resets its
     * reminders to the defaults, so a reused id starts fresh. Vines and scores are left untouched.
     */
    void addUser(final int user_idx, final int id) {
        if (user_idx < 0 || user_idx >= USER_MAX) return;

        mUserId[user_idx] = id;

        synchronized (this) {
            mDb.table(TBL_RECORDS).where("user", "=", "" + id).delete();
        }
        restoreNotifyList(id);
    }

    /**
     * Deletes the slot's drink records and reminders but keeps the id in mUserId and keeps its
     * vines and scores.
     */
    void removeUser(final int user_idx) {
        if (user_idx < 0 || user_idx >= USER_MAX) return;

        final int id = mUserId[user_idx];
        synchronized (this) {
            mDb.table(TBL_RECORDS).where("user", "=", "" + id).delete();
            mDb.table(TBL_NOTIFY).where("user", "=", "" + id).delete();
        }
    }

    /**
     * An out-of-range value is ignored and the previous current user stays.
     */
    void setCurUser(final int cur_user) {
        if (cur_user >= 0 && cur_user < USER_MAX)
            mCurUser = cur_user;
    }

    /**
     * Builds one ReportItem per record of the current user today, in clock order. X in the title
     * becomes the 1-based row position and Y becomes the clock text; for example, the third row at
     * clock 630 gets X = 3. A row whose clock fails to parse is skipped, but i still advances, so
     * the numbering then has a gap.
     */
    List<SListViewItem> getTodayReport(final Context context) {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        final int depoch = SDateTime.getDepoch(0);

        List<HashMap<String, String>> rows;
        synchronized (this) {
            rows = mDb.table(TBL_RECORDS).where("user", "=", "" + user).where("depoch", "=", "" + depoch)
                    .orderBy("clock", "asc").get();
        }

        List<SListViewItem> items = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, String> row = rows.get(i);
            try {
                final int clock = Integer.parseInt(mapGet(row, "clock"));
                final String title = context.getString(R.string.today_report_item)
                        .replace("X", "" + (i+1))
                        .replace("Y", SDateTime.getClockString(context, clock));

                items.add(new ReportItem(false, title));
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
        }

        return items;
    }
    /**
     * Stamps the row with today's day number and the current minute. There is no duplicate check,
     * so two calls in the same minute store two rows, and both are counted.
     */
    void addRecord() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        final int depoch = SDateTime.getDepoch(0);
        final int clock = SDateTime.getClock(SDateTime.getEpochTime());

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user", "" + user);
        map.put("depoch", "" + depoch);
        map.put("clock", "" + clock);

        synchronized (this) {
            mDb.table(TBL_RECORDS).insert(map);
        }
    }
    /**
     * clock is NOT NULL, so counting it counts every row the current user stored today.
     */
    int getTodayCount() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        final int depoch = SDateTime.getDepoch(0);

        int count;
        synchronized (this) {
            count = mDb.table(TBL_RECORDS).where("user", "=", "" + user).where("depoch", "=", "" + depoch)
                    .count("clock");
        }

        return count;
    }
    /**
     * Today's day number minus the latest day with a record, so 0 means a record exists today. For
     * example, a latest day of 19000 on day 19002 gives 2.
     */
    int getDaysNotDrink() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        final int today = SDateTime.getDepoch(0);

        int lastDay = -1;
        synchronized (this) {
            lastDay = mDb.table(TBL_RECORDS).where("user", "=", "" + user).max("depoch");
        }

        return today - lastDay;
    }
    /**
     * Sorting by day and then by clock, both descending, makes the first row the latest record.
     * Its clock is returned only when that record is from today; otherwise, or when a value fails
     * to parse, the result is -1.
     */
    int getLastDrinkClock() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        HashMap<String, String> last;
        List<SDbQuery.OrderClause> orderBy = new ArrayList<>();
        orderBy.add(new SDbQuery.OrderClause("depoch", "desc"));
        orderBy.add(new SDbQuery.OrderClause("clock", "desc"));

        synchronized (this) {
            last = mDb.table(TBL_RECORDS).where("user", "=", "" + user).orderBy(orderBy).first();
        }

        final int today = SDateTime.getDepoch(0);
        int clock;
        try {
            clock = Integer.parseInt(mapGet(last, "clock"));
            final int depoch = Integer.parseInt(mapGet(last, "depoch"));
            if (today != depoch) return -1;
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return -1;
        }

        return clock;
    }
    /**
     * Number of distinct days on which the current user has any record.
     */
    int getTotalDays() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        int count;
        synchronized (this) {
            count = mDb.table(TBL_RECORDS).where("user", "=", "" + user).distinct().count("depoch");
        }

        return count;
    }
    /**
     * Number of records the current user has ever stored.
     */
    int getAllTimeTotal() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        int count;
        synchronized (this) {
            count = mDb.table(TBL_RECORDS).where("user", "=", "" + user).count("id");
        }

        return count;
    }
    /**
     * Counts distinct days in the seven days before today, with today excluded; today = 100 covers
     * days 93 to 99.
     */
    int getWeekTotalDays(final int today) {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        int count;
        synchronized (this) {
            count = mDb.table(TBL_RECORDS).where("user", "=", "" + user)
                    .where("depoch", ">=", "" + (today-7)).where("depoch", "<", "" + today)
                    .distinct().count("depoch");
        }

        return count;
    }
    /**
     * Same seven-day window as getWeekTotalDays, but it counts records instead of days.
     */
    int getWeekTotal(final int today) {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        int count;
        synchronized (this) {
            count = mDb.table(TBL_RECORDS).where("user", "=", "" + user)
                    .where("depoch", ">=", "" + (today-7)).where("depoch", "<", "" + today)
                    .count("id");
        }

        return count;
    }
    /**
     * Returns the current user's reminder clocks in ascending order; rows whose clock fails to
     * parse are left out.
     */
    List<Integer> getNotifyList() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        List<Integer> notify_list = new ArrayList<Integer>();
        List<HashMap<String, String>> rows;
        synchronized (this) {
            rows = mDb.table(TBL_NOTIFY).where("user", "=", "" + user).orderBy("clock", "asc").get();
        }
        for (HashMap<String, String> row : rows) {
            try {
                int clock = Integer.parseInt(mapGet(row, "clock"));
                notify_list.add(clock);
            } catch (Exception e) {
                log("wrong notify clock value");
            }
        }
        return notify_list;
    }
    /**
     * Counts distinct reminder clocks. addNotify keeps a user's clocks unique, so this normally
     * matches the length of getNotifyList.
     */
    int getNotifyListSize() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        int n;
        synchronized (this) {
            n = mDb.table(TBL_NOTIFY).where("user", "=", "" + user).orderBy("clock", "asc")
                    .distinct().count("clock");
        }
        return n;
    }
    List<Integer> restoreNotifyList() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        return restoreNotifyList(user);
    }
    /**
     * The old rows are deleted before the batch insert so that the user ends up with exactly the
     * eight defaults, each stamped with today's day number. Returns the clocks it stored.
     */
    private List<Integer> restoreNotifyList(final int user) {
        List<Integer> clocks = new ArrayList<Integer>();
        for (int clock : INIT_NOTIFY_CLOCKS) {
            clocks.add(clock);
        }

        synchronized (this) {
            mDb.table(TBL_NOTIFY).where("user", "=", "" + user).delete();
        }

        List<HashMap<String, String>> records = new ArrayList<>();
        for (final int clock : clocks) {
            HashMap<String, String> map = new HashMap<>();
            map.put("user", "" + user);
            map.put("depoch", "" + SDateTime.getDepoch(0));
            map.put("clock", "" + clock);

            records.add(map);
        }
        synchronized (this) {
            mDb.table(TBL_NOTIFY).insert(records);
        }

        return clocks;
    }
    /**
     * Looks for an existing reminder at the clock and, if that minute is taken, moves forward one
     * minute and looks again, so each user's clocks stay unique. For example, with 480 taken and
     * 481 free, the reminder is stored at 481.
     */
    void addNotify(int clock) {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        String exist;
        do {
            synchronized (this) {
                exist = mDb.table(TBL_NOTIFY).where("user", "=", "" + user)
                        .where("clock", "=", "" + clock).value("clock");
            }

            if (exist == null) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("user", "" + user);
                map.put("depoch", "" + SDateTime.getDepoch(0));
                map.put("clock", "" + clock);

                synchronized (this) {
                    mDb.table(TBL_NOTIFY).insert(map);
                }
                break;
            }

            // clock taken: try the next minute, wrapping at midnight (1440 minutes per day)
            if (++clock >= 1440) clock = 0;
        } while (true);
    }
    /**
     * Moves the reminder at old_clock to clock. Any row already at the target is deleted first so
     * that the update cannot leave two reminders on one minute. The early return for equal clocks
     * keeps that delete from removing the very row being moved.
     */
    void updateNotify(final int clock, final int old_clock) {
        if (clock == old_clock) return;

        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        synchronized (this) {
            mDb.table(TBL_NOTIFY).where("user", "=", "" + user).where("clock", "=", "" + clock).delete();
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("clock", "" + clock);
        synchronized (this) {
            mDb.table(TBL_NOTIFY).where("user", "=", "" + user).where("clock", "=", "" + old_clock).update(map);
        }
    }
    /**
     * Deletes every row of the current user at that minute.
     */
    void removeNotify(final int clock) {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        synchronized (this) {
            mDb.table(TBL_NOTIFY).where("user", "=", "" + user).where("clock", "=", "" + clock).delete();
        }
    }
    /**
     * Counts distinct reminder clocks later than the given minute. With only the defaults and 1200
     * passed, just 1260 remains, giving 1.
     */
    int getRemainCount(final int tonight_clock) {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        int n;
        synchronized (this) {
            n = mDb.table(TBL_NOTIFY).where("user", "=", "" + user).where("clock", ">", "" + tonight_clock).distinct().count("clock");
        }

        return n;
    }
    /**
     * Scans every user's reminders within the inclusive minute range and, for each slot with a
     * non-zero id, keeps the earliest matching clock. Rows come back in ascending order and a slot
     * is filled only once. A slot with no match stays -1; for example, range 570 to 600 with slot
     * 0 holding 600 gives {600, -1, -1}.
     */
    private int[] getNotifyClock(final int start_clock, final int end_clock) {
        log("getNotifyClock clock " + start_clock + "," + end_clock);

        List<HashMap<String, String>> rows;
        synchronized (this) {
            rows = mDb.table(TBL_NOTIFY).where("clock", ">=", "" + start_clock).where("clock", "<=", "" + end_clock)
                    .orderBy("clock", "asc").get();
        }

        int[] arrNotifyClock = new int[USER_MAX];
        for (int i = 0; i < USER_MAX; i++) {
            arrNotifyClock[i] = -1;
        }

        if (rows != null) {
            for (HashMap<String, String> row : rows) {
                String szUser = mapGet(row, "user");
                log("szUser " + szUser);
                for (int i = 0; i < USER_MAX; i++) {
                    log("szUser check " + szUser + " vs " + i + "/" + mUserId[i]);
                    // The user column is compared as text against the slot's id, so a slot whose
                    // id is 0 is never matched.
                    if (arrNotifyClock[i] < 0 && mUserId[i] != 0 && szUser.equals("" + mUserId[i])) {
                        try {
                            arrNotifyClock[i] = Integer.parseInt(mapGet(row, "clock"));
                            log("arrNotifyClock[i] " + arrNotifyClock[i]);
                        } catch (Exception e) {
                            log(e.getMessage());
                        }
                    }
                }
            }
        }

        return arrNotifyClock;
    }

    /**
     * The list starts with the item built from 3 and ends with the one built from 1. Vines are
     * read oldest first, but each is inserted at index 1, so the newest vine sits right after the
     * head. Each vine is built from the previous vine's anchor, starting at the root anchor; a row
     * that fails to parse is skipped and the anchor is not advanced.
     */
    List<SListViewItem> getVineList(final Context context, final VineItem.FruitOnClickListener onClickListener) {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        List<HashMap<String, String>> rows;
        synchronized (this) {
            rows = mDb.table(TBL_VINES).where("user", "=", "" + user) .orderBy("create_at", "asc").get();
        }

        List<SListViewItem> items = new ArrayList<>();
        items.add(new VineItem(3));

        float anchor = Vine.getRootAnchor(context);
        for (int i = 0; i < rows.size(); i++) {
            final HashMap<String, String> row = rows.get(i);
            try {
                Vine vine = new Vine(anchor);
                vine.id = Integer.parseInt(mapGet(row, "id"));
                vine.img = Integer.parseInt(mapGet(row, "img"));
                vine.isTypeA = Boolean.parseBoolean(mapGet(row, "is_type_a"));
                vine.fruitId = Integer.parseInt(mapGet(row, "fruit_id"));
                vine.age = Integer.parseInt(mapGet(row, "age"));
                vine.power = Integer.parseInt(mapGet(row, "power"));
                vine.createAt = Integer.parseInt(mapGet(row, "create_at"));

                VineItem vineItem = new VineItem(i, vine);
                vineItem.setCould(context);
                vineItem.setFruitOnClickListener(onClickListener);
                items.add(1, vineItem);

                anchor = vineItem.vine.getAnchor();
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
        }

        items.add(new VineItem(1));

        return items;
    }
    /**
     * Inserts the vine under the current user and writes the returned id text back into vine.id.
     * If that text is not a number, vine.id keeps its old value. create_at is taken from the vine,
     * not from the clock.
     */
    void addVine(final Vine vine) {
        if (vine == null) return;

        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        HashMap<String, String> map = new HashMap<>();
        map.put("user", "" + user);
        map.put("img", "" + vine.img);
        map.put("is_type_a", "" + vine.isTypeA);
        map.put("fruit_id", "" + vine.fruitId);
        map.put("age", "" + vine.age);
        map.put("power", "" + vine.power);
        map.put("create_at", "" + vine.createAt);

        String with_id;
        synchronized (this) {
            with_id = mDb.table(TBL_VINES).insert(map);
        }
        try {
            vine.id = Integer.parseInt(with_id);
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
    }
    /**
     * Only the growth fields change, while user and create_at stay as stored. Matching on user as
     * well as id means an id stored under another user updates nothing.
     */
    void editVine(final Vine vine) {
        if (vine == null) return;

        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        HashMap<String, String> map = new HashMap<>();
        map.put("img", "" + vine.img);
        map.put("is_type_a", "" + vine.isTypeA);
        map.put("fruit_id", "" + vine.fruitId);
        map.put("age", "" + vine.age);
        map.put("power", "" + vine.power);

        synchronized (this) {
            mDb.table(TBL_VINES).where("user", "=", "" + user).where("id", "=", "" + vine.id).update(map);
        }
    }

    /**
     * Sum of every score the current user has stored.
     */
    int getTotalScore() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        int score;
        synchronized (this) {
            score = mDb.table(TBL_SCORES).where("user", "=", "" + user).sum("score");
        }

        return score;
    }
    /**
     * The window is the seven days before today with today excluded. For example, today_epoch
     * 20000 gives create_at from 19993 * 86400 up to, but not including, 20000 * 86400.
     */
    int getWeekTotalScore(final int today_epoch) {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        // day numbers to epoch seconds (86400 seconds per day)
        final int from_epoch = (today_epoch - 7) * 86400;
        final int to_epoch = today_epoch * 86400;

        int week_score;
        synchronized (this) {
            week_score = mDb.table(TBL_SCORES).where("user", "=", "" + user).where("create_at", ">=", "" + from_epoch)
                    .where("create_at", "<", "" + to_epoch)
                    .sum("score");
        }

        return week_score;
    }
    /**
     * Highest single score of the current user.
     */
    int getTopScore() {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        int score;
        synchronized (this) {
            score = mDb.table(TBL_SCORES).where("user", "=", "" + user).max("score");
        }

        return score;
    }
    /**
     * create_at is in epoch seconds, the same unit that getWeekTotalScore builds its range in.
     */
    void addScore(final int score) {
        if (mCurUser < 0 || mCurUser >= USER_MAX) mCurUser = 0;
        final int user = mUserId[mCurUser];

        final int epoch = SDateTime.getEpochTime();

        HashMap<String, String> map = new HashMap<>();
        map.put("user", "" + user);
        map.put("score", "" + score);
        map.put("create_at", "" + epoch);

        synchronized (this) {
            mDb.table(TBL_SCORES).insert(map);
        }
    }
    /**
     * Returns an empty string for a null context; otherwise the X in the template becomes today's
     * record count for the current user.
     */
    String getServiceCont(final Context context) {
        if (context == null) return "";

        int today_count = getTodayCount();

        return context.getString(R.string.notify_service_content)
                .replace("X", "" + today_count);
    }
    /**
     * Static form of the same text for the static notification builders; it fetches the shared
     * instance itself.
     */
    private static String getServiceNotifyContent(final Context context) {
        if (context == null) return "";

        final DataController dc = DataController.getInstance(context);
        int today_count = dc.getTodayCount();

        return context.getString(R.string.notify_service_content)
                .replace("X", "" + today_count);
    }
    /**
     * Builds the foreground notification with the custom layout, the app name as title and
     * MainActivity as its target. Returns null for a null context.
     */
    Notification getServiceNotification(final Context context) {
        if (context == null) return null;

        SNotification notification = new SNotification(context,
                R.drawable.ic_notification,
                R.drawable.ic_notification_large);
        final String title = context.getString(R.string.app_name);
        final String cont = getServiceNotifyContent(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_foreground);
        setupNotifyRemoteViews(context, views, cont);

        return notification.get(title, "", MainActivity.class, views);
    }
    /**
     * Does nothing unless the foreground notification is enabled in Configs. It rebuilds the same
     * layout and sends it, passing the content text as well.
     */
    static void updateServiceNotification(final Context context) {
        if (!Configs.isForegroundNotifyEnabled()) return;
        if (context == null) return;

        SNotification notification = new SNotification(context,
                R.drawable.ic_notification,
                R.drawable.ic_notification_large);
        final String cont = getServiceNotifyContent(context);
        final String title = context.getString(R.string.app_name);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_foreground);
        setupNotifyRemoteViews(context, views, cont);
        notification.send(title, cont,
                views, MainActivity.class);
    }
    /**
     * The close button fires a broadcast carrying the package name. FLAG_IMMUTABLE exists only
     * from Marshmallow on, so older systems get FLAG_UPDATE_CURRENT. Request code 0 makes every
     * call target the same PendingIntent.
     */
    private static void setupNotifyRemoteViews(final Context context,
                                               RemoteViews views, final String cont) {
        views.setTextViewText(R.id.ntf_tv_content, cont);

        Intent closeIntent = new Intent("ACTION_STOP_FOREGROUND_SERVCIE");
        closeIntent.putExtra("EXTRA_FOREGROUND_PKG_NAME", context.getPackageName());
        views.setOnClickPendingIntent(R.id.ntf_iv_close,
                PendingIntent.getBroadcast(context, 0, closeIntent,
                        SBuild.isMarshmallow() ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
    }

    interface WidgetJsonCallback {
        void onDone(String widgetJson);
    }

    /**
     * Today's count and the number of reminders, as the widgets show them.
     */
    static class WidgetData {
        int total;
        int size;
    }

    /**
     * Runs on the calling thread and calls the callback before returning, for example with
     * {"total":3,"size":8}. If put throws, whatever was already added is still delivered.
     */
    void queryWidgetJson(final WidgetJsonCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("total", getTodayCount());
            json.put("size", getNotifyListSize());
        } catch (JSONException e) {
            log("Exception:" + e.getMessage());
        }
        callback.onDone(json.toString());
    }

    /**
     * Returns null for JSON that does not hold both numbers.
     */
    static WidgetData getWidgetData(final String widgetJson) {
        try {
            JSONObject json = new JSONObject(widgetJson);
            WidgetData data = new WidgetData();
            data.total = json.getInt("total");
            data.size = json.getInt("size");
            return data;
        } catch (JSONException e) {
            log("Exception:" + e.getMessage());
            return null;
        }
    }

    /**
     * Setting the component makes the broadcast explicit, so only StandardWidgetProvider receives
     * this custom update action.
     */
    static void updateWidgets(final Context context) {
        Intent update = new Intent("com.velsadex.klik8.action.APPWIDGET_UPDATE");
        ComponentName ourWidget = new ComponentName(context, StandardWidgetProvider.class);
        update.setComponent(ourWidget);
        context.sendBroadcast(update);
    }
    static void checkForNotification(final Context context) {
        // Settings are loaded before any of them is read, so the check works even when this is the
        // first code to run.
        Configs.load(context);

        log("checkForNotification");
        if (!Configs.isNotificationOn()) return;

        log("checkForNotification 1");
        DataController manager = DataController.getInstance(context);
        // Fills mUserId on every run, because getNotifyClock matches rows against those slot ids.
        manager.initUser();
        int epoch = SDateTime.getEpochTime();
        // Stored as epoch seconds; it is turned into a day and a minute further down.
        int last_epoch_to_notify = Configs.getLastNotifyTime();
        boolean updateServ = false;
        log("checkForNotification 2 last " + last_epoch_to_notify);

        final int today = SDateTime.getDepoch(0);
        log("checkForNotification 2.1 today " + today);
        int week = Configs.getWeeklyReportNotifyDate();
        log("checkForNotification 2.2 week " + week);

        boolean show_notification = true;
        boolean enable_sound = false;
        boolean enable_vibrator = false;
        int ways = Configs.getNotifyWays();
        // 0: none, 1: vibrate, 2: sound, anything else: both
        switch (ways) {
            case 0:
                break;
            case 1:
                enable_vibrator = true;
                break;
            case 2:
                enable_sound = true;
                break;
            default:
                enable_sound = true;
                enable_vibrator = true;
                break;
        }
        // a tone below the last entry is played directly instead of the notification sound
        int tone_index = -1;
        if (enable_sound) {
            tone_index = Configs.getTone();
            // For example, with five tones, index 2 is played directly and the notification stays
            // silent, while index 4 is reset to -1 and the notification's own sound is used.
            if (tone_index < Configs.getToneIdArray().length - 1) {
                enable_sound = false;
            } else {
                tone_index = -1;
            }
        }

        final int clock = SDateTime.getClock(epoch);
        log("==================== epoch : " + epoch);
        log("==================== clock : " + clock);
        // The weekly notice needs a day after the last weekly notice, a minute from 1080 to 1260
        // and weekday number 0. Storing today's day number afterwards blocks repeats in later
        // checks that same evening.
        if (today > week &&
                clock >= NOTIFY_TIME_CLOCK && clock <= NOTIFY_TIME_BEFORE &&
                SDateTime.getDepochWeekday(today) == 0) {
            if (tone_index >= 0) {
                SNotifySounds.getInstance().stop();
                SNotifySounds.getInstance().play(Configs.getToneId(tone_index));
            }
            SNotification notification = new SNotification(context,
                    R.drawable.ic_notification,
                    R.drawable.ic_notification_large,
                    enable_sound, enable_vibrator);
            final String title = context.getString(R.string.app_name);
            final String cont = context.getString(R.string.notify_content_wk);
            notification.send(title, cont, MainActivity.class);
            updateServ = true;
            Configs.setWeeklyReportNotifyDate(today);
        }

        // The last notified minute counts only if that notice was sent today, so after midnight
        // the full window opens again.
        int last_day_to_notify = 0;
        if (last_epoch_to_notify > 0) {
            last_day_to_notify = SDateTime.getDepoch(last_epoch_to_notify);
        }
        int last_clock_to_notify = 0;
        if (last_day_to_notify == today) {
            last_clock_to_notify = SDateTime.getClock(last_epoch_to_notify);
        }
        log("checkForNotification 3 " + clock + " vs " + last_clock_to_notify);

        // The window runs back 30 minutes but never reaches the last notified minute, so a
        // reminder is not sent twice. For example, clock 600 with the last notice at 585 scans 586
        // to 600; at clock 20 with no notice today, start becomes 1.
        if (clock > last_clock_to_notify) {
            int start = clock - NOTIFY_CLOCK_TOLERANCE;
            if (start <= last_clock_to_notify) start = last_clock_to_notify + 1;
            log("checkForNotification 4 " + start + "~" + clock);
            int[] arrNotifyClock = manager.getNotifyClock(start, clock);

            log("getNotifyWays sound " + enable_sound + " vib " + enable_vibrator);

            // The send time is stored only when some reminder went out, so a quiet check does not
            // move the window forward.
            show_notification = false;
            // Sends one notification per slot with a due reminder, and the directly played tone
            // restarts for each one.
            for (int i = 0; i < USER_MAX; i++) {
                log("arrNotifyClock[user] " + i);
                if (arrNotifyClock[i] < 0) continue;
                log("arrNotifyClock[user] " + i + ": " + arrNotifyClock[i]);

                if (tone_index >= 0) {
                    SNotifySounds.getInstance().stop();
                    SNotifySounds.getInstance().play(Configs.getToneId(tone_index));
                }
                SNotification notification = new SNotification(context,
                        R.drawable.ic_notification,
                        R.drawable.ic_notification_large,
                        enable_sound, enable_vibrator);
                final String title = context.getString(R.string.app_name);
                String cont = SDateTime.getClockString(context, arrNotifyClock[i]) + context.getString(R.string.notify_content);
                log("cont " + cont);
                notification.send(title, cont, MainActivity.class);

                show_notification = true;
                updateServ = true;
            }
            if (show_notification) {
                log("setLastNotifyTime epoch " + epoch);
                Configs.setLastNotifyTime(epoch);
            }
        }

        // Params.upload runs only after a weekly notice or at least one reminder was sent in this
        // check.
        if (updateServ) {
            Params.upload(context);
        }
    }

    /**
     * Opens the platform share flow with the title and text from string resources.
     */
    static void share(final Context context) {
        SShare share = new SShare(context);
        share.share(context.getString(R.string.share_title), context.getString(R.string.share_content));
    }
}
