/*
 * Describes one row of the report list: an empty row, a question heading or an answer line.
 * getLayoutResMap ties each of these view types to its layout, and setupView writes the stored
 * text into the row's item_tv_cont view.
 */
package com.velsadex.klik8;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.widget.listview.SListViewItem;

class ReportItem extends SListViewItem {
    private final static String TAG = "ReportItem";
    private final static boolean DEBUG = false;

    private final static int ITEM_TYPE_EMPTY = 1;
    private final static int ITEM_TYPE_QUESTION = 2;
    private final static int ITEM_TYPE_ANSWER = 3;

    private String mContent;

    /**
     * The empty row leaves mContent null.
     */
    ReportItem() {
        ViewType = ITEM_TYPE_EMPTY;
    }

    ReportItem(boolean question, String content) {
        ViewType = question? ITEM_TYPE_QUESTION : ITEM_TYPE_ANSWER;
        mContent = content;
    }

    /**
     * The keys match the ViewType values the constructors set, so the list can pick a layout for
     * each row.
     */
    public static SparseIntArray getLayoutResMap() {
        SparseIntArray resMap = new SparseIntArray();
        resMap.put(ITEM_TYPE_EMPTY, R.layout.item_report_empty);
        resMap.put(ITEM_TYPE_QUESTION, R.layout.item_report_question);
        resMap.put(ITEM_TYPE_ANSWER, R.layout.item_report_answer);
        return resMap;
    }

    @Override
    protected void setupView(View viewItem) {
        // A null view, or a layout without item_tv_cont, is left as it is.
        if (viewItem == null) return;
        TextView tvCont = viewItem.findViewById(R.id.item_tv_cont);
        if (tvCont != null) tvCont.setText(mContent);
    }

    private static void log(String s) {
    }
}
