/*
 * Draws a vertical scale of clock marks, each row a tick of short, middle or long length with an
 * optional clock label and a water marker. The update sizes the tick and label padding by line
 * type. It then colors the label and picks the marker image by whether the entry is done, already
 * due by the current clock, or still ahead. Selection is single and can be cleared, and a selected
 * row gets a translucent dark background. updateItem changes the water and done flags in place and
 * pushes the data back so the row redraws.
 */
package com.velsadex.klik8;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SScreen;

public class ScaleListView extends SListView {
    private static final boolean DEBUG = false;
    private static final String TAG = "ScaleListView";

    private static final int ITEM_TYPE_TOP_MARGIN	= 1;

    static final int LINE_TYPE_SHORT  = 1;
    static final int LINE_TYPE_MIDDLE = 2;
    static final int LINE_TYPE_LONG   = 3;

    static final int CLOCK_TYPE_NONE  = 0;
    static final int CLOCK_TYPE_SCALE = 1;

    public static class ItemData {
        int     lineType;
        int     clockType;
        int     clock;
        boolean water;
        boolean done;

        ItemData() {}

        ItemData(int lineType, int clockType, int clock, boolean water, boolean done) {
            this.lineType = lineType;
            this.clockType = clockType;
            this.clock = clock;
            this.water = water;
            this.done = done;
        }
    }

    public ScaleListView(Context context) {
        this(context, null);
    }

    public ScaleListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        log("init");
        setDefaultItemType(R.layout.item_scale_bar);

        addItemType(ITEM_TYPE_TOP_MARGIN,
                R.layout.item_scale_top_margin,
                null);
    }

    @Override
    protected void itemViewOnUpdate(View view, Item item, @Nullable String cmd) {
        log("itemViewOnUpdate");
        ItemData data = getData(item);
        // A null item counts as not selected.
        boolean isSelected = item != null ? item.isSelected() : false;

        if (view == null || data == null) return;

        // The background changes only for a selection-change command; other updates leave it as it
        // is.
        if (cmd != null && cmdSelChanged(cmd)) {
            View layScaleBar = view.findViewById(R.id.lay_scale_bar);
            if  (layScaleBar != null) {
                // 0x33000000 is black at alpha 0x33 (51 of 255, about 20%); 0 makes it fully
                // transparent.
                layScaleBar.setBackgroundColor(isSelected ? 0x33000000 : 0);
            }
        }

        TextView tvClock           = view.findViewById(R.id.tv_item_clock);
        ImageView ivWater          = view.findViewById(R.id.iv_water);
        View vScaleItem            = view.findViewById(R.id.v_scale_item);
        // These three views are used without null checks, so the default row layout has to contain
        // all of them.
        ViewGroup.LayoutParams lps = vScaleItem.getLayoutParams();
        // Each case keeps tick width plus label right padding at 34.5 dp (17+17.5, 23+11.5,
        // 28+6.5).
        switch (data.lineType) {
            case LINE_TYPE_SHORT:
                tvClock.setPadding(0, 0, (int) SScreen.dpToPx(17.5f), 0);
                lps.width = (int) SScreen.dpToPx(17);
                break;
            case LINE_TYPE_MIDDLE:
                tvClock.setPadding(0, 0, (int) SScreen.dpToPx(11.5f), 0);
                lps.width = (int) SScreen.dpToPx(23);
                break;
            case LINE_TYPE_LONG:
                tvClock.setPadding(0, 0, (int) SScreen.dpToPx(6.5f), 0);
                lps.width = (int) SScreen.dpToPx(28);
                break;
            default:
                // Any other line type, such as the 0 set by the empty constructor, stops here and
                // leaves color, marker and text as they were.
                return;
        }
        vScaleItem.setLayoutParams(lps);

        if (data.water) {
            tvClock.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorClock));
            // Done shows the check image. Otherwise the warning image shows once the current clock
            // reaches data.clock (equal counts), and the plain image shows before that.
            if (data.done) ivWater.setImageResource(R.drawable.img_water_polo_check);
            else if (STimestamp.getClock(STimestamp.getCurEpoch()) >= data.clock) ivWater.setImageResource(R.drawable.img_water_polo_warn);
            else ivWater.setImageResource(R.drawable.img_water_polo_s);
            ivWater.setVisibility(View.VISIBLE);
        }
        else {
            tvClock.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorClockLight));
            // INVISIBLE keeps the marker's space in the layout, so labels stay aligned with rows
            // that show a marker.
            ivWater.setVisibility(View.INVISIBLE);
        }
        // The label is blank only with no clock type and no water; a water row shows its clock
        // even when its type is CLOCK_TYPE_NONE.
        tvClock.setText(data.clockType == CLOCK_TYPE_NONE && !data.water ? "" : STimestamp.getClockString(data.clock));
    }

    @Override
    protected boolean singleSelCanClear() {
        return true;
    }

    /**
     * Positions without an item or data are ignored; only the two flags change, and line type,
     * clock type and clock are kept.
     */
    void updateItem(int pos, boolean water, boolean done) {
        Item item = getItem(pos);
        if (item == null) return;
        ItemData data = getData(item);
        if (data == null) return;

        data.water = water;
        data.done  = done;

        updateItemData(pos, data);
    }

    static Item newItem(int lineType, int clockType, int clock, boolean water, boolean done) {
        ItemData itemData = new ItemData(lineType, clockType, clock, water, done);

        return new Item(itemData);
    }

    static Item newTopMarginItem() {
        // Top margin items carry default data: line type 0, clock 0, and both flags false.
        ItemData itemData = new ItemData();

        return new Item(ITEM_TYPE_TOP_MARGIN, itemData);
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
