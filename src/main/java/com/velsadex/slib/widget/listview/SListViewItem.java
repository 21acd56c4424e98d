package com.velsadex.slib.widget.listview;

import android.view.View;

/**
 * One row of an SListView. ViewType picks the row's layout from the list's type-to-layout map;
 * position is the row's place in the list, set each time the row is shown.
 */
public abstract class SListViewItem {
    protected int ViewType;
    public int position;

    protected abstract void setupView(View viewItem);
}
