/*
 * Wraps ListView with its own BaseAdapter over a list of SListViewItems. init hands over the items
 * and the map from view type to layout resource, and only then attaches the adapter. Each row is
 * inflated from its item's layout and filled by the item's setupView. A looped count repeats the
 * same items by wrapping positions with modulo. A scroll switch can stop finger drags while
 * leaving taps working.
 */
package com.velsadex.slib.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of SListViewItems, each laid out from a type-to-layout map. With a looped count
 * of n the items follow each other n times.
 */
public class SListView extends ListView {
    private List<SListViewItem> mItems = new ArrayList<>();
    private SparseIntArray mLayoutResMap = new SparseIntArray();
    private int mLoopedCnt = 1;
    private boolean mScrollEnabled = true;

    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Example: 3 items with a looped count of 4 give 12 rows, and row 7 shows item 1.
            return mItems.size() * mLoopedCnt;
        }

        @Override
        public SListViewItem getItem(int position) {
            // Rows past the item count wrap around, so every looped copy of a row shares the same
            // item object.
            return mItems.get(position % mItems.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // ListView needs at least one view type, so an empty map still reports 1.
            return Math.max(1, mLayoutResMap.size());
        }

        @Override
        public int getItemViewType(int position) {
            // The type's index in the map is returned rather than the key, because ListView wants
            // types from 0 to count - 1. A type missing from the map gives a negative index, which
            // becomes 0.
            return Math.max(0, mLayoutResMap.indexOfKey(getItem(position).ViewType));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SListViewItem item = getItem(position);
            if (convertView == null) {
                // Only a fresh row is inflated. A recycled convertView comes from the same
                // view-type slot, so it already has this item's layout.
                convertView = LayoutInflater.from(getContext()).inflate(mLayoutResMap.get(item.ViewType), parent, false);
            }
            // position is set on every bind, because a looped item may be shown at a different row
            // each time.
            item.position = position;
            item.setupView(convertView);
            return convertView;
        }
    };

    public SListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setDividerHeight(0);
    }

    public void init(List<SListViewItem> items, SparseIntArray layoutResMap) {
        mItems = items;
        mLayoutResMap = layoutResMap;
        // setAdapter comes after both fields are set, because ListView reads the count and the
        // type count from the adapter at once.
        setAdapter(mAdapter);
    }

    public void setItemList(List<SListViewItem> items) {
        mItems = items;
        mAdapter.notifyDataSetChanged();
    }

    public void setLoopedCnt(int loopedCnt) {
        // The adapter is not told here, so a change after init needs a following setItemList or
        // notifyDataChanged to take effect.
        mLoopedCnt = loopedCnt;
    }

    /**
     * The first row shown.
     */
    public int getPosition() {
        return getFirstVisiblePosition();
    }

    public void scrollToPosition(int position) {
        // Puts the top of that row at the list's top edge.
        setSelectionFromTop(position, 0);
    }

    /**
     * Moves the rows by y px.
     */
    @Override
    public void scrollBy(int x, int y) {
        // Only the vertical offset moves the rows.
        scrollListBy(y);
    }

    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    public void notifyDataChanged(int position) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only move events are swallowed. Down and up still reach ListView, so with scrolling off
        // the rows can still be tapped but not dragged.
        if (!mScrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) return true;
        return super.onTouchEvent(ev);
    }
}
