/*
 * Renders the profile list by letting each ProfileItem bind its own row and by mapping view types
 * to layouts through ProfileItem.viewIdFor.
 */
package com.velsadex.klik8.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.widget.recycleview.SRecyclerView;

public class ProfileSRecyclerView extends SRecyclerView {

    public ProfileSRecyclerView(Context context) {
        this(context, null, 0);
    }

    public ProfileSRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileSRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bindProfileItem(ProfileItem profileItem, int position, View view) {
        // A null item or view leaves the row unbound instead of failing.
        if (profileItem == null || view == null) {
            return;
        }
        profileItem.bindView(view, position);
    }

    @Override
    public void bind(Object item, int position, View view) {
        // Every item passed to init must be a ProfileItem, or this cast throws ClassCastException.
        bindProfileItem((ProfileItem) item, position, view);
    }

    @Override
    public int getItemViewId(int itemType) {
        return ProfileItem.viewIdFor(itemType);
    }
}
