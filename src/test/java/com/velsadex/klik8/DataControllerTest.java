/*
 * Exercises DataController for a new user created at 09:00 on the fixed test day. It covers
 * reminder clocks in minutes after midnight, drink records counted by local day, last-week totals,
 * and vines and scores stored and read back. Records take the current time, so each step moves the
 * clock forward with setClock before adding one.
 */
package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class DataControllerTest extends AppTestBase {
    private DataController dc;

    @Before
    public void newUser() {
        dc = userAt(9, 0);
    }

    @Test
    public void newUserGetsTheEightDefaultReminders() {
        // Clocks are minutes after midnight: 420 is 07:00 and 1260 is 21:00.
        assertEquals(Arrays.asList(420, 510, 690, 820, 900, 1050, 1170, 1260), dc.getNotifyList());
        assertEquals(8, dc.getNotifyListSize());
        // At 1000, which is 16:40, three reminders are still to come: 1050, 1170 and 1260.
        assertEquals(3, dc.getRemainCount(1000));
    }

    @Test
    public void recordsCountForTodayAndByDay() {
        setClock(2026, 12, 10, 8, 0);
        dc.addRecord();
        setClock(2026, 12, 10, 12, 5);
        dc.addRecord();
        assertEquals(2, dc.getTodayCount());
        // 12:05 is 725 minutes, the clock of the later of the two records today.
        assertEquals(12 * 60 + 5, dc.getLastDrinkClock());
        List<SListViewItem> today = dc.getTodayReport(app);
        assertEquals(2, today.size());

        setClock(2026, 12, 12, 9, 30);
        dc.addRecord();
        assertEquals(1, dc.getTodayCount());
        assertEquals(3, dc.getAllTimeTotal());
        // Three records fall on only two distinct days, day 10 and day 12.
        assertEquals(2, dc.getTotalDays());
        assertEquals(0, dc.getDaysNotDrink());

        setClock(2026, 12, 15, 7, 0);
        assertEquals(0, dc.getTodayCount());
        // From day 12 to day 15 is three days without a drink, and -1 for the last drink clock
        // means none today.
        assertEquals(3, dc.getDaysNotDrink());
        assertEquals(-1, dc.getLastDrinkClock());
    }

    @Test
    public void lastWeekCountsTheSevenDaysBeforeTheGivenDay() {
        // Day 3 appears twice, so one day holds two records but counts once among the days.
        int[] days = {2, 3, 3, 9, 10};
        for (int day : days) {
            setClock(2026, 12, day, 10, 0);
            dc.addRecord();
        }
        int today = SDateTime.getDepoch(0);
        // day 2 lies eight days back, out of the week; day 10 is the given day itself
        assertEquals(2, dc.getWeekTotalDays(today));
        // That leaves records on day 3, day 3 and day 9: 3 drinks on 2 days.
        assertEquals(3, dc.getWeekTotal(today));
    }

    @Test
    public void addingAReminderAtATakenClockMovesToTheNextFreeMinute() {
        // 420 is already a default, so the first add lands on 421 and the second on 422.
        dc.addNotify(420);
        dc.addNotify(420);
        // 1439 is 23:59, the last minute of the day, so the second 1439 wraps around to 0.
        dc.addNotify(1439);
        dc.addNotify(1439);
        List<Integer> clocks = dc.getNotifyList();
        assertTrue(clocks.containsAll(Arrays.asList(0, 420, 421, 422, 1439)));
        // Eight defaults plus the four added clocks make 12.
        assertEquals(12, clocks.size());
    }

    @Test
    public void movingAndRemovingReminders() {
        // The reminder at 420 moves to 600, and the list stays sorted.
        dc.updateNotify(600, 420);
        assertEquals(Arrays.asList(510, 600, 690, 820, 900, 1050, 1170, 1260), dc.getNotifyList());
        // moved onto a taken clock, the two become one
        dc.updateNotify(510, 600);
        assertEquals(Arrays.asList(510, 690, 820, 900, 1050, 1170, 1260), dc.getNotifyList());
        dc.removeNotify(510);
        assertFalse(dc.getNotifyList().contains(510));
        assertEquals(6, dc.getNotifyListSize());
        // The eight defaults come back whatever was moved or removed before.
        assertEquals(Arrays.asList(420, 510, 690, 820, 900, 1050, 1170, 1260), dc.restoreNotifyList());
        assertEquals(8, dc.getNotifyListSize());
    }

    @Test
    public void vinesAndScoresAreSavedAndReadBack() {
        Vine vine = new Vine(1, true, 100f, 2, 3);
        dc.addVine(vine);
        // The database gives the id on addVine, and editVine then writes the changed fields back
        // under that id.
        assertTrue(vine.id > 0);
        vine.fruitId = 4;
        vine.power = 2;
        dc.editVine(vine);

        List<SListViewItem> items = dc.getVineList(app, null);
        assertEquals(3, items.size());
        // The only vine sits between the list's two other items, at index 1.
        Vine read = ((VineItem) items.get(1)).vine;
        assertEquals(vine.id, read.id);
        assertEquals(1, read.img);
        assertTrue(read.isTypeA);
        assertEquals(4, read.fruitId);
        assertEquals(2, read.power);

        // 5 on the first day and 2 on the next give a total of 7, and the top single score is 5.
        dc.addScore(5);
        setClock(2026, 12, 2, 9, 0);
        dc.addScore(2);
        assertEquals(7, dc.getTotalScore());
        assertEquals(5, dc.getTopScore());
        // last week's scores leave out the given day
        assertEquals(5, dc.getWeekTotalScore(SDateTime.getDepoch(0)));
    }
}
