/*
 * Robolectric tests for the plan screen, built on a user made with userAt(7, 5) and an activity
 * idled after setup. The timeline is an SListView of 144 ten-minute rows, so row position p stands
 * for p * 10 minutes after midnight and the sum wraps at 144. Drags are simulated by a long click
 * on the cup counter or on a reminder row, then touch events built by event() and sent through
 * drop(). Each test then reads the reminder list from DataController and the cup counter text.
 */
package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velsadex.slib.widget.listview.SListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The plan's timeline lies in the drop area on the right; the cup counter stays left of it.
 */
public class PlanActivityTest extends AppTestBase {
    /**
     * An x inside the drop area on the right; drops at x = 20 fall on the cup side instead and
     * remove the reminder.
     */
    private static final float DROP_X = 250;
    private DataController dc;
    private PlanActivity plan;
    private SListView scale;
    /**
     * The pixel height of one timeline row; y = row * barHeight + 1 lands one pixel inside that
     * row, below its top edge.
     */
    private float barHeight;

    @Before
    public void openPlan() {
        dc = userAt(7, 5);
        // setup() runs the activity through its full create-start-resume cycle before the fields
        // below read its views.
        plan = Robolectric.buildActivity(PlanActivity.class).setup().get();
        idle(1000);
        scale = plan.findViewById(R.id.slv_plan_scale);
        barHeight = plan.getResources().getDimension(R.dimen.item_scale_bar_height);
    }

    @Test
    public void showsTheEightRemindersOnTheTimeline() {
        assertEquals("8", ((TextView) plan.findViewById(R.id.tv_cup_num)).getText().toString());
        int water = 0;
        // Counts the rows whose ScaleItem.Water flag is set across all 144 rows, which is the
        // whole day, not only the rows shown.
        for (int i = 0; i < 144; i++) {
            if (((ScaleItem) scale.getAdapter().getItem(i)).Water) water++;
        }
        assertEquals(8, water);
        // opened at the row of the current time
        assertEquals(42, scale.getPosition());
    }

    @Test
    public void cupDraggedOntoARowAddsAReminderThere() {
        View cup = plan.findViewById(R.id.tv_cup_num);
        float x = cup.getX() + 10;
        float y = cup.getY() + 10;
        // The down event must come before the long click so the drag starts from a point on the
        // counter.
        cup.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        cup.performLongClick();
        int row = 5;
        // With the timeline at position 42, row 5 is 47 * 10 = 470 minutes, 07:50; the % 144 keeps
        // the sum inside one day.
        int clock = (scale.getPosition() + row) % 144 * 10;
        drop(cup, DROP_X, row * barHeight + 1);

        assertTrue(dc.getNotifyList().contains(clock));
        // Eight reminders plus the dropped one.
        assertEquals(9, dc.getNotifyListSize());
        assertEquals("9", ((TextView) plan.findViewById(R.id.tv_cup_num)).getText().toString());
    }

    @Test
    public void releaseDuringTheDropAddsNoSecondReminder() {
        View cup = plan.findViewById(R.id.tv_cup_num);
        cup.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, cup.getX() + 10, cup.getY() + 10));
        cup.performLongClick();
        // A second ACTION_UP follows the first one; the count must stay at 9, so the drop is
        // handled once.
        cup.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, DROP_X, 5 * barHeight + 1));
        cup.dispatchTouchEvent(event(MotionEvent.ACTION_UP, DROP_X, 5 * barHeight + 1));
        cup.dispatchTouchEvent(event(MotionEvent.ACTION_UP, DROP_X, 5 * barHeight + 1));
        idle(1000);
        assertEquals(9, dc.getNotifyListSize());
    }

    @Test
    public void nextDragShowsTheBallAtFullSize() {
        // Row 9 is 08:30; dropping it at x = 20 ends the first drag before the second one starts.
        rowView(9).performLongClick();
        drop(scale, 20, 200);
        rowView(0).performLongClick();
        ViewGroup root = plan.findViewById(R.id.activity_plan);
        // The ball is read as the last child of the root layout, so this test needs it added after
        // every other child.
        View ball = root.getChildAt(root.getChildCount() - 1);
        assertEquals(1f, ball.getScaleX(), 0f);
        assertEquals(1f, ball.getScaleY(), 0f);
    }

    @Test
    public void reminderDraggedToAnotherRowMoves() {
        // the first row shown is 07:00, a reminder
        rowView(0).performLongClick();
        // Position 42 plus 5 gives 470, 07:50, which is where the 07:00 reminder should land.
        int clock = (scale.getPosition() + 5) % 144 * 10;
        drop(scale, DROP_X, 5 * barHeight + 1);

        List<Integer> clocks = dc.getNotifyList();
        assertFalse(clocks.contains(420));
        assertTrue(clocks.contains(clock));
        // A move keeps the count at 8: one clock is taken out and one added.
        assertEquals(8, clocks.size());
    }

    @Test
    public void reminderDraggedOutIsRemoved() {
        // 08:30 is the tenth row shown
        rowView(9).performLongClick();
        // x = 20 is left of DROP_X, outside the drop area, so the reminder is dropped off the
        // timeline.
        drop(scale, 20, 200);

        assertFalse(dc.getNotifyList().contains(510));
        // The counter text follows the list: 8 minus the one removed.
        assertEquals("7", ((TextView) plan.findViewById(R.id.tv_cup_num)).getText().toString());
    }

    @Test
    public void dragAtTheEdgeScrollsTheTimeline() {
        rowView(0).performLongClick();
        int first = scale.getPosition();
        // A move 5 pixels above the bottom of the list, held while idling, must scroll the
        // timeline to a later first row.
        scale.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, DROP_X, scale.getHeight() - 5));
        idle(1000);
        assertTrue(scale.getPosition() > first);
    }

    @Test
    public void muteStoresTheWayAndPreviewsTheTone() throws Exception {
        tones().clearPlayed();
        // Two clicks toggle the way between 0 and 3; only the switch back to 3 plays the windbell
        // preview.
        plan.findViewById(R.id.sib_plan_mute).performClick();
        assertEquals(0, Configs.getNotifyWays());
        assertFalse(tones().wasResourcePlayed(R.raw.windbell));
        plan.findViewById(R.id.sib_plan_mute).performClick();
        assertEquals(3, Configs.getNotifyWays());
        assertTrue(tones().wasResourcePlayed(R.raw.windbell));
    }

    @Test
    public void buttonsOpenReportsAndSettingsAndGoBack() {
        plan.findViewById(R.id.sib_plan_report).performClick();
        assertEquals(ReportsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        plan.findViewById(R.id.sib_plan_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The switch button closes the plan screen instead of starting another one.
        plan.findViewById(R.id.sib_switch).performClick();
        assertTrue(plan.isFinishing());
    }

    private View rowView(int row) {
        ListView list = scale;
        // getChildAt counts from the first row shown, not from timeline position 0.
        View view = list.getChildAt(row);
        // Only rows showing a water mark, which are reminders, can be handed to a test for
        // dragging.
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_water).getVisibility());
        return view;
    }

    private void drop(View target, float x, float y) {
        // A move then an up at the same point, on the given view, ends the drag; idle(1000) runs
        // before any assertion reads the result.
        target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y));
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        idle(1000);
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no modifier keys.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
