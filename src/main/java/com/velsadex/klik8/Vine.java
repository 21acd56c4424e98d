/*
 * Describes one vine segment: which vine image it uses, whether it carries a fruit, and where it
 * sits relative to a horizontal anchor in pixels. Per-image dp tables for the two vine types give
 * each image's top and bottom anchor, fruit attach point and fruit center, and getAnchor and
 * setupViews turn these into pixel positions. Out-of-range image indexes are reset before every
 * table lookup, so index values always stay inside the tables.
 */
package com.velsadex.klik8;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SVineFruitView;

public class Vine {
    private static final String TAG = "Vine";
    private static final boolean DEBUG = false;

    public static final boolean ROOT_IS_TYPE_A = false;
    public static final int POWER_NO_LIMIT = -1;

    /**
     * Outside every valid image index, so passing it makes the constructor pick a random image.
     */
    private static final int NEW_VINE = -1;
    @SuppressWarnings("SpellCheckingInspection")
    private static final int[] VINE_IMG_A = new int[]{ R.drawable.img_vine_a_01, R.drawable.img_vine_a_02, R.drawable.img_vine_a_03 };
    /**
     * The dp tables below are parallel to VINE_IMG_A and are indexed by img.
     */
    private static final float[] VINE_IMG_ANCHOR_TOP_A = new float[]{ 6, 0, 7 };
    private static final float[] VINE_IMG_ANCHOR_BOTTOM_A = new float[]{ 13, 7, 14 };
    private static final float[] VINE_IMG_ANCHOR_X_A = new float[]{ 12, 6.5f, 12.5f };
    private static final float[] VINE_IMG_ANCHOR_Y_A = new float[]{ 0, 0, 0 };
    private static final float[] VINE_IMG_CENTER_X_A = new float[]{ 32, 30, 31 };
    private static final float[] VINE_IMG_CENTER_Y_A = new float[]{ 34.5f, 27.5f, 37.5f };
    @SuppressWarnings("SpellCheckingInspection")
    private static final int[] VINE_IMG_B = new int[]{ R.drawable.img_vine_b_01, R.drawable.img_vine_b_02, R.drawable.img_vine_b_03 };
    /**
     * The dp tables below are parallel to VINE_IMG_B and are indexed by img.
     */
    private static final float[] VINE_IMG_ANCHOR_TOP_B = new float[]{ 63, 53, 58 };
    private static final float[] VINE_IMG_ANCHOR_BOTTOM_B = new float[]{ 56, 46, 51 };
    private static final float[] VINE_IMG_ANCHOR_X_B = new float[]{ 10.5f, 4.5f, 5.5f };
    private static final float[] VINE_IMG_ANCHOR_Y_B = new float[]{ 0, 0, 0 };
    private static final float[] VINE_IMG_CENTER_X_B = new float[]{ 28, 24.5f, 28.5f };
    private static final float[] VINE_IMG_CENTER_Y_B = new float[]{ 36.5f, 26.5f, 36 };
    private static final int[] FRUIT_IMG = new int[]{ R.drawable.img_fruit_01, R.drawable.img_fruit_02, R.drawable.img_fruit_03,
            R.drawable.img_fruit_04, R.drawable.img_fruit_05, R.drawable.img_fruit_06, R.drawable.img_fruit_07 };
    /**
     * Fruit sizes in dp, parallel to FRUIT_IMG.
     */
    private static final int[] FRUIT_IMG_SIZE = new int[]{ 8, 10, 15, 15, 15, 15, 28 };

    private static final float ROOT_ANCHOR = 36; //dp!!!
    public static final int FRUIT_NOT_EXIST = -1;

    public int age;
    public int img;
    public int fruitId;
    public int power;
    public int createAt;
    public int id;
    public boolean isTypeA;
    public int timeOutDay;

    private final float mAnchor;

    public Vine(float anchor) {
        mAnchor = anchor;
        timeOutDay = 0;
    }

    @SuppressWarnings("SameParameterValue")
    public Vine(boolean alternatively, float anchor) {
        // Builds a vine with a random image, no fruit and power -1; the type is the inverse of the
        // flag passed in.
        this(NEW_VINE, !alternatively, anchor, -1, -1);
    }

    public Vine(int img, boolean isType_A, float anchor, int fruitId, int power) {
        int maxImgCount = isType_A ? VINE_IMG_A.length : VINE_IMG_B.length;
        // A random pick stays below the count, for example 3 images and a random 0.7 gives index
        // 2.
        if (img < 0 || img >= maxImgCount) img = (int)(maxImgCount * Math.random());
        // Only too-large ids are mapped to FRUIT_NOT_EXIST; negative ids are kept and treated as
        // no fruit by the getters and setupViews.
        if (fruitId >= FRUIT_IMG_SIZE.length) fruitId = FRUIT_NOT_EXIST;
        this.img = img;
        this.fruitId = fruitId;
        isTypeA = isType_A;
        this.power = power;
        createAt = SDateTime.getEpochTime();
        mAnchor = anchor;
        timeOutDay = 0;
    }

