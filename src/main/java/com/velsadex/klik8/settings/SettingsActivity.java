/*
 * Shows a looping 24-hour timeline of 144 ten-minute rows and lets the user add, move or remove
 * selected slots by dragging a floating water image, alongside mute, restore and navigation
 * buttons. A long press on the cup counter or on a selected row calls startDrag, which enters
 * SETTING. The shared touchListener then moves the image, picks the hover row and sets the
 * auto-scroll zone, and ACTION_UP calls endDrag, whose animation end applies the change and
 * returns to IDLE. The state field gates the buttons and gestures, and RESTORE_Q is entered by
 * showRestoreBar and left by hideRestoreBar. A Handler task started in onCreate polls every 80 ms
 * and scrolls the timeline while a drag rests in the top or bottom band.
 */
package com.velsadex.klik8.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.klik8.Configs;
import com.velsadex.klik8.R;
import com.velsadex.klik8.profile.ProfileActivity;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.account.SAccountActivity;
import com.velsadex.slib.android.SVibrate;
import com.velsadex.slib.media.SNotifySounds;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.recycleview.SRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SettingsActivity extends SActivityBase {

    /**
     * IDLE accepts buttons and long presses, RESTORE_Q means the restore question bar replaces the
     * water bar, and SETTING means a drag is in progress and most input is ignored.
     */
    private enum STATE {IDLE, RESTORE_Q, SETTING};
    private STATE state = STATE.IDLE;
    /**
     * Cleared just before opening the account screen so onPause skips the fade transition;
     * onResume sets it back for the next pause.
     */
    private boolean fadeOnPause = true;

    private boolean musicOn = false;
    private SImageButton muteButton;
    private RelativeLayout recoverBar;
    private RelativeLayout waterBar;
    private RelativeLayout dragMask;
    private RelativeLayout dragHighlight;
    private RelativeLayout dragFrom;
    private TextView cupCountText;
    private ScaleSRecyclerView timeScale;
    /**
     * Selected minutes of the day, compared against row minutes that are multiples of 10 from 0 to
     * 1430; refreshTimeline marks rows by membership and endDrag edits this list in place.
     */
    private List<Integer> selectedSlots;
    /**
     * dragIndex and hoverIndex are row indexes (minute / 10) into the timeline, with -1 meaning
     * none; dragIndex is the row being moved and hoverIndex the drop row.
     */
    private int dragIndex;
    private int hoverIndex;
    private ImageView waterImage;
    /**
     * Raw screen coordinates of the latest touch, kept from ACTION_DOWN even outside a drag so
     * startDrag can place the water image where the long press happened.
     */
    private float touchX, touchY;
    /**
     * Built once by initDragRects from the drag mask bounds; topRect and bottomRect are 45 dp
     * bands at its edges that trigger auto-scroll.
     */
    private Rect topRect, bottomRect, fullRect;
    // -1: scroll up, 1: scroll down, 0: no auto scroll
    private int scrollDirection = 0;
    private Handler handler;

    /**
     * Resets to IDLE with no drag or hover and reads the music flag and slot list from Configs;
     * onCreate calls it before bindListeners, which reads selectedSlots.size().
     */
    private void initState() {
        state = STATE.IDLE;
        musicOn = Configs.n();
        selectedSlots = Configs.a();
        hoverIndex = -1;
        dragIndex = -1;
    }

    /**
     * Each run scrolls only while the activity is in SETTING, then reposts itself after 80 ms.
     * Holding the activity weakly keeps the pending message from pinning it, and once the
     * reference is cleared the task stops reposting.
     */
    private static class AutoScrollTask implements Runnable {
        private final WeakReference<SettingsActivity> activityRef;

        AutoScrollTask(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            SettingsActivity activity = activityRef.get();
            if (activity != null) {
                if (activity.state == STATE.SETTING) {
                    activity.autoScroll();
                }
                activity.handler.postDelayed(this, 80);
            }
        }
    }

    /**
     * Shared by the timeline and the cup counter. Outside SETTING each action returns false so the
     * views keep their own scrolling and long-press handling; during a drag it consumes the
     * events.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Log.i("SettingsActivity", "onTouch" + motionEvent.getAction());
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Recorded before the state check so a drag started by the following long
                    // press begins at the finger.
                    touchX = motionEvent.getRawX();
                    touchY = motionEvent.getRawY();
                    if (state != STATE.SETTING) {
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (state != STATE.SETTING) {
                        return false;
                    }
                    touchX = motionEvent.getRawX();
                    touchY = motionEvent.getRawY();
                    if (waterImage != null) {
                        waterImage.setX(touchX);
                        waterImage.setY(touchY);
                    }
                    updateScrollZone(touchX, touchY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (state != STATE.SETTING) {
                        return false;
                    }
                    // Lifting or cancelling finishes the drag through the drop animation;
                    // hoverIndex at that moment decides where the slot lands.
                    endDrag();
                    break;
                default:
                    if (state != STATE.SETTING) {
                        return false;
                    }
            }
            return true;
        }
    };

    /**
     * y / scaleH gives the row offset from the first visible row: with position 30, scaleH 50 and
     * y 130, hoverIndex is 32 and the highlight is placed at 100. A negative y keeps the current
     * hoverIndex and only repositions the highlight, as autoScroll needs after the list moves.
     */
    private void updateHoverBar(float y) {
        float scaleH = getResources().getDimension(R.dimen.item_scale_bar_height);
        if (y >= 0) {
            hoverIndex = timeScale.getPosition() + (int)(y / scaleH);
        }
        if (hoverIndex >= 0) {
            float pos = (hoverIndex - timeScale.getPosition()) * scaleH;
            // A row above the first visible one or past the mask bottom hides the highlight, but
            // hoverIndex keeps its value, so a drop still targets that row.
            if ((pos < 0) || (pos >= dragMask.getBottom())) {
                dragHighlight.setVisibility(View.INVISIBLE);
            } else {
                dragHighlight.setY(pos);
                dragHighlight.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The bands are tested before fullRect, so a finger in a band scrolls instead of hovering;
     * outside the mask the hover is cleared so the drop returns to the counter.
     */
    private void updateScrollZone(float x, float y) {
        if (topRect.contains((int)x, (int)y)) {
            scrollDirection = -1;
        } else if (bottomRect.contains((int)x, (int)y)) {
            scrollDirection = 1;
        } else if (fullRect.contains((int)x, (int)y)) {
            scrollDirection = 0;
            updateHoverBar(touchY);
        } else {
            scrollDirection = 0;
            clearHover();
        }
    }

    /**
     * Rebuilds all 144 rows, one per 10 minutes. nowPos counts rows whose minute is below the
     * current minute, so at minute 125 rows 0 to 120 give nowPos 12, the row for 120; at minute 0
     * it stays -1 and no scroll happens. The first rest selected rows in minute order are flagged
     * scaled, where rest comes from Configs.d().
     */
    private void refreshTimeline(boolean scrollToCurrent) {
        List<ScaleItem> itemList = new ArrayList<>();
        List<Integer> deviderList = new ArrayList<>();
        int nowMinute = SDateTime.getClock(SDateTime.getEpochTime());
        int rest = Configs.d();
        int nowPos = -1;
        for (int i = 0; i < 1440; i += 10) {
            if (nowMinute > i) {
                nowPos++;
            }
            // Time labels appear every 120 minutes, on 12 of the 144 rows.
            int showTime = ((i % 120) == 0) ? 1 : 0;
            boolean isScaled = false;
            boolean isSelected = false;
            if (selectedSlots.contains(i)) {
                isSelected = true;
                if (rest > 0) {
                    rest--;
                    isScaled = true;
                }
            }
            itemList.add(new ScaleItem(showTime, i, isSelected, isScaled));
            // Divider weight is 3 on the hour, 2 on the half hour and 1 otherwise; 90 gives 2
            // since 90 % 60 is 30 but 90 % 30 is 0.
            int scaleType = 1;
            if ((i % 60) == 0) {
                scaleType = 3;
            } else if ((i % 30) == 0) {
                scaleType = 2;
            }
            deviderList.add(scaleType);
        }
        // The view and its listeners are set up only on the first call; later calls just re-init
        // the data.
        if (timeScale == null) {
            timeScale = (ScaleSRecyclerView)findViewById(R.id.srv_time_scale);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            timeScale.setLayoutManager(llm);
            timeScale.setLoopedCnt(2);
            timeScale.setOnLongClickListener(new SRecyclerView.OnLongClickListener() {
                public boolean onScaleLongClick(ScaleItem item, int position, View view) {
                    if (state != STATE.IDLE) {
                        return false;
                    }
                    dragIndex = -1;
                    // Pick the selected slot at the pressed item or one of its wrapping neighbours
                    for (int i : selectedSlots) {
                        if ((i == item.minute) ||
                            (i == (item.minute - 10 < 0 ? 1430 : item.minute - 10)) ||
                            (i == (item.minute + 10 > 1439 ? 0 : item.minute + 10))) {
                            // The slot's minute over 10 is its row index, so matching slot 1430
                            // from a press on row 0 gives 143.
                            dragIndex = i / 10;
                            break;
                        }
                    }
                    if (dragIndex >= 0) {
                        updateDragFromBar();
                        startDrag();
                    }
                    // Returns true even when no selected slot is near, so the long press is
                    // consumed without starting a drag.
                    return true;
                }

                @Override
                public boolean onLongClick(Object item, int position, View view) {
                    return onScaleLongClick((ScaleItem) item, position, view);
                }
            });
            timeScale.setOnTouchListener(touchListener);
        }
        timeScale.init(itemList, deviderList);
        if (scrollToCurrent && (nowPos >= 0)) {
            timeScale.scrollToPosition(nowPos);
        }
    }

    private void bindViews() {
        muteButton = (SImageButton)findViewById(R.id.sib_mute);
        dragMask = (RelativeLayout)findViewById(R.id.lay_drag_mask);
        dragMask.setVisibility(View.INVISIBLE);
        dragHighlight = (RelativeLayout)findViewById(R.id.lay_drag_highlight);
        dragHighlight.setVisibility(View.INVISIBLE);
        dragFrom = (RelativeLayout)findViewById(R.id.lay_drag_from);
        dragFrom.setVisibility(View.INVISIBLE);
        recoverBar = (RelativeLayout)findViewById(R.id.lay_recover_bar);
        waterBar = (RelativeLayout)findViewById(R.id.lay_water_bar);
    }

    private void bindListeners() {
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state != STATE.IDLE) {
                    return;
                }
                musicOn = !musicOn;
                Configs.a(musicOn);
                updateMuteIcon();
                // Only turning music off plays a sound, passing Configs.l() to SNotifySounds after
                // loading it.
                if (!musicOn) {
                    SNotifySounds.load(SettingsActivity.this);
                    SNotifySounds.play(Configs.l());
                }
            }
        });
        findViewById(R.id.sib_recover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state != STATE.IDLE) {
                    return;
                }
                showRestoreBar();
            }
        });
        findViewById(R.id.sib_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state != STATE.IDLE) {
                    return;
                }
                startActivity(new Intent(SettingsActivity.this, ProfileActivity.class));
            }
        });
        findViewById(R.id.stb_no_need).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRestoreBar();
            }
        });
        findViewById(R.id.stb_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing null to Configs.a and reading the list back replaces selectedSlots; the
                // counter and timeline are refreshed from it and scrolled to the current time.
                Configs.a((List<Integer>) null);
                selectedSlots = Configs.a();
                cupCountText.setText(String.valueOf(selectedSlots.size()));
                refreshTimeline(true);
                hideRestoreBar();
            }
        });
        findViewById(R.id.sib_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch and account buttons are blocked only while dragging, so they still
                // work while the restore bar is up.
                if (state == STATE.SETTING) {
                    return;
                }
                finish();
            }
        });
        findViewById(R.id.sib_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE.SETTING) {
                    return;
                }
                fadeOnPause = false;
                SAccountActivity.startActivity(SettingsActivity.this, R.drawable.img_acc_logo, R.string.app_slogan);
            }
        });
        cupCountText = (TextView)findViewById(R.id.tv_cup_num);
        cupCountText.setText(String.valueOf(selectedSlots.size()));
        cupCountText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (state != STATE.IDLE) {
                    return false;
                }
                // A new slot can be dragged from the counter only while fewer than 12 are
                // selected; at 12 the press is consumed without a drag. dragIndex is -1 here, so
                // endDrag can only add.
                if (selectedSlots.size() < 12) {
                    startDrag();
                }
                return true;
            }
        });
        cupCountText.setOnTouchListener(touchListener);
    }

    private void updateMuteIcon() {
        if (musicOn) {
            muteButton.setImageResource(R.drawable.btn_static_music);
        } else {
            muteButton.setImageResource(R.drawable.btn_music);
        }
    }

    private void showRestoreBar() {
        state = STATE.RESTORE_Q;
        waterBar.setVisibility(View.INVISIBLE);
        recoverBar.setVisibility(View.VISIBLE);
    }

    /**
     * Also used by onCreate to set the initial bar visibility and IDLE state.
     */
    private void hideRestoreBar() {
        waterBar.setVisibility(View.VISIBLE);
        recoverBar.setVisibility(View.INVISIBLE);
        state = STATE.IDLE;
    }

    /**
     * Rects are taken from the mask's layout bounds once, on the first drag, and later drags reuse
     * them.
     */
    private void initDragRects() {
        if (fullRect == null) {
            int left = dragMask.getLeft();
            int top = dragMask.getTop();
            int right = dragMask.getRight();
            int bottom = dragMask.getBottom();
            fullRect = new Rect(left, top, right, bottom);
            topRect = new Rect(left, top, right, (int)(top + SScreen.dpToPx(45.0f)));
            bottomRect = new Rect(left, (int)(bottom - SScreen.dpToPx(45.0f)), right, bottom);
        }
    }

    /**
     * Locks list scrolling so the list moves only through autoScroll, adds the water image to the
     * root layout at the last touch point, and vibrates for 300 ms.
     */
    private void startDrag() {
        state = STATE.SETTING;
        dragMask.setVisibility(View.VISIBLE);
        clearHover();
        initDragRects();
        timeScale.setScrollEnabled(false);
        timeScale.scrollToPosition(timeScale.getPosition());
        waterImage = new ImageView(this);
        waterImage.setImageResource(R.drawable.img_water_polo_s);
        waterImage.setX(touchX);
        waterImage.setY(touchY);
        RelativeLayout actLay = findViewById(R.id.activity_settings);
        actLay.addView(waterImage);
        SVibrate.vibrate(this, 300);
    }

    /**
     * Animates the image to the hovered row, shrinking it toward one row height (scale scaleH /
     * width), or back to the centre of the cup counter when nothing is hovered, over 200 ms or 300
     * ms. The slot list changes only when the animation ends.
     */
    private void endDrag() {
        float scaleH = getResources().getDimension(R.dimen.item_scale_bar_height);
        float targetX, targetY;
        int aniDuration;
        if (hoverIndex >= 0) {
            targetX = dragHighlight.getRight() - getResources().getDimension(R.dimen.item_scale_water_margin_end) - scaleH - (waterImage.getWidth() - scaleH) / 2.0f;
            // Centres the image on the hovered row: row offset times scaleH, less half the size
            // difference between image and row.
            targetY = ((hoverIndex - timeScale.getPosition()) * scaleH - (waterImage.getHeight() - scaleH) / 2.0f);
            aniDuration = 200;
        } else {
            targetX = (cupCountText.getX() + cupCountText.getWidth() / 2);
            targetY = (cupCountText.getY() + cupCountText.getHeight() / 2);
            aniDuration = 300;
        }

        ObjectAnimator moveX = new ObjectAnimator();
        moveX.setTarget(waterImage);
        moveX.setPropertyName("translationX");
        moveX.setFloatValues(waterImage.getX(), targetX);
        ObjectAnimator moveY = new ObjectAnimator();
        moveY.setTarget(waterImage);
        moveY.setPropertyName("translationY");
        moveY.setFloatValues(waterImage.getY(), targetY);
        ObjectAnimator scaleX = new ObjectAnimator();
        scaleX.setTarget(waterImage);
        scaleX.setPropertyName("scaleX");
        scaleX.setFloatValues(1.0f, scaleH / waterImage.getWidth());
        ObjectAnimator scaleY = new ObjectAnimator();
        scaleY.setTarget(waterImage);
        scaleY.setPropertyName("scaleY");
        scaleY.setFloatValues(1.0f, scaleH / waterImage.getHeight());
        Collection<Animator> aniList = new ArrayList<>();
        aniList.add(moveX);
        aniList.add(moveY);
        aniList.add(scaleX);
        aniList.add(scaleY);
        AnimatorSet aniSet = new AnimatorSet();
        aniSet.setInterpolator(new AccelerateInterpolator());
        aniSet.setDuration(aniDuration);
        aniSet.removeAllListeners();
        aniSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                RelativeLayout actLay = findViewById(R.id.activity_settings);
                actLay.removeView(waterImage);
                waterImage = null;
                dragMask.setVisibility(View.INVISIBLE);
                // A moved slot is removed from its old minute unless dropped on its own row.
                // Dropped off the timeline, the removal is committed here, which is how a slot is
                // deleted; a drop on another row is committed below.
                if ((dragIndex >= 0) && (dragIndex != hoverIndex)) {
                    ScaleItem item = (ScaleItem) timeScale.getItem(dragIndex);
                    selectedSlots.remove(Integer.valueOf(item.minute));
                    if (hoverIndex < 0) {
                        Configs.a(selectedSlots);
                        broadcastUpdate();
                        cupCountText.setText(String.valueOf(selectedSlots.size()));
                        refreshTimeline(false);
                    }
                }
                // Covers both a new slot from the counter (dragIndex -1) and a moved one; moving
                // row 48 to row 54 removes 480 and adds 540.
                if ((hoverIndex >= 0) && (dragIndex != hoverIndex)) {
                    ScaleItem item = (ScaleItem) timeScale.getItem(hoverIndex);
                    // An already selected target is not added twice. The list is still saved, as
                    // a slot dragged onto it is gone, and the timeline is refreshed.
                    if (!item.selected) {
                        selectedSlots.add(item.minute);
                    }
                    Configs.a(selectedSlots);
                    broadcastUpdate();
                    cupCountText.setText(String.valueOf(selectedSlots.size()));
                    refreshTimeline(false);
                }
                // Cleanup runs in every case, including a drop on the same row, which leaves the
                // list untouched.
                clearDragFrom();
                clearHover();
                timeScale.setScrollEnabled(true);
                state = STATE.IDLE;
            }
        });
        aniSet.playTogether(aniList);
        aniSet.start();
    }

    private void broadcastUpdate() {
        // Sent after each committed change to the slot list.
        Intent intent = new Intent("klik8.action.UPDATE_UI_NOTIFICATION");
        sendBroadcast(intent);
    }

    private void clearHover() {
        hoverIndex = -1;
        dragHighlight.setVisibility(View.INVISIBLE);
    }

    /**
     * Marks the row the slot came from, hidden while that row is scrolled out of view; autoScroll
     * calls it after each step.
     */
    private void updateDragFromBar() {
        if (dragIndex >= 0) {
            float scaleH = getResources().getDimension(R.dimen.item_scale_bar_height);
            float pos = (dragIndex - timeScale.getPosition()) * scaleH;
            if ((pos < 0) || (pos >= dragMask.getBottom())) {
                dragFrom.setVisibility(View.INVISIBLE);
            } else {
                dragFrom.setY(pos);
                dragFrom.setVisibility(View.VISIBLE);
            }
        }
    }

    private void clearDragFrom() {
        dragIndex = -1;
        dragFrom.setVisibility(View.INVISIBLE);
    }

    /**
     * Each tick moves one row height in scrollDirection, then refreshes both markers, using
     * updateHoverBar(-1) so hoverIndex is kept rather than re-read from the finger.
     */
    private void autoScroll() {
        if (scrollDirection != 0) {
            int scaleH = (int)getResources().getDimension(R.dimen.item_scale_bar_height);
            timeScale.scrollBy(0, scrollDirection * scaleH);
            updateHoverBar(-1);
            updateDragFromBar();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initState();
        bindViews();
        bindListeners();
        // Sets the initial visibility of the two bars, so it must follow bindViews.
        hideRestoreBar();
        updateMuteIcon();
        refreshTimeline(true);

        handler = new Handler();
        // The first run comes 500 ms after creation, and the task reposts itself every 80 ms after
        // that.
        handler.postDelayed(new AutoScrollTask(this), 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the restore question is showing closes it instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (state == STATE.RESTORE_Q) {
                hideRestoreBar();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fadeOnPause) {
            // Applies the fade-in animation to the incoming screen with no exit animation, unless
            // the account button cleared the flag.
            overridePendingTransition(R.anim.anim_settings_fade_in, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-armed each time the screen returns, so only the pause caused by the account button
        // skips the fade.
        fadeOnPause = true;
    }
}
