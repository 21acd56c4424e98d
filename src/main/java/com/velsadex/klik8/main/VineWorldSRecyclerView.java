package com.velsadex.klik8.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.velsadex.klik8.R;
import com.velsadex.slib.widget.recycleview.SRecyclerView;

/**
 * Adapts the library recycler view to VineItem rows. The base class calls bind with each item's
 * data and view type, and bind casts the data to VineItem and hands it to bindItem. getItemViewId
 * maps a view type to a layout through VineItem.viewIdOf.
 */
public class VineWorldSRecyclerView extends SRecyclerView {

  public VineWorldSRecyclerView(Context context) {
    super(context);
  }

  public VineWorldSRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public VineWorldSRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void bindItem(VineItem data, int type, View view) {
    // Null data or a null view leaves the row untouched, and so does an unknown type.
    if (data == null || view == null) return;

    // 1: plain item, 2: item bound by its data, 3: empty spacer item
    switch (type) {
      default:
        return;
      case 1:
        break;
      case 2:
        data.bind(view);
        break;
      case 3:
        LinearLayout layout = view.findViewById(R.id.lay_empty);
        if (layout != null) {
          LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
          // Spacer rows get the fixed VineItem.EMPTY_HEIGHT, applied only when the layout contains
          // the lay_empty container.
          lp.height = VineItem.EMPTY_HEIGHT;
          layout.setLayoutParams(lp);
        }
        break;
    }
  }

  @Override
  public void bind(Object data, int type, View view) {
    // Any non-null data that is not a VineItem throws ClassCastException here. Null data passes
    // the cast and is ignored by bindItem.
    bindItem((VineItem) data, type, view);
  }

  @Override
  public int getItemViewId(int viewType) {
    return VineItem.viewIdOf(viewType);
  }
}
