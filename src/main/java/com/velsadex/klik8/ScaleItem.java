/*
 * Models one tick of a time scale in a list. The three tick lengths share one layout and differ
 * only in the width and right padding that setupView applies. A tick can show its clock text and a
 * water marker. The marker's icon shows whether the tick is done, due or still ahead, found by
 * comparing Clock with the current clock from SDateTime. Long presses on the bar go to the
 * EventHandler given through setEventHandler, which receives the item itself.
 */
package com.velsadex.klik8;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

class ScaleItem extends SListViewItem {
    private final static String TAG = "ScaleItem";
    private final static boolean DEBUG = false;

    final static int ITEM_TYPE_SCALE_SHORT = 1;
    final static int ITEM_TYPE_SCALE_MIDDLE = 2;
    final static int ITEM_TYPE_SCALE_LONG = 3;

    final static int CLOCK_TYPE_NONE = 0;
    final static int CLOCK_TYPE_SCALE = 1;

    /**
     * With CLOCK_TYPE_NONE the clock text stays empty unless Water is set.
     */
    int ClockType;
    /**
     * Compared with SDateTime.getClock of the current time, and formatted by getClockString.
     */
    int Clock;
    boolean Water;
    boolean Done;

    private EventHandler mEventHandler;

    ScaleItem(int itemType, int clockType, int time, boolean water, boolean done) {
        ClockType = clockType;
        Clock = time;
        Water = water;
        Done = done;
        // Unknown types become the short tick, so ViewType is one of the three keys in the layout
        // map.
        if (itemType != ITEM_TYPE_SCALE_MIDDLE && itemType != ITEM_TYPE_SCALE_LONG) {
            itemType = ITEM_TYPE_SCALE_SHORT;
        }
        ViewType = itemType;
    }

    /**
     * All three types inflate the same layout; setupView tells them apart.
     */
    public static SparseIntArray getLayoutResMap() {
        SparseIntArray resMap = new SparseIntArray();
        resMap.put(ITEM_TYPE_SCALE_SHORT, R.layout.item_scale_bar);
        resMap.put(ITEM_TYPE_SCALE_MIDDLE, R.layout.item_scale_bar);
        resMap.put(ITEM_TYPE_SCALE_LONG, R.layout.item_scale_bar);
        return resMap;
    }

    @Override
    protected void setupView(View viewItem) {
        if (viewItem == null) return;

        // Without a handler the listener returns false, so the long press is not consumed.
        viewItem.findViewById(R.id.lay_scale_bar).setOnLongClickListener(v -> mEventHandler != null && mEventHandler.onLongClick(ScaleItem.this));

        TextView tvClock = viewItem.findViewById(R.id.tv_clock);
        ImageView ivWater = viewItem.findViewById(R.id.iv_water);

        RelativeLayout layScale = viewItem.findViewById(R.id.lay_scale_item);
        // The width changed below takes effect only through setLayoutParams after the switch.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layScale.getLayoutParams();

        // Width plus right padding is 34.5 dp for each type: 17 + 17.5, 23 + 11.5 and 28 + 6.5.
        switch (ViewType) {
            case ITEM_TYPE_SCALE_SHORT:
                tvClock.setPadding(0, 0, (int)SScreen.dpToPx(17.5f), 0);
                params.width = (int)SScreen.dpToPx(17);
                break;
            case ITEM_TYPE_SCALE_MIDDLE:
                tvClock.setPadding(0, 0, (int)SScreen.dpToPx(11.5f), 0);
                params.width = (int)SScreen.dpToPx(23);
                break;
            case ITEM_TYPE_SCALE_LONG:
                tvClock.setPadding(0, 0, (int)SScreen.dpToPx(6.5f), 0);
                params.width = (int)SScreen.dpToPx(28);
                break;
            // Any other ViewType leaves the row untouched.
            default:
                return;
        }
        layScale.setLayoutParams(params);
        if (Water) {
            tvClock.setTextColor(ContextCompat.getColor(viewItem.getContext(), R.color.colorClock));

            // Done takes priority over time: a done tick shows the check icon whatever the clock
            // says.
            if (Done) ivWater.setImageResource(R.drawable.img_water_polo_check);
            else {
                int clock = SDateTime.getClock(SDateTime.getEpochTime());
                // Shows the warning once the current clock has reached Clock: with Clock 900, a
                // current value of 900 or 930 shows the warning, and 850 shows the plain icon.
                if (clock >= Clock) ivWater.setImageResource(R.drawable.img_water_polo_warn);
                else ivWater.setImageResource(R.drawable.img_water_polo_s);
            }
            ivWater.setVisibility(View.VISIBLE);
        } else {
            tvClock.setTextColor(ContextCompat.getColor(viewItem.getContext(), R.color.colorClockLight));

            // INVISIBLE still takes up layout space, unlike GONE, so rows without water keep the
            // same layout.
            ivWater.setVisibility(View.INVISIBLE);
        }
        // Rows with water always show the formatted time.
        if (ClockType == CLOCK_TYPE_NONE && !Water) tvClock.setText("");
        else tvClock.setText(SDateTime.getClockString(viewItem.getContext(), Clock));
    }

    //================================================
    // public
    //================================================
    public void setEventHandler(EventHandler l) {
        // The long-click listener reads mEventHandler at press time, so a handler set after the
        // row is bound still takes effect.
        mEventHandler = l;
    }

    //================================================
    // nested
    //================================================
    public interface EventHandler {
        /**
         * Return true to consume the long press.
         */
        boolean onLongClick(ScaleItem item);
    }

    //================================================
    // private
    //================================================
    private static void log(String s) {
    }
}
