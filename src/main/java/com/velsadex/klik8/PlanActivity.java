/*
 * Runs a daily plan screen where reminder times sit on a scrolling scale of 10-minute rows, and
 * the user drags a ball to add, move or remove a reminder. A long press on the cup counter starts
 * a new ball, and a long press on a marked scale row picks up that reminder; either path calls
 * startDrag and switches mState to SETTING. Touch moves feed dragMoving, which sets the highlight
 * row and the auto-scroll direction that TimeTickTask applies every 80 ms. Release calls endDrag,
 * which writes the change through mDc and plays the drop animation, whose end handler rebuilds the
 * scale and returns to IDLE.
 */
package com.velsadex.klik8;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.android.SVibrate;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PlanActivity extends SActivityBase {
    private static final String TAG = "PlanActivity";
    /**
     * The log in onTouch is not gated on this flag, so it logs on every touch event.
     */
    private static final boolean DEBUG = false;

    private static final int SCALE_SCROLL_PITCH = 1;

    /**
     * SETTING lasts from startDrag until the drop animation ends, and the buttons ignore clicks
     * while it holds.
     */
    private enum STATE {
        IDLE, SETTING
    }

    private STATE mState = STATE.IDLE;
    /**
     * Decides whether onPause plays the fade transition; onResume sets it back to true.
     */
    private boolean mNextBackToMain = true;
    private DataController mDc;
    private SHandler mHandler;
    /**
     * Reloaded from mDc after each drop, so it reflects adds, moves and removals.
     */
    private List<Integer> mClockSet;
    private boolean mMuted = false;
    /**
     * Holds -1, 0 or 1, set by dragMoving and read by scaleScroll on each tick.
     */
    private int mScaleScrollPitch = 0;

    private TextView mTvCupNum;
    private ImageView mIvDrag;
    private RelativeLayout mLayDragMask, mLayDragHighlight, mLayDragFrom;

    private SListView mScale;
    private List<SListViewItem> mScaleItemList;

    /**
     * Built once, on the first drag, from the drag mask's bounds.
     */
    private Rect mRectScaleUp, mRectScaleDown, mRectTarget;
    /**
     * -1 means no row is highlighted; otherwise it is a scale position that can run past the list
     * size.
     */
    private int mHighlightIndex;
    /**
     * The last raw touch position, which the long-click handlers read because they get no event of
     * their own.
     */
    private float mDragX, mDragY;
    /**
     * Null when the ball is a new cup rather than a reminder picked up from the scale.
     */
    private ScaleItem mMovingItem;
    /**
     * True between the start and end of the drop animation.
     */
    private boolean mDropping;

    /**
     * Holds the activity only weakly, so the posted task does not keep it reachable.
     */
    private static class TimeTickTask implements Runnable {
        private final WeakReference<PlanActivity> mRefSettings;
        TimeTickTask(PlanActivity settings) {
            super();
            mRefSettings = new WeakReference<>(settings);
        }

        @Override
        public void run() {
            PlanActivity act = mRefSettings.get();
            if (act  != null) {
                if (act.mState == STATE.SETTING) {
                    act.scaleScroll();
                }
                // Reposts itself while the activity is reachable, so it ticks in every state and
                // scrolls only in SETTING.
                act.mHandler.postDelayed(this, 80);
            }
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        if (DEBUG) Log.i(TAG, "onCreate");
        super.onCreate(state);

        setContentView(R.layout.activity_plan);

        mDc = DataController.getInstance(this);
        // The callback shows the plan red dot when its argument is true and hides it otherwise.
        rdm.registerMenu(2, 196608, (id)->{
            View redDot = findViewById(R.id.v_plan_red_dot);
            if (id) redDot.setVisibility(View.VISIBLE);
            else redDot.setVisibility(View.INVISIBLE);
        });

        mState = STATE.IDLE;
        // A notify-ways value of 0 counts as muted.
        mMuted = (Configs.getNotifyWays() == 0);
        mClockSet = mDc.getNotifyList();
        mHighlightIndex = -1;

        mLayDragMask = findViewById(R.id.lay_drag_mask);
        mLayDragMask.setVisibility(View.INVISIBLE);
        mLayDragHighlight = findViewById(R.id.lay_drag_highlight);
        mLayDragHighlight.setVisibility(View.INVISIBLE);
        mLayDragFrom = findViewById(R.id.lay_drag_from);
        mLayDragFrom.setVisibility(View.INVISIBLE);

        findViewById(R.id.sib_plan_mute).setOnClickListener((v)->{
            if (mState != STATE.IDLE) return;
            mMuted = !mMuted;
            // Unmuting writes 3 and muting writes 0, which matches how mMuted is read back in
            // onCreate.
            Configs.setNotifyWays(mMuted ? 0 : 3);
            Params.upload(this);
            updateMute();
            if (!mMuted) {
                int tone = Configs.getTone();
                // Stopping first keeps the preview tone from overlapping a sound that is still
                // playing.
                SNotifySounds.getInstance().stop();
                SNotifySounds.getInstance().play(Configs.getToneId(tone));
            }
        });
        findViewById(R.id.sib_plan_report).setOnClickListener((v)->{
            if (mState != STATE.IDLE) return;
            startActivity(new Intent(PlanActivity.this, ReportsActivity.class));
        });
        findViewById(R.id.sib_switch).setOnClickListener((v)->{
            if (mState == STATE.SETTING) return;
            finish();
        });
        findViewById(R.id.sib_plan_settings).setOnClickListener((v)->{
            if (mState == STATE.SETTING) return;
            // Cleared so that onPause skips the fade transition when settings opens on top of this
            // screen.
            mNextBackToMain = false;
            startActivity(new Intent(PlanActivity.this, SettingsActivity.class));
        });

        mTvCupNum = findViewById(R.id.tv_cup_num);
        mTvCupNum.setText(String.valueOf(mClockSet.size()));
        mTvCupNum.setOnLongClickListener((v)->{
            if (mState != STATE.IDLE) return false;
            // A new cup can be dragged out only while fewer than NOTIFY_MAX are set. mDragX and
            // mDragY come from the touch listener, which records the raw position before the long
            // click fires.
            if (mClockSet.size() < DataController.NOTIFY_MAX) {
                startDrag(mDragX, mDragY);
                return true;
            }
            else return false;
        });
        mTvCupNum.setOnTouchListener(mOnTouchListener);

        setupScale();

        mHandler = new SHandler();
        mHandler.postDelayed(new TimeTickTask(this), 500);
    }

    /**
     * Shared by the cup counter and the scale; it returns true only in SETTING, so while idle the
     * events still reach long clicks and list scrolling.
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            Log.i(TAG, "onTouch" + ev.getAction());
            // Recorded on every action, before the switch, so that ACTION_DOWN has already stored
            // the position a later long click uses.
            mDragX = ev.getRawX();
            mDragY = ev.getRawY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // An up or cancel outside a drag is left to the view.
                    if (mState != STATE.SETTING) return false;
                    endDrag(mDragX, mDragY);
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mState != STATE.SETTING) return false;
                    if (mIvDrag != null) {
                        mIvDrag.setX(mDragX);
                        mIvDrag.setY(mDragY);
                    }
                    dragMoving(mDragX, mDragY);
                    return true;
                }
            }
            // Any other action, such as ACTION_DOWN, is consumed only during a drag.
            return mState == STATE.SETTING;
        }
    };

    @Override
    protected void onResume(){
        if (DEBUG) Log.i(TAG, "onResume");
        super.onResume();

        // The drag ball is created once and added to the root layout, so a drag can start only
        // after the first onResume.
        if (mIvDrag == null) {
            mIvDrag = new ImageView(this);
            mIvDrag.setImageResource(R.drawable.img_water_polo_s);
            RelativeLayout lay = findViewById(R.id.activity_plan);
            lay.addView(mIvDrag);
            mIvDrag.setVisibility(View.INVISIBLE);
        }

        mNextBackToMain = true;
        updateMute();
    }

    @Override
    protected void onPause(){
        if (DEBUG) Log.i(TAG, "onPause");
        super.onPause();
        // Plays the fade only when leaving for somewhere other than settings.
        if (mNextBackToMain)
            overridePendingTransition(R.anim.anim_settings_fade_in, 0);
    }

    @Override
    protected void onDestroy() {
        if (DEBUG) Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    private void updateMute() {
        ImageView mute = findViewById(R.id.sib_plan_mute);
        if (mMuted) mute.setImageResource(R.drawable.btn_static_music);
        else mute.setImageResource(R.drawable.btn_music);
    }

    private void setupScale() {
        // Scrolls to the current time's row; -1 means no row was counted and the scale stays where
        // it is.
        int pos = updateScale();
        if (pos >= 0) {
            mScale.scrollToPosition(pos);
        }
    }

    private int updateScale() {
        int scale = -1;
        mScaleItemList = new ArrayList<>();

        // scale ends as the index of the row holding the current clock: for nowClock 125 the rows
        // 0 to 120 are counted, 13 in all, giving 12, the row for 120.
        int nowClock = SDateTime.getClock(SDateTime.getEpochTime());
        int wds = mDc.getTodayCount();
        boolean alpha;
        // One scale item for every 10 minutes of the day
        for (int i = 0; i < 1440; i += 10) {
            if (nowClock > i) scale++;
            // A big mark falls on every row whose clock is a multiple of 120, 12 in all.
            int bigMark = ((i % 120) == 0) ? 1 : 0;
            boolean water = mClockSet.contains(i);
            if (water) {
                // Alpha goes to the first wds reminder rows in clock order; the later reminder
                // rows get false.
                if (wds > 0) {
                    alpha = true;
                    wds--;
                } else {
                    alpha = false;
                }
            } else {
                alpha = false;
            }
            // Row type is 3 on the hour, 2 on the half hour and 1 otherwise.
            int type = 1;
            if (i % 60 == 0) type = 3;
            else if (i % 30 == 0) type = 2;
            ScaleItem item = new ScaleItem(type, bigMark, i, water, alpha);
            // A long press on a reminder row picks it up; on any other row it clears mMovingItem
            // and lets the press through.
            item.setEventHandler((it) -> {
                if (mState != STATE.IDLE) return false;
                if (it.Water) {
                    mMovingItem = it;
                    setMovingSrc();
                    float barHeight = getResources().getDimension(R.dimen.item_scale_bar_height);
                    // dragY is the row's offset from the top visible row: position 55 with the
                    // scale at 50 and a 40 px bar gives 200.
                    float dragY = (mMovingItem.position - mScale.getPosition()) * barHeight;
                    startDrag(mDragX, dragY);
                } else {
                    mMovingItem = null;
                    return false;
                }
                return true;
            });
            mScaleItemList.add(item);
        }

        // The list view is found and set up only on the first call; later calls only replace its
        // items.
        if (mScale == null) {
            mScale = findViewById(R.id.slv_plan_scale);
            mScale.setLoopedCnt(2);
            mScale.setOnTouchListener(mOnTouchListener);
            mScale.init(mScaleItemList, ScaleItem.getLayoutResMap());
        }
        else {
            mScale.setItemList(mScaleItemList);
        }

        return scale;
    }

    private void setTargetRect() {
        // Deferred to the first drag so the mask has been laid out and its bounds are real.
        if (mRectTarget == null) {
            int l = mLayDragMask.getLeft();
            int t = mLayDragMask.getTop();
            int r = mLayDragMask.getRight();
            int b = mLayDragMask.getBottom();
            mRectTarget = new Rect(l, t, r, b);
            // The top and bottom 45 dp of the mask are the bands that trigger auto-scroll.
            mRectScaleUp = new Rect(l, t, r, (int) (t + SScreen.dpToPx(45)));
            mRectScaleDown = new Rect(l, (int) (b - SScreen.dpToPx(45)), r, b);
        }
    }

    private void startDrag(float x, float y) {
        // Entering SETTING blocks the buttons and makes the shared touch listener consume moves
        // and the release.
        mState = STATE.SETTING;
        mLayDragMask.setVisibility(View.VISIBLE);
        setTargetRect();
        // Manual scrolling stays off until the drop ends; only scaleScroll moves the scale during
        // a drag.
        mScale.setScrollEnabled(false);
        mScale.scrollToPosition(mScale.getPosition());
        mIvDrag.setVisibility(View.VISIBLE);
        // The last drop left the ball shrunk to one bar.
        mIvDrag.setScaleX(1);
        mIvDrag.setScaleY(1);
        mIvDrag.setX(mDragX);
        mIvDrag.setY(mDragY);
        // The ball is placed from mDragX and mDragY; x and y only decide whether a row starts
        // highlighted.
        if (mRectTarget.contains((int)x, (int)y)) {
            setHighlight(y);
        }
        else {
            clearHighlight();
        }
        // Vibrates for 300 ms when a drag starts.
        SVibrate.vibrate(this, 300);
    }

    private void endDrag(float x, float y) {
        // A release while the ball is still dropping ends nothing more.
        if (mDropping) return;
        int duration;
        float targetX, targetY;
        float barHeight = getResources().getDimension(R.dimen.item_scale_bar_height);
        // Releasing inside the mask commits the highlighted row; releasing outside it returns the
        // ball to the cup counter.
        if (mRectTarget.contains((int)x, (int)y)) {
            setHighlight(y);
            // The highlight index can run past 144 rows on the looped scale, so getScaleItem wraps
            // it.
            ScaleItem item = getScaleItem(mHighlightIndex);
            if (item != null) {
                // A picked-up reminder is moved from its old clock to the new one, and a new cup
                // adds one.
                if (mMovingItem != null) {
                    mDc.updateNotify(item.Clock, mMovingItem.Clock);
                } else {
                    mDc.addNotify(item.Clock);
                }
                DataController.updateServiceNotification(this);
                DataController.updateWidgets(this);
            }
            duration = 200;
            // Centers the ball on the highlighted row's water spot so that, once shrunk to one
            // bar, it lands on the row.
            targetX = mLayDragHighlight.getRight() - getResources().getDimension(R.dimen.item_scale_water_margin_end) - barHeight - (mIvDrag.getWidth() - barHeight) / 2f;
            targetY = (mHighlightIndex - mScale.getPosition()) * barHeight - (mIvDrag.getHeight() - barHeight) / 2f;
        }
        else {
            // A picked-up reminder dropped outside is deleted; a new cup dropped outside changes
            // nothing.
            if (mMovingItem != null) {
                mDc.removeNotify(mMovingItem.Clock);
                DataController.updateServiceNotification(this);
                DataController.updateWidgets(this);
            }
            duration = 300;
            // Aims the ball at the center of the cup counter.
            targetX = mTvCupNum.getX() + mTvCupNum.getWidth() / 2f;
            targetY = mTvCupNum.getY() + mTvCupNum.getHeight() / 2f;
        }
        // Cleared before the animation, since the change is already written and the end handler
        // reads only mDc.
        mMovingItem = null;
        playDropAnim(targetX, targetY, duration);
    }

    private void playDropAnim(float targetX, float targetY, int duration) {
        float barHeight = getResources().getDimension(R.dimen.item_scale_bar_height);

        Collection<Animator> animCollection = new ArrayList<>();
        ObjectAnimator propAnimator = new ObjectAnimator();
        propAnimator.setTarget(mIvDrag);
        propAnimator.setPropertyName("translationX");
        // Both translations start from the current X and Y and end at the computed target.
        propAnimator.setFloatValues(mIvDrag.getX(), targetX);
        animCollection.add(propAnimator);
        propAnimator = new ObjectAnimator();
        propAnimator.setTarget(mIvDrag);
        propAnimator.setPropertyName("translationY");
        propAnimator.setFloatValues(mIvDrag.getY(), targetY);
        animCollection.add(propAnimator);
        propAnimator = new ObjectAnimator();
        propAnimator.setTarget(mIvDrag);
        propAnimator.setPropertyName("scaleX");
        // Shrinks the ball to one bar: a 40 px bar and a 120 px wide ball end at scale 1/3.
        propAnimator.setFloatValues(1, barHeight / mIvDrag.getWidth());
        animCollection.add(propAnimator);
        propAnimator = new ObjectAnimator();
        propAnimator.setTarget(mIvDrag);
        propAnimator.setPropertyName("scaleY");
        propAnimator.setFloatValues(1, barHeight / mIvDrag.getHeight());
        animCollection.add(propAnimator);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateInterpolator());
        set.setDuration(duration);
        set.removeAllListeners();
        // The end handler undoes everything startDrag set and rebuilds the scale from the saved
        // reminders.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mDropping = false;
                mIvDrag.setVisibility(View.INVISIBLE);
                mLayDragMask.setVisibility(View.INVISIBLE);
                clearMovingSrc();
                clearHighlight();
                mState = STATE.IDLE;
                mClockSet = mDc.getNotifyList();
                mScale.setScrollEnabled(true);
                // The returned row is ignored here, so the scale keeps the scroll position the
                // user left it at.
                updateScale();
                mTvCupNum.setText(String.valueOf(mClockSet.size()));
            }
        });
        set.playTogether(animCollection);
        // Set before start so endDrag returns early until the end handler clears it.
        mDropping = true;
        set.start();
    }

    private ScaleItem getScaleItem(int index) {
        if ((mScaleItemList == null) || (mScaleItemList.size() == 0)) return null;
        // Wraps a looped position back onto the 144 rows: 150 gives 6, the row for clock 60.
        return (ScaleItem)mScaleItemList.get(index % mScaleItemList.size());
    }

    private void dragMoving(float x, float y) {
        // The bands lie inside the target rectangle, so they are checked first; each of the three
        // cases still highlights the row under the finger.
        if (mRectScaleUp.contains((int)x, (int)y)) {
            mScaleScrollPitch = -1;
            setHighlight(y);
        }
        else if (mRectScaleDown.contains((int)x, (int)y)) {
            mScaleScrollPitch = 1;
            setHighlight(y);
        }
        else if (mRectTarget.contains((int)x, (int)y)) {
            mScaleScrollPitch = 0;
            setHighlight(y);
        }
        else {
            mScaleScrollPitch = 0;
            clearHighlight();
        }
    }

    private void setHighlight(float y) {
        // The row under the finger is the whole number of bars below the mask top: top 100, y 230
        // and a 40 px bar give row 3, index 53 when the scale is at 50, and a highlight drawn at
        // 120.
        float relativeY = y - mLayDragMask.getTop();
        float barHeight = getResources().getDimension(R.dimen.item_scale_bar_height);
        int base = mScale.getPosition();
        int index = (int)(relativeY / barHeight);
        mHighlightIndex = base + index;
        mLayDragHighlight.setY(index * barHeight);
        mLayDragHighlight.setVisibility(View.VISIBLE);
    }

    private void clearHighlight() {
        mHighlightIndex = -1;
        mLayDragHighlight.setVisibility(View.INVISIBLE);
    }

    private void setMovingSrc() {
        if (mMovingItem == null) return;
        float barHeight = getResources().getDimension(R.dimen.item_scale_bar_height);
        float relativeY = (mMovingItem.position - mScale.getPosition()) * barHeight;
        // The source marker is hidden when the picked-up row has scrolled above the top or past
        // the mask bottom.
        if ((relativeY < 0) || (relativeY >= mLayDragMask.getBottom())) {
            mLayDragFrom.setVisibility(View.INVISIBLE);
        }
        else {
            mLayDragFrom.setY(relativeY);
            mLayDragFrom.setVisibility(View.VISIBLE);
        }
    }

    private void clearMovingSrc() {
        mMovingItem = null;
        mLayDragFrom.setVisibility(View.INVISIBLE);
    }

    private void scaleScroll() {
        if (mScaleScrollPitch == 0) return;
        float barHeight = getResources().getDimension(R.dimen.item_scale_bar_height);
        // Each tick scrolls one bar height; at 80 ms per tick that is 12.5 rows a second. The
        // highlight index is not recomputed here, so it stays stale until the next move or the
        // release.
        int pitch = (int)(mScaleScrollPitch * barHeight);
        mScale.scrollBy(0, pitch);
        setMovingSrc();
    }

    /**
     * Opens this screen with the same fade-in used when leaving it and a fade-out on the caller.
     */
    public static void startActivityForResult(SActivityBase act) {
        if (act != null) {
            act.startActivityForResult(new Intent(act, PlanActivity.class), null);
            act.overridePendingTransition(R.anim.anim_settings_fade_in, R.anim.anim_main_fade_out);
        }
    }

    /**
     * Writes only when DEBUG is true.
     */
    private static void log(String text) {
        if (DEBUG) Log.i(TAG, text);
    }
}
