/*
 * Tests that the reports screen turns stored records and scores into its list of lines and that
 * sharing sends the screen as an image. Records are added at set clock times, then the activity is
 * built and each adapter row is read as text, with rows that are not TextViews read as empty.
 */
package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ReportsActivityTest extends AppTestBase {
    @Test
    public void showsTheTotalsOfTheRecords() {
        DataController dc = userAt(8, 0);
        // Thursday 2026-12-03 and 04, then Monday 2026-12-07: the week before it is Sunday 11-29 to Saturday 12-05
        setClock(2026, 12, 3, 8, 0);
        // Three drinks on three days give 3 days and 3 drinks all time; the scores 4 and 1 sum to
        // 5, with 4 on top.
        dc.addRecord();
        dc.addScore(4);
        setClock(2026, 12, 4, 8, 0);
        dc.addRecord();
        setClock(2026, 12, 7, 9, 15);
        dc.addRecord();
        dc.addScore(1);

        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        List<String> lines = lines(reports);
        // The empty first line is a row that is not a TextView; last week counts only 12-03 and
        // 12-04, so 2 days, 2 drinks and score 4.
        assertEquals(List.of("", "How am I doing, all time?", "Days with drinks: 3", "Drinks: 3", "Scores: 5", "Top score: 4",
                "How did I do last week?", "Days with drinks: 2", "Drinks: 2", "Scores: 4",
                "What did I drink today?", "Drink 1 at 09:15"), lines);
    }

    @Test
    public void shareSendsTheReportsScreenAsAnImage() {
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        reports.findViewById(R.id.sib_report_share).performClick();
        MainActivityTest.assertSharedImage(nextStartedActivity());
    }

    private static List<String> lines(ReportsActivity reports) {
        ListAdapter adapter = ((ListView) reports.findViewById(R.id.slv_report_list)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built directly from the adapter, with no convert view and no parent.
            View row = adapter.getView(i, null, null);
            lines.add(row instanceof TextView ? ((TextView) row).getText().toString() : "");
        }
        return lines;
    }
}
