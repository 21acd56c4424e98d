/*
 * Drives the vine garden. It loads rows from DataController into an SListView, levels up vines and
 * may add a new one on each watering, expires uncollected fruit, and collects fruit when a ripe
 * one is tapped. Vine ids map to list positions in reverse, with one non-vine row above the vines
 * and one below, so lookups go through getVineItemIndex. Changes to a Vine are saved through
 * DataController and refreshed in the list. panningToTop scrolls to the top in timed steps and
 * reports completion to a delegate.
 */
package com.velsadex.klik8;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class VinesWorld {
    private static final String TAG = "VinesWorld";
    private static final boolean DEBUG = false;

    /**
     * List index where new vines go: just below the first non-vine row, so grow() puts the newest
     * vine on top.
     */
    private static final int VINE_TOP_ID = 1;
    private static final int WATER_SCORE = 1;
    /**
     * These four tables are indexed by the level from getLevel, 0 to 7. Fruit earns points only
     * from level 4 (2 points) up to level 7 (15 points).
     */
    private static final int[] GATHER_SCORE = {0, 0, 0, 0, 2, 4, 8, 15};
    /**
     * Chance per grow() that a vine moves up a level. It is 0 at level 7, which stops growth there
     * and keeps levels inside these tables.
     */
    private static final float[] UPGRADE_CHANCE = {0.1f, 1f, 1f, 1f, 1f, .3f, .15f, 0}; //chance
    /**
     * Chance, read from the newest vine's level, that grow() adds a vine; below level 3 it is 0.
     */
    private static final float[] NEW_VINE_CHANCE = {0, 0, 0, .3f, .3f, .3f, 0.3f, 0.3f};
    /**
     * Power given on reaching a level; timeoutDismissFruit clears the fruit once timeOutDay has
     * counted up to this value.
     */
    private static final int[] INITIAL_POWER = {-1, 2, 2, 2, 2, 3, 3, 4};

    private static final int TIME_TICK_INTERVAL = 60;

    private ImageView mIvFruit;

    private final MainActivity mOwner;
    private List<SListViewItem> mVineItemList;
    private SListView mVineWorld;
    private AnimatorSet mAnimatorSet;

    private boolean mEnabled = true;

    private final VineItem.FruitOnClickListener mFruitOnClickListener = new VineItem.FruitOnClickListener() {
        @Override
        public void fruitOnClick(int vineId, View fruit, float x, float y) {
            if (!mEnabled) return;

            mOwner.hideBird();

            int vineIndex = getVineItemIndex(vineId);
            VineItem vineItem = (VineItem) mVineItemList.get(vineIndex);
            if (vineItem != null) {
                // Example: power 3 and fruitId 4 give level 5, worth 4 points. Below level 4 the
                // tap only hides the bird.
                int level = getLevel(vineItem.vine.power, vineItem.vine.fruitId);
                int score = GATHER_SCORE[level];
                if (score > 0) {
                    // Ending the previous flight runs its end listener, which removes that flying
                    // image before mIvFruit is replaced.
                    if (mAnimatorSet != null) {
                        mAnimatorSet.end();
                        mAnimatorSet = null;
                    }
                    // The tapped fruit is hidden, and a copy is added to the front layer at the
                    // tap point so it can fly to the score.
                    fruit.setVisibility(View.INVISIBLE);
                    View v = mOwner.findViewById(R.id.iv_fruit);
                    mIvFruit = new ImageView(mOwner);
                    mIvFruit.setImageResource(vineItem.vine.getFruitImgId());
                    mIvFruit.setX(x);
                    mIvFruit.setY(y);
                    RelativeLayout layTop = mOwner.findViewById(R.id.lay_front);
                    layTop.addView(mIvFruit);

                    Collection<Animator> animators = new ArrayList<>();

                    mAnimatorSet = new AnimatorSet();
                    ObjectAnimator objXAnim = new ObjectAnimator();
                    objXAnim.setTarget(mIvFruit);
                    objXAnim.setPropertyName("translationX");
                    // The copy comes to rest at the centre of the iv_fruit view, less half the
                    // fruit image size.
                    objXAnim.setFloatValues(mIvFruit.getX(),v.getX() + v.getWidth()/2.0f - vineItem.vine.getFruitImgSize()/2.0f);
                    animators.add(objXAnim);
                    ObjectAnimator objYAnim = new ObjectAnimator();
                    objYAnim.setTarget(mIvFruit);
                    objYAnim.setPropertyName("translationY");
                    objYAnim.setFloatValues(mIvFruit.getY(),v.getY() + v.getHeight()/2.0f - vineItem.vine.getFruitImgSize()/2.0f);
                    animators.add(objYAnim);

                    mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
                    mAnimatorSet.setDuration(300);
                    mAnimatorSet.removeAllListeners();
                    mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            RelativeLayout layTop = mOwner.findViewById(R.id.lay_front);
                            layTop.removeView(mIvFruit);
                            mIvFruit = null;
                            mAnimatorSet = null;
                            mOwner.setScore();
                        }
                    });
                    mAnimatorSet.playTogether(animators);
                    mAnimatorSet.start();

                    // The score is stored at once; the flight's end listener only refreshes the
                    // score shown on screen.
                    DataController dc = DataController.getInstance(mOwner);
                    dc.addScore(score);

                    // Clearing fruitId and power drops the vine to level 0, and the reset is
                    // saved.
                    vineItem.vine.fruitId = -1;
                    vineItem.vine.power = -1;
                    vineItem.vine.timeOutDay = 0;

                    dc.editVine(vineItem.vine);

                    mOwner.showIncScore(score, x, y);
                }
            }
        }
    };

    VinesWorld(MainActivity owner) {
        mOwner = owner;
        init();
    }

    private void init() {
        DataController dc = DataController.getInstance(mOwner);
        mVineItemList = dc.getVineList(mOwner, mFruitOnClickListener);
        mVineWorld = mOwner.findViewById(R.id.slv_vines_world);
        mVineWorld.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mVineWorld.init(mVineItemList, VineItem.getLayoutResMap());

        // Vine id 0 is the bottom vine row, so the view opens there.
        mVineWorld.scrollToPosition(getVineItemIndex(0));
    }

    /**
     * Inverse of getVineItemIndex: with 5 rows, index 1 is id 2 and index 3 is id 0.
     */
    private int getVineId(int index) {
        return mVineItemList.size() - 1 - index - 1;
    }

    /**
     * Ids count up from the bottom vine row: with 5 rows (3 vines), id 0 is at index 3 and id 2 is
     * at index 1.
     */
    private int getVineItemIndex(int vineId) {
        return mVineItemList.size() - 1 - 1 - vineId;
    }

    public int size() {
        if (mVineItemList == null) return 0;
        // The two non-vine rows are not counted.
        return mVineItemList.size() - 1 - 1;
    }

    private int getLevel(VineItem vi) {
        if (vi == null) return 0;
        return getLevel(vi.vine.power, vi.vine.fruitId);
    }

    private int getLevel(int power, int fruitId) {
        // A vine without power is level 0. Otherwise fruitId 0 is level 1, fruitId 1 is level 2,
        // and so on.
        return power > 0 ? 1 + fruitId : 0;
    }

    /**
     * Each watering scores WATER_SCORE, tries to level up every vine, and may then add a vine on
     * top.
     */
    void grow() {
        DataController dataController = DataController.getInstance(mOwner);
        dataController.addScore(WATER_SCORE);
        mOwner.setScore();

        int count = mVineItemList.size();
        boolean isTypeA;
        float anchor;
        // More than two rows means at least one vine exists. The newest vine's isTypeA and anchor
        // are passed to the next vine.
        if (count > 2) {
            count -= 2;
            int index = count - 1;
            VineItem item;
            log("LAST ITEM INDEX " + getVineItemIndex(index));
            item = (VineItem)mVineItemList.get(getVineItemIndex(index));
            isTypeA = item.vine.isTypeA;
            anchor = item.vine.getAnchor();

            for (int i = 0; i < count; i++) {
                item = (VineItem)mVineItemList.get(getVineItemIndex(i));
                int level = getLevel(item);
                // A fresh vine (age 0) with no fruit always starts fruit; others level up by
                // chance. Example: level 1 (fruitId 0, power 2) has chance 1, so it becomes
                // fruitId 1, level 2, power 2.
                if ((item.vine.age == 0 && level == 0) || Math.random() < UPGRADE_CHANCE[level]) {
                    if (item.vine.power <= 0) {
                        item.vine.fruitId = 0; //init
                        level = 1;
                    } else {
                        item.vine.fruitId++; //upgrade
                        level++;
                    }

                    item.vine.power = INITIAL_POWER[level];

                    int vineItemIndex = getVineItemIndex(i);
                    mVineItemList.set(vineItemIndex, item);
                    mVineWorld.notifyDataChanged(vineItemIndex);

                    dataController.editVine(item.vine);
                }
            }

            // The newest vine is read again because the loop may have leveled it. At levels 3 to 7
            // there is a 30% chance of a new vine.
            item = (VineItem)mVineItemList.get(getVineItemIndex(index));
            int level = getLevel(item);
            if (Math.random() >= NEW_VINE_CHANCE[level]) return;
        } else {
            // With no vines, the first one starts at the root anchor with id 0.
            anchor = Vine.getRootAnchor(mOwner);
            count = 0;
            isTypeA = false;
        }

        Vine vine = new Vine(isTypeA, anchor);
        // The new id is the vine count, one above the newest id, so ids keep rising for setCould's
        // spacing.
        VineItem vineItem = new VineItem(count, vine);
        vineItem.setCould(mOwner);
        vineItem.setFruitOnClickListener(mFruitOnClickListener);
        // Inserting at index 1 shifts the older rows down by one while the list grows by one, so
        // every id still maps to its row.
        mVineItemList.add(VINE_TOP_ID, vineItem);
        mVineWorld.setItemList(mVineItemList);
        mVineWorld.smoothScrollToPosition(0);

        dataController.addVine(vine);
    }

    void timeoutDismissFruit() {
        // Each call counts one tick for every fruiting vine. With power 2, timeOutDay goes 0, 1, 2
        // over the first two calls, and the third call clears the fruit.
        int count = mVineItemList.size() - 2;
        DataController dataController = DataController.getInstance(mOwner);
        for (int i = 0; i < count; i++) {
            VineItem vineItem = (VineItem)mVineItemList.get(getVineItemIndex(i));

            log("id: " + i + " 权值 " + getLevel(vineItem) + " power " + vineItem.vine.power + " timeOutDay " + vineItem.vine.timeOutDay);

            if (vineItem.vine.power > 0) {
                if (vineItem.vine.timeOutDay == vineItem.vine.power) {
                    vineItem.vine.timeOutDay = 0;
                    vineItem.vine.fruitId = -1;
                    vineItem.vine.power = -1;
                }
                else {
                    vineItem.vine.timeOutDay++;
                }
            }

            // Every vine is refreshed and saved, whether it changed or not.
            int vineItemIndex = getVineItemIndex(i);
            mVineItemList.set(vineItemIndex, vineItem);
            mVineWorld.notifyDataChanged(vineItemIndex);

            dataController.editVine(vineItem.vine);
        }
    }

    void goTop() {
        if (mVineWorld != null) mVineWorld.scrollToPosition(0);
    }

    /**
     * Turns off both fruit taps, through mEnabled, and the list itself.
     */
    void setEnabled(boolean enable) {
        mEnabled = enable;
        mVineWorld.setEnabled(mEnabled);
    }

    interface PanningToTopDoneDelegate {
        void done();
    }

    private SHandler mHandler;
    private Runnable mRunnable;
    /**
     * Read by the runnable on every tick, so a later call's speed replaces an earlier one.
     */
    private int mCameraTopSpeed;

    void panningToTop(PanningToTopDoneDelegate delegate) {
        float itemHeight = mOwner.getResources().getDimension(R.dimen.item_vine_bar_height);
        float cameraTopSpeedDamp;
        if (mVineItemList.size() < 100) {
            cameraTopSpeedDamp = 25;
        } else if (mVineItemList.size() < 1000) {
            cameraTopSpeedDamp = 41.666668f;
        } else {
            cameraTopSpeedDamp = 58.333332f;
        }
        // Step size grows with the list and is damped more for long lists. Item height 100 px and
        // 50 rows give 100*50/25 = 200 px per tick; 500 rows give 100*500/41.67, about 1200 px.
        mCameraTopSpeed = (int)(itemHeight * mVineItemList.size() / cameraTopSpeedDamp);

        if (mHandler == null) mHandler = new SHandler();
        // A pan still running stops, so only this call's delegate is told when the top is reached.
        if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
        // Scrolls up one step every TIME_TICK_INTERVAL ms until the first row is reached. It then
        // settles with a smooth scroll and tells the delegate once.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mVineWorld.getPosition() > 0) {
                    mVineWorld.scrollBy(0, -mCameraTopSpeed);
                    mHandler.postDelayed(this, TIME_TICK_INTERVAL);
                } else {
                    mVineWorld.smoothScrollToPosition(0);
                    if (delegate != null) delegate.done();
                }
            }
        };

        // The first step runs after 10 ms.
        mHandler.postDelayed(mRunnable, 10);
    }

    private void growingMovie() {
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
