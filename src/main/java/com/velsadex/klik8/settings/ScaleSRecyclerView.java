/*
 * Renders the time-scale list for settings. Each ScaleItem's clock picks a level; the level sets
 * the row width and the clock text padding. The enabled and checked flags choose the text colour
 * and water icon.
 */
package com.velsadex.klik8.settings;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.klik8.R;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.recycleview.SRecyclerView;

public class ScaleSRecyclerView extends SRecyclerView {

    public ScaleSRecyclerView(Context context) {
        super(context);
    }

    public ScaleSRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleSRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bindScaleItem(ScaleItem scaleItem, int wakeLevel, View root) {
        if (scaleItem == null || root == null) {
            return;
        }
        TextView tvClock = root.findViewById(R.id.tv_clock);
        ImageView ivWater = root.findViewById(R.id.iv_water);
        RelativeLayout layLayout = root.findViewById(R.id.lay_scale_item);

        float itemWidth;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layLayout.getLayoutParams();
        // Widths of 17, 23 and 28 dp pair with right paddings of 17.5, 11.5 and 6.5 dp. Each width
        // plus its padding totals 34.5 dp.
        switch (wakeLevel) {
            case 1:
                itemWidth = 17.0f;
                tvClock.setPadding(0, 0, (int) SScreen.dpToPx(17.5f), 0);
                break;
            case 2:
                itemWidth = 23.0f;
                tvClock.setPadding(0, 0, (int) SScreen.dpToPx(11.5f), 0);
                break;
            case 3:
                itemWidth = 28.0f;
                tvClock.setPadding(0, 0, (int) SScreen.dpToPx(6.5f), 0);
                break;
            // Any level outside 1 to 3 returns without changing width, colour, icon or text.
            default:
                return;
        }
        layoutParams.width = (int) SScreen.dpToPx(itemWidth);
        layLayout.setLayoutParams(layoutParams);

        if (scaleItem.enabled) {
            tvClock.setTextColor(ContextCompat.getColor(root.getContext(), R.color.colorClock));
            // Checked items get the check icon. Otherwise the current clock from SDateTime is
            // compared with the item's clock: strictly earlier gives the normal icon, and equal or
            // later gives the warn icon.
            ivWater.setImageResource(scaleItem.checked ? R.drawable.img_water_polo_check : SDateTime.getClock(SDateTime.getEpochTime()) < scaleItem.clock ? R.drawable.img_water_polo_s : R.drawable.img_water_polo_warn);
            ivWater.setVisibility(View.VISIBLE);
        } else {
            tvClock.setTextColor(ContextCompat.getColor(root.getContext(), R.color.colorClockLight));
            ivWater.setVisibility(View.INVISIBLE);
        }
        // The text is blank only for a disabled first item; every other item shows its clock
        // string.
        tvClock.setText((scaleItem.index == 0 && !scaleItem.enabled) ? "" : SDateTime.getClockString(scaleItem.clock));
    }

    @Override
    public void bind(Object item, int position, View view) {
        ScaleItem scaleItem = (ScaleItem) item;
        // The wake level is the divider type of the item's minute: 3 on the hour, 2 on the half
        // hour and 1 otherwise, as the settings screen builds it.
        bindScaleItem(scaleItem, (scaleItem.clock % 60 == 0) ? 3 : ((scaleItem.clock % 30 == 0) ? 2 : 1), view);
    }

    @Override
    public int getItemViewId(int itemType) {
        return ScaleItem.viewIdFor(itemType);
    }
}
