/*
 * List of report rows that each hold one text string. Question rows use the default layout and
 * answer rows use ITEM_TYPE_ANSWER, and one update method fills the text for both. A tail margin
 * row type is also registered, but its update only logs.
 */
package com.velsadex.klik8;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velsadex.slib.list.SListView;

public class ReportListView extends SListView {
    private static final boolean DEBUG = false;
    private static final String TAG = "ReportListView";

    private static final int ITEM_TYPE_ANSWER	= 1;

    public static class ItemData {
        String content;

        ItemData(String content) {
            this.content = content;
        }
    }

    public ReportListView(Context context) {
        this(context, null);
    }
    public ReportListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ReportListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // Items built without a type, as newQuestionItem builds them, get the question layout.
        setDefaultItemType(R.layout.item_report_question);
        setTailMarginItemType(R.layout.item_report_tail_margin);

        addItemType(ITEM_TYPE_ANSWER,
                R.layout.item_report_answer,
                this::itemViewOnUpdate);
    }

    @Override
    protected void itemViewOnUpdate(View view, Item item, @Nullable String cmd) {
        log("itemViewOnUpdate");
        ItemData data = getData(item);
        // A missing item or missing data gives empty text, so the view is cleared; data holding
        // null content instead leaves the view untouched through the check below.
        String tvCont = data != null ? data.content : "";

        if (view == null || tvCont == null) return;

        TextView tvContent = view.findViewById(R.id.item_tv_cont);
        // If the layout has no such text view, nothing is set.
        if (tvContent != null) tvContent.setText(tvCont);
    }

    @Override
    protected void tailMarginItemViewOnUpdate(View view, Item item) {
        log("tailMarginItemViewOnUpdate");
    }

    static Item newQuestionItem(String content) {
        ItemData itemData = new ItemData(content);

        return new Item(itemData);
    }

    static Item newAnswerItem(String content) {
        ItemData itemData = new ItemData(content);

        // The ITEM_TYPE_ANSWER tag picks the answer layout registered in init.
        return new Item(ITEM_TYPE_ANSWER, itemData);
    }

    static ItemData getData(Item item) {
        if (item == null) return null;

        return item.getData(ItemData.class);
    }

    private static void log(String msg) {
        if (!BuildConfig.DEBUG || !DEBUG) return;
        Log.d(TAG, msg);
    }
}
