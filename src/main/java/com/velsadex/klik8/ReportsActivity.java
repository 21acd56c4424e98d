/*
 * Shows the drink report as a list of question headings and answer lines read from the shared
 * DataController. The list has all-time totals, totals for the current week, and today's entries
 * when there are any. It is rebuilt in every onResume, so returning to the screen shows current
 * numbers. The back button closes the screen, and the share button passes the activity_reports
 * view to SShare to be shared as an image.
 */
package com.velsadex.klik8;

import android.os.Bundle;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class ReportsActivity extends SActivityBase {
    private final static String TAG = "ReportsActivity";
    private final static boolean DEBUG = false;

    private DataController mDc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        mDc = DataController.getInstance(this);

        findViewById(R.id.sib_report_back).setOnClickListener(v -> finish());

        findViewById(R.id.sib_report_share).setOnClickListener(v ->
                SShare.shareViewAsImage(this, getString(R.string.share_image_title), findViewById(R.id.activity_reports)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding here rather than in onCreate picks up data that changed while another screen
        // was in front.
        updateReportList();
    }

    private void updateReportList() {
        List<SListViewItem> items = new ArrayList<>();
        // A leading empty row comes before the first heading.
        items.add(new ReportItem());

        String reportBulk = getString(R.string.how_is_doing_all);
        items.add(new ReportItem(true, reportBulk));

        // Each answer string carries an X that String.replace swaps for the number, every
        // occurrence of X included.
        reportBulk = getString(R.string.total_drink_days).replace("X", "" + mDc.getTotalDays());
        items.add(new ReportItem(false, reportBulk));

        reportBulk = getString(R.string.total_drink_numbers).replace("X", "" + mDc.getAllTimeTotal());
        items.add(new ReportItem(false, reportBulk));

        reportBulk = getString(R.string.total_scores).replace("X", "" + mDc.getTotalScore());
        items.add(new ReportItem(false, reportBulk));

        reportBulk = getString(R.string.top_score).replace("X", "" + mDc.getTopScore());
        items.add(new ReportItem(false, reportBulk));

        reportBulk = getString(R.string.how_is_doing_week);
        items.add(new ReportItem(true, reportBulk));

        // The week start is today's depoch minus its weekday value: with curDepoch 19000 and
        // weekday 3 it is 18997, the value all three week queries take.
        int curDepoch = SDateTime.getDepoch(0);
        int dayOfWeekDepoch  =curDepoch - SDateTime.getDepochWeekday(curDepoch);

        reportBulk = getString(R.string.total_drink_days).replace("X", "" + mDc.getWeekTotalDays(dayOfWeekDepoch));
        items.add(new ReportItem(false, reportBulk));

        reportBulk = getString(R.string.total_drink_numbers).replace("X", "" + mDc.getWeekTotal(dayOfWeekDepoch));
        items.add(new ReportItem(false, reportBulk));

        reportBulk = getString(R.string.total_scores).replace("X", "" + mDc.getWeekTotalScore(dayOfWeekDepoch));
        items.add(new ReportItem(false, reportBulk));

        // The today heading is added only when getTodayReport returns a non-empty list, and those
        // rows go in as given.
        List<SListViewItem> todayItems = mDc.getTodayReport(this);
        if (todayItems != null && todayItems.size() > 0) {
            reportBulk = getString(R.string.how_is_doing_today);
            items.add(new ReportItem(true, reportBulk));
            items.addAll(todayItems);
        }

        SListView slvReports = findViewById(R.id.slv_report_list);
        // Each refresh hands the whole new list and the layout map to init.
        slvReports.init(items, ReportItem.getLayoutResMap());
    }

    private static void log(String s) {
    }
}
