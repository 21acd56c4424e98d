/*
 * Shows a scrolling world of vines in which each default row draws one Vine, plus hill and top
 * margin row types. setupCloud decides per row index whether a cloud appears and stores its image
 * and x position in mCloudUnits, and the row update reads that map to place or hide the cloud. A
 * fruit tap reaches the registered FruitClickCallback with the item and a position built from the
 * row and vine view offsets. hideFruit sends a command that makes the update hide only the fruit,
 * and updateItem swaps in a new vine.
 */
package com.velsadex.klik8;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SScreen;

public class VinesListView extends SListView {
    private static final boolean DEBUG = false;
    private static final String TAG = "VinesListView";

    /**
     * Passed through notify to itemViewOnUpdate so that only the fruit is hidden.
     */
    private static final String CMD_HIDE_FRUIT = "CMD_HIDE_FRUIT";

    private static final int ITEM_TYPE_HILL			= 1;
    private static final int ITEM_TYPE_TOP_MARGIN	= 2;

    private static final int[] CLOUD_IMG = new int[] {
            R.drawable.img_cloud,
            R.drawable.img_cloud1,
    };
    private static final float CLOUD_WIDTH_DP = 90f;
    /**
     * Counting from the last cloud, rows closer than 5 never get a cloud, rows 5 to 7 away get one
     * half of the time, and from 8 away one is always placed.
     */
    private static final int CLOUD_PITCH_MIN = 5;
    private static final int CLOUD_PITCH_MAX = 8;

    private static final class CloudUnit {
        int resId;
        float x;

        CloudUnit() {}
    }

    public static class ItemData {
        Vine  vine;

        ItemData() {}
    }

    interface FruitClickCallback {
        void onFruitClick(Item item, float px, float py);
    }

    private FruitClickCallback mFruitClickCallback;
    /**
     * Keyed by row index; a missing key means that row shows no cloud.
     */
    private final SparseArray<CloudUnit> mCloudUnits = new SparseArray<>();

    public VinesListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VinesListView(Context context) {
        this(context, null);
    }

    public VinesListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void init() {
        setDefaultItemType(R.layout.item_vine_world_unit);

        addItemType(ITEM_TYPE_HILL, R.layout.item_vine_world_hill, this::hillItemViewOnUpdate);

        addItemType(ITEM_TYPE_TOP_MARGIN, R.layout.item_vine_world_top_margin, this::topMarginItemViewOnUpdate);
    }

    @Override
    protected void itemViewOnUpdate(View view, Item item, @Nullable String cmd) {
        log("itemViewOnUpdate");
        ItemData data = getData(item);
        Vine vine     = data == null ? null : data.vine;
        if (view == null || vine == null) return;

        ImageView ivFruit = view.findViewById(R.id.item_sib_fruit);
        if (cmd != null && cmd.equals(CMD_HIDE_FRUIT) && ivFruit != null) {
            ivFruit.setVisibility(View.INVISIBLE);
            // With the hide command, cloud and vine setup are skipped entirely.
            return;
        }

        ImageView ivCloud = view.findViewById(R.id.item_iv_cloud);
        if (ivCloud != null) {
            // The cloud is looked up by the item's current position, so it belongs to the row
            // index and not to the item.
            int index = getPosition(item);
            CloudUnit cloudUnit = mCloudUnits.get(index);
            if (cloudUnit == null) {
                ivCloud.setVisibility(View.INVISIBLE);
            } else {
                ivCloud.setImageResource(cloudUnit.resId);
                ivCloud.setX(cloudUnit.x);
                ivCloud.setVisibility(View.VISIBLE);
            }
        }

        vine.setupViews(view.findViewById(R.id.item_svv_vine), ivFruit, svv -> {
            if (mFruitClickCallback != null) {
                // The tap point is the row's offset in its parent plus the vine view's offset in
                // the row.
                float vx = view.getX() + svv.getX();
                float vy = view.getY() + svv.getY();
                mFruitClickCallback.onFruitClick(item, vx, vy);
            }
        });
    }

    protected void hillItemViewOnUpdate(View view, Item item, @Nullable String cmd) {
        log("hillItemViewOnUpdate");
    }

    protected  void topMarginItemViewOnUpdate(View view, Item item, @Nullable String cmd) {
        log("topMarginItemViewOnUpdate");

        View emptyView = view.findViewById(R.id.item_v_empty);
        if (emptyView != null) {
            ViewGroup.LayoutParams lps = emptyView.getLayoutParams();
            // The top spacer is 40% of the screen height minus the status bar; for example, 2000
            // px with a 100 px bar gives 760 px.
            lps.height = (int) ((SScreen.screenHeight - SScreen.statusBarHeight) * 0.4f);
            emptyView.setLayoutParams(lps);
        }
    }

    void setFruitClickCallback(FruitClickCallback callback) {
        mFruitClickCallback = callback;
    }

    void setupCloud(int index) {
        if (index < 0) return;

        int maxIndex = 0;
        // SparseArray keys are kept in ascending order, so the last key is the highest index with
        // a cloud; with no clouds counting starts at 0, so the first cloud can be no earlier than
        // index 5.
        if (mCloudUnits.size() > 0) maxIndex = mCloudUnits.keyAt(mCloudUnits.size() - 1);
        // Indexes at or below the last cloud are also rejected, so clouds are only added moving
        // forward.
        if (index < maxIndex + CLOUD_PITCH_MIN) return;
        maxIndex += CLOUD_PITCH_MAX;
        // Below the max pitch a cloud is placed only half of the time
        if (index < maxIndex && Math.random() >= 0.5) return;

        CloudUnit cloudUnit = new CloudUnit();
        float width = SScreen.dpToPx(CLOUD_WIDTH_DP);
        // The cloud starts either at the left edge or at 55% of the screen width, plus a random
        // part of (45% of width minus cloud width); at 1080 px with a 270 px cloud, x falls in [0,
        // 216) or [594, 810).
        cloudUnit.x = ((Math.random() > 0.5 ? 0 : SScreen.screenWidth * 0.55f)
                + (SScreen.screenWidth * 0.9f / 2f - width) * (float) Math.random());
        // Math.random() is below 1, so the index is 0 or 1 and stays inside CLOUD_IMG.
        cloudUnit.resId = CLOUD_IMG[(int) (CLOUD_IMG.length * Math.random())];
        mCloudUnits.put(index, cloudUnit);
    }

    void hideFruit(Item item) {
        int index = getPosition(item);
        // Only the row at this item's position is notified.
        notify(index, CMD_HIDE_FRUIT);
    }

    void updateItem(int index, Vine vine) {
        // A fresh ItemData replaces the row's data object instead of editing the old one.
        VinesListView.ItemData itemData = new VinesListView.ItemData();
        itemData.vine = vine;
        updateItemData(index, itemData);
    }

    static Item newHillItem() {
        VinesListView.ItemData itemData = new VinesListView.ItemData();
        return new Item(ITEM_TYPE_HILL, itemData);
    }

    static Item newTopMarginItem() {
        VinesListView.ItemData itemData = new VinesListView.ItemData();
        return new Item(ITEM_TYPE_TOP_MARGIN, itemData);
    }

    static Item newItem(Vine vine) {
        // A null vine gives a null item instead of a row the update would skip.
        if (vine == null) return null;

        VinesListView.ItemData itemData = new VinesListView.ItemData();
        itemData.vine = vine;

        return new Item(itemData);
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