    /**
     * Returns mAnchor shifted by this image's top anchor minus its bottom anchor, each converted
     * to whole pixels separately; at density 2, type A image 0 gives 12 - 26, so mAnchor - 14.
     */
    public float getAnchor() {
        int anchorId;
        if (isTypeA) {
            if (this.img < 0 || this.img >= VINE_IMG_A.length) this.img = 0;
            anchorId = (int)SScreen.dpToPx(VINE_IMG_ANCHOR_TOP_A[this.img]) -
                    (int)SScreen.dpToPx(VINE_IMG_ANCHOR_BOTTOM_A[this.img]);
        } else {
            if (this.img < 0 || this.img >= VINE_IMG_B.length) this.img = 0;
            anchorId = (int)SScreen.dpToPx(VINE_IMG_ANCHOR_TOP_B[this.img]) -
                    (int)SScreen.dpToPx(VINE_IMG_ANCHOR_BOTTOM_B[this.img]);
        }
        return mAnchor + anchorId;
    }

    public int getFruitImgId() {
        // Any missing or out-of-range fruit id falls back to the first fruit image;
        // getFruitImgSize does the same with sizes.
        if (fruitId < 0 || fruitId >= FRUIT_IMG_SIZE.length) return FRUIT_IMG[0];
        return FRUIT_IMG[fruitId];
    }

    public int getFruitImgSize() {
        if (fruitId < 0 || fruitId >= FRUIT_IMG_SIZE.length) return FRUIT_IMG_SIZE[0];
        return FRUIT_IMG_SIZE[fruitId];
    }

    public void setupViews(SVineFruitView ivVine, ImageView ivFruit, View.OnClickListener listener) {
        if (ivVine != null) {
            int vineImgId;
            float vineBottom, vinePointX, vinePointY, fruitCenterX, fruitCenterY;
            if (isTypeA) {
                if (this.img < 0 || this.img >= VINE_IMG_A.length) this.img = 0;
                vineImgId = VINE_IMG_A[this.img];
                vineBottom = VINE_IMG_ANCHOR_BOTTOM_A[this.img];
                vinePointX = VINE_IMG_ANCHOR_X_A[this.img];
                vinePointY = VINE_IMG_ANCHOR_Y_A[this.img];
                fruitCenterX = VINE_IMG_CENTER_X_A[this.img];
                fruitCenterY = VINE_IMG_CENTER_Y_A[this.img];
            } else {
                if (this.img < 0 || this.img >= VINE_IMG_B.length) this.img = 0;
                vineImgId = VINE_IMG_B[this.img];
                vineBottom = VINE_IMG_ANCHOR_BOTTOM_B[this.img];
                vinePointX = VINE_IMG_ANCHOR_X_B[this.img];
                vinePointY = VINE_IMG_ANCHOR_Y_B[this.img];
                fruitCenterX = VINE_IMG_CENTER_X_B[this.img];
                fruitCenterY = VINE_IMG_CENTER_Y_B[this.img];
            }
            ivVine.setImageResource(vineImgId);
            vineBottom = SScreen.dpToPx(vineBottom);
            // Places the vine so its bottom anchor point lands on mAnchor.
            ivVine.setX(mAnchor - vineBottom);

            if (ivFruit != null) {
                // INVISIBLE rather than GONE keeps the fruit view's layout space when there is no
                // fruit or power is not positive.
                if (fruitId < 0 || fruitId >= FRUIT_IMG_SIZE.length || power <= 0) {
                    ivFruit.setVisibility(View.INVISIBLE);
                } else {
                    ivFruit.setImageResource(FRUIT_IMG[fruitId]);
                    ivFruit.setVisibility(View.VISIBLE);
                    float ivX = mAnchor - vineBottom + SScreen.dpToPx(vinePointX);
                    float ivY = SScreen.dpToPx(vinePointY);
                    // The padding offsets the image so its middle falls on the fruit center; for
                    // type A image 0 with fruit 6 (28 dp) that is 18 dp left and 20.5 dp top.
                    ivFruit.setPadding((int)SScreen.dpToPx(fruitCenterX - FRUIT_IMG_SIZE[fruitId] / 2.f),
                            (int)SScreen.dpToPx(fruitCenterY - FRUIT_IMG_SIZE[fruitId] / 2.f), 0, 0);
                    ivFruit.setX(ivX);
                    ivFruit.setY(ivY);
                    ivFruit.setOnClickListener(listener);
                }
            }
        }
    }

    /**
     * Centers the root image in the screen and adds 36 dp; 1080 px wide, a 400 px root and density
     * 3 give 340 + 108 = 448.
     */
    public static int getRootAnchor(Context context) {
        return (int)((int)(SScreen.screenWidth -
                context.getResources().getDimension(R.dimen.root_img_width)) / 2 +
                SScreen.dpToPx(ROOT_ANCHOR));
    }

    @SuppressWarnings("unused")
    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
