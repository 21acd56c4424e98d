/*
 * Describes one row of the vines list and binds it to its inflated view. A row is either a vine
 * row, carrying an id and a Vine, or a decorative row (hill or top spacer). getLayoutResMap tells
 * the list which layout each type inflates, and setupView fills the view according to the type.
 * For vine rows, setCould decides the cloud before the view is bound; without it the cloud stays
 * hidden. Fruit taps are passed on through the listener given to setFruitOnClickListener.
 */
package com.velsadex.klik8;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SVineFruitView;
import com.velsadex.slib.widget.listview.SListViewItem;

class VineItem extends SListViewItem {
    private static final String TAG = "VineItem";
    private static final boolean DEBUG = false;

    static final int ITEM_TYPE_HILL  = 1;
    private static final int ITEM_TYPE_X1    = 2;
    static final int ITEM_TYPE_TOP  = 3;

    /**
     * Stays -1 for decorative rows. Vine rows get their vine id, which is also the number setCould
     * spaces clouds by.
     */
    private int mId = -1;
    Vine vine;

    /**
     * Shared by every item: the id of the last vine given a cloud. Cloud spacing is measured
     * against whichever item got a cloud most recently.
     */
    private static int sLastCloudId = 0;
    private static final int CLOUD_PITCH_MIN = 5;
    private static final int CLOUD_PITCH_MAX = 8;
    private static final int[] CLOUD_IMG = { R.drawable.img_cloud, R.drawable.img_cloud1 };
    private boolean mShowCloud;
    private float mCloudX;
    private int mCloudImgId;

    private FruitOnClickListener mFruitOnClickListener;

    interface FruitOnClickListener {
        void fruitOnClick(int vineId, View fruit, float fruitX, float fruitY);
    }

    /**
     * Any type other than ITEM_TYPE_TOP becomes a hill row, so this constructor never makes a vine
     * row.
     */
    VineItem(int viewType) {
        ViewType = ITEM_TYPE_HILL;
        if (viewType == ITEM_TYPE_TOP) ViewType = ITEM_TYPE_TOP;
    }

    VineItem(int id, Vine v) {
        ViewType = ITEM_TYPE_X1;
        mId = id;
        vine = v;
    }

    public static SparseIntArray getLayoutResMap() {
        SparseIntArray layoutResMap = new SparseIntArray();
        layoutResMap.put(ITEM_TYPE_HILL, R.layout.item_vine_world_hill);
        layoutResMap.put(ITEM_TYPE_X1, R.layout.item_vine_world_x1);
        layoutResMap.put(ITEM_TYPE_TOP, R.layout.item_vine_world_empty);
        return layoutResMap;
    }

    @Override
    protected void setupView(final View view) {
        if (view == null) return;

        switch (ViewType) {
            case ITEM_TYPE_X1:
                setupVineView(view);
                break;
            case ITEM_TYPE_TOP: {
                LinearLayout itemVineTopLay = view.findViewById(R.id.item_lay_empty);
                if (itemVineTopLay != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemVineTopLay.getLayoutParams();
                    // The top spacer takes 40% of the screen height below the status bar, e.g.
                    // (2000 - 100) * 0.4 = 760 px.
                    layoutParams.height = (int)((SScreen.screenHeight - SScreen.statusBarHeight) * 0.4f);
                    itemVineTopLay.setLayoutParams(layoutParams);
                }
                break;
            }
            default:
                break;
        }
    }

    void setFruitOnClickListener(FruitOnClickListener l) {
        mFruitOnClickListener = l;
    }

    /**
     * With sLastCloudId 10: id 13 never gets a cloud, ids 15 to 17 get one half the time, and id
     * 18 or above always gets one. Each cloud moves the reference point to this id.
     */
    void setCould(Context context) {
        boolean showCloud = false;
        if (mId < sLastCloudId + CLOUD_PITCH_MIN ) {
            showCloud = false;
        } else if (mId >= sLastCloudId + CLOUD_PITCH_MAX) {
            showCloud = true;
        } else {
            if (Math.random() < .5f) showCloud = true;
        }
        mShowCloud = showCloud;
        if (showCloud) {
            sLastCloudId = mId;
            float elementMaxWidth = context.getResources().getDimension(R.dimen.cloud_element_width_max);
            // Left clouds start at 0 and right ones at 55% of the width, plus a random share of
            // the gap. Example: width 1000 and max element 300 give gap 150, so x falls in [0,150)
            // or [550,700).
            float avgMaxWidth = SScreen.screenWidth * 0.9f / 2;
            float gap = avgMaxWidth - elementMaxWidth;
            boolean isLeft = Math.random() > .5f;
            mCloudX = isLeft ? 0 : SScreen.screenWidth * 0.55f;
            mCloudX += Math.random() * gap;
            mCloudImgId = CLOUD_IMG[(int)(CLOUD_IMG.length * Math.random())];
        }
    }

    private void setupVineView(final View view) {
        if (view == null) return;

        // The cloud image and position are applied even when the cloud is hidden; INVISIBLE,
        // unlike GONE, keeps its space in the row.
        ImageView iv = view.findViewById(R.id.iv_cloud);
        iv.setImageResource(mCloudImgId);
        iv.setX(mCloudX);
        if (mShowCloud) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.INVISIBLE);
        }
        SVineFruitView fruitView = view.findViewById(R.id.svv_vine_fruit);
        ImageView iv_fruit = view.findViewById(R.id.sib_fruit);
        if (vine != null) {
            vine.setupViews(fruitView, iv_fruit, v1 -> {
                if (mFruitOnClickListener != null) {
                    // Adds the row's offset to the fruit's offset inside the row, giving a
                    // position in the coordinates of the row's parent.
                    float fruitX = view.getX() + v1.getX();
                    float fruitY = view.getY() + v1.getY();
                    mFruitOnClickListener.fruitOnClick(mId, v1, fruitX, fruitY);
                }
            });
        }
    }

    /**
     * Does nothing while DEBUG is false.
     */
    private static void log(String msg) {
        if (!DEBUG) return;
        if (msg == null) return;
        android.util.Log.d(TAG, msg);
    }
}
