/*
 * Slides a speech bubble bird in from the left edge to show a short message, then slides it back
 * out. say() sets the text, starts the slide-in and schedules hide() 3000 ms later through one
 * shared handler and runnable. animate() cancels any running slide and animates translationX from
 * the current x to either 0 or the hidden start x, and mAtInitX records whether the bird is fully
 * hidden.
 */
package com.velsadex.klik8;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

class TalkingBird {
    private static final String TAG = "TalkingBird";
    private static final boolean DEBUG = false;

    private final Activity mOwner;
    private final RelativeLayout mLayTalkBird;
    private final float mBirdInitX;

    private AnimatorSet mAnimatorSet;
    private boolean mAtInitX;
    private SHandler mHandler;
    private Runnable mRunnable;

    TalkingBird(Activity owner) {
        mOwner = owner;
        mLayTalkBird = mOwner.findViewById(R.id.lay_main_bird);
        // The start x lies left of the screen by the screen width less the end margin, for example
        // 1080 px wide with a 120 px margin gives -960.
        mBirdInitX = 0 - (SScreen.screenWidth - mOwner.getResources().getDimension(R.dimen.bird_say_margin_end));
        mLayTalkBird.setX(mBirdInitX);
        mAtInitX = true;
    }

    void say(String msg) {
        // An empty message leaves the bird and any pending hide unchanged.
        if (!msg.isEmpty()) {
            ((TextView) mOwner.findViewById(R.id.tv_bird_say)).setText(msg);
            animate(true);
            if (mHandler == null) mHandler = new SHandler();
            if (mRunnable == null) mRunnable = this::hide;
            // An earlier message's hide is dropped, so each message shows for the full 3 s.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 3000);
        }
    }

    void hide() {
        // Does nothing while the bird is hidden, so a delayed hide after an explicit one is
        // harmless.
        if (!mAtInitX) {
            mHandler.removeCallbacks(mRunnable);
            animate(false);
        }
    }

    private void animate(boolean into) {
        // Cancelling the running slide lets the new one start from wherever the bird is now.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        Collection <Animator> oaList = new ArrayList<>();
        mAnimatorSet = new AnimatorSet();

        ObjectAnimator oaIn = new ObjectAnimator();
        oaIn.setTarget(mLayTalkBird);
        oaIn.setPropertyName("translationX");
        oaIn.setFloatValues(mLayTalkBird.getX(), into ? 0 : mBirdInitX);
        oaList.add(oaIn);

        if (into) {
            // The flag is cleared at the start of a slide-in but set again only when a slide-out
            // ends, so a partly hidden bird still counts as shown.
            mAtInitX = false;
            mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        } else {
            mAnimatorSet.setInterpolator(new AccelerateInterpolator());
        }
        // Both directions take 500 ms, easing out when entering and speeding up when leaving.
        mAnimatorSet.setDuration(500);

        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!into) mAtInitX = true;
                mAnimatorSet = null;
            }
        });

        mAnimatorSet.playTogether(oaList);
        mAnimatorSet.start();
    }

    @SuppressWarnings("unused")
    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
