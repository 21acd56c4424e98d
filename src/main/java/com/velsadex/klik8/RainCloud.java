/*
 * Drives a cloud ImageView through one timed show for each rain() call. The cloud rises and grows
 * from a hiding spot at the right edge, glides to the horizontal center, and plays a frame
 * animation for the raining time. It then spins upward while shrinking, returns to a new hiding
 * spot and notifies the finished listener. Each animated phase is an AnimatorSet whose end
 * listener starts the next phase, and the raining phase hands over to a delayed runnable on
 * SHandler. mAnimatorSet holds the set of the latest phase until fly-out ends, and it is what
 * cancel() stops; rain() cancels any running cycle before starting.
 */
package com.velsadex.klik8;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

class RainCloud {
    /**
     * Invoked when the fly-out phase ends, once for each cycle that was not cancelled.
     */
    interface OnFinishedListener {
        void finished();
    }

    private final static String TAG = "RainCloud";
    private final static boolean DEBUG = false;

    /**
     * Raining time in milliseconds, used whenever rain() gets zero or a negative value.
     */
    private final static int DEFAULT_RAINING_DURATION = 2000;

    private OnFinishedListener mOnFinishedListener;

    private final Activity mOwner;
    private final VinesWorld mVinesWorld;

    private final ImageView mIvRainCloud;
    /**
     * Usable height below the status bar; the fly-up target, the fly-away rise and the hiding Y
     * are all fractions of it.
     */
    private final float mHeightMax;

    /**
     * Set for the phase now running; each phase replaces it, and it is null after cancel() or once
     * fly-out ends.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Built on the first raining phase and reused by later cycles, so cancel() can remove that
     * same object from mHandler.
     */
    private Runnable mRunnable;
    private SHandler mHandler;

    /**
     * Milliseconds the frame animation runs before fly-away; rain() sets it.
     */
    private int mRainingDuration = 0;

    RainCloud(Activity owner, VinesWorld vinesWorld) {
        mOwner = owner;
        mVinesWorld = vinesWorld;

        mHeightMax = SScreen.screenHeight - SScreen.statusBarHeight;

        mIvRainCloud = owner.findViewById(R.id.iv_rain_cloud);

        // Starting at -90 degrees matches the first value of the fly-up rotation, and fly-out ends
        // at 270, which is the same visual angle.
        mIvRainCloud.setRotation(-90);
        // Begins hidden, at the kind of spot each fly-out returns to.
        mIvRainCloud.setX(getHidingX());
        mIvRainCloud.setY(getHidingY());
    }

    void setOnClickListener(View.OnClickListener l) {
        mIvRainCloud.setOnClickListener(l);
    }

    void setOnFinishedListener(OnFinishedListener l) {
        mOnFinishedListener = l;
    }

    /**
     * Non-positive times fall back to the default: rain(0) rains for 2000 ms and rain(3000) for
     * 3000 ms.
     */
    void rain(int time) {
        if (time <= 0) mRainingDuration = DEFAULT_RAINING_DURATION;
        else mRainingDuration = time;
        playFlyUp();
    }

    /**
     * mHandler and mRunnable stay null until the first raining phase, so both must be checked
     * before removing the pending callback. The listeners go before the cancel, which would
     * otherwise start the next phase.
     */
    void cancel() {
        if (mHandler != null&& mRunnable != null) mHandler.removeCallbacks(mRunnable);
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    private void playFlyUp( ) {
        // A cycle still running stops here, so only the new one goes on.
        cancel();

        Collection<Animator> animators = new ArrayList<>();
        mAnimatorSet = new AnimatorSet();

        ObjectAnimator animator1 = new ObjectAnimator();
        animator1.setTarget(mIvRainCloud);
        animator1.setPropertyName("translationY");
        // dstY is the larger of 15% of mHeightMax and the height left above the vine list plus two
        // hill bars. With mHeightMax 2000, ten 100 px vine bars and two 150 px hill bars, the list
        // is 1300, which leaves 700; that beats 300, so the cloud stops at 700. A 1900 list leaves
        // only 100, so the cloud stops at 300.
        float visibleArea = mHeightMax * 0.15f;
        float listVisibleHeight = mOwner.getResources().getDimension(R.dimen.item_vine_bar_height) * mVinesWorld.size() + mOwner.getResources().getDimension(R.dimen.item_hill_bar_height) * 2;
        float visibleAreaByListH = mHeightMax - listVisibleHeight;
        float dstY = visibleAreaByListH < visibleArea ? visibleArea : visibleAreaByListH;
        // The start value is read from getY() when the phase is built, so the rise continues from
        // wherever the cloud stands.
        animator1.setFloatValues(mIvRainCloud.getY(), dstY);
        animators.add(animator1);

        ObjectAnimator animator2 = new ObjectAnimator();
        animator2.setTarget(mIvRainCloud);
        animator2.setPropertyName("translationX");
        // Drifts 30 dp left while rising.
        animator2.setFloatValues(mIvRainCloud.getX(), mIvRainCloud.getX() - SScreen.dpToPx(30));
        animators.add(animator2);

        ObjectAnimator animator3 = new ObjectAnimator();
        animator3.setTarget(mIvRainCloud);
        animator3.setPropertyName("scaleX");
        // Grows to twice its size and turns upright, from -90 to 0, in the same 500 ms.
        animator3.setFloatValues(1f, 2f);
        animators.add(animator3);

        ObjectAnimator animator4 = new ObjectAnimator();
        animator4.setTarget(mIvRainCloud);
        animator4.setPropertyName("scaleY");
        animator4.setFloatValues(1f, 2f);
        animators.add(animator4);

        ObjectAnimator animator5 = new ObjectAnimator();
        animator5.setTarget(mIvRainCloud);
        animator5.setPropertyName("rotation");
        animator5.setFloatValues(-90, 0);
        animators.add(animator5);

        // All five animators share this interpolator and duration through playTogether.
        mAnimatorSet.setInterpolator(new AccelerateInterpolator());
        mAnimatorSet.setDuration(500);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // The end of the rise starts the glide to center.
                playFlyIn();
            }
        });
        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    private void playFlyIn() {
        Collection<Animator> animators = new ArrayList<>();
        mAnimatorSet = new AnimatorSet();

        ObjectAnimator animator1 = new ObjectAnimator();
        animator1.setTarget(mIvRainCloud);
        animator1.setPropertyName("translationX");
        // The target X centers the cloud: on a 1080 px wide screen with a 300 px wide view it ends
        // at 540 - 150 = 390. Y stays where fly-up left it while the scale shrinks from 2 back to
        // 1.
        animator1.setFloatValues(mIvRainCloud.getX(), SScreen.screenWidth / 2f - mIvRainCloud.getWidth() / 2f);
        animators.add(animator1);

        ObjectAnimator animator2 = new ObjectAnimator();
        animator2.setTarget(mIvRainCloud);
        animator2.setPropertyName("scaleX");
        animator2.setFloatValues(2f, 1f);
        animators.add(animator2);

        ObjectAnimator animator3 = new ObjectAnimator();
        animator3.setTarget(mIvRainCloud);
        animator3.setPropertyName("scaleY");
        animator3.setFloatValues(2f, 1f);
        animators.add(animator3);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(800);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                playRaining();
            }
        });
        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    private void playRaining() {
        // The handler is made once and kept, so cancel() removes callbacks from the same handler.
        if (mHandler == null) mHandler = new SHandler();
        mIvRainCloud.setImageResource(R.drawable.anim_rain_cloud_raining);
        // The cast needs anim_rain_cloud_raining to inflate to an AnimationDrawable; the frames
        // start at once.
        AnimationDrawable raining = (AnimationDrawable)mIvRainCloud.getDrawable();
        raining.start();
        if (mRunnable == null) {
            // On timeout the runnable stops the frame animation, puts back the still cloud image
            // and starts fly-away.
            mRunnable = () -> {
                raining.stop();
                mIvRainCloud.setImageResource(R.drawable.img_rain_cloud);
                playFlyAway();
            };
        }
        // Makes sure the delay is positive, falling back to the default.
        if (mRainingDuration <= 0) mRainingDuration = DEFAULT_RAINING_DURATION;
        mHandler.postDelayed(mRunnable, mRainingDuration);
    }

    private void playFlyAway( ) {
        Collection<Animator> animators = new ArrayList<>();
        mAnimatorSet = new AnimatorSet();

        ObjectAnimator animator1 = new ObjectAnimator();
        animator1.setTarget(mIvRainCloud);
        animator1.setPropertyName("translationY");
        // Rises by 10% of mHeightMax, such as 200 px when mHeightMax is 2000, while it shrinks to
        // 0.3 and spins a full turn in 500 ms.
        animator1.setFloatValues(mIvRainCloud.getY(), mIvRainCloud.getY() - mHeightMax * 0.1f);
        animators.add(animator1);

        ObjectAnimator animator2 = new ObjectAnimator();
        animator2.setTarget(mIvRainCloud);
        animator2.setPropertyName("scaleX");
        animator2.setFloatValues(1f, 0.3f);
        animators.add(animator2);

        ObjectAnimator animator3 = new ObjectAnimator();
        animator3.setTarget(mIvRainCloud);
        animator3.setPropertyName("scaleY");
        animator3.setFloatValues(1f, 0.3f);
        animators.add(animator3);

        ObjectAnimator animator5 = new ObjectAnimator();
        animator5.setTarget(mIvRainCloud);
        animator5.setPropertyName("rotation");
        animator5.setFloatValues(0, 360);
        animators.add(animator5);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(500);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                playFlyOut();
            }
        });
        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    private void playFlyOut() {
        Collection<Animator> animators = new ArrayList<>();
        mAnimatorSet = new AnimatorSet();

        ObjectAnimator animator1 = new ObjectAnimator();
        animator1.setTarget(mIvRainCloud);
        animator1.setPropertyName("translationX");
        // Returns to the hiding X, and getHidingY() picks a fresh random height, so each cycle
        // hides at a new spot.
        animator1.setFloatValues(mIvRainCloud.getX(), getHidingX());
        animators.add(animator1);

        ObjectAnimator animator2 = new ObjectAnimator();
        animator2.setTarget(mIvRainCloud);
        animator2.setPropertyName("translationY");
        animator2.setFloatValues(mIvRainCloud.getY(), getHidingY());
        animators.add(animator2);

        ObjectAnimator animator3 = new ObjectAnimator();
        animator3.setTarget(mIvRainCloud);
        animator3.setPropertyName("scaleX");
        // Scale comes back from 0.3 to 1 and rotation reaches 270, so the next fly-up's start at
        // -90 shows no visible turn.
        animator3.setFloatValues(0.3f, 1f);
        animators.add(animator3);

        ObjectAnimator animator4 = new ObjectAnimator();
        animator4.setTarget(mIvRainCloud);
        animator4.setPropertyName("scaleY");
        animator4.setFloatValues(0.3f, 1f);
        animators.add(animator4);

        ObjectAnimator animator5 = new ObjectAnimator();
        animator5.setTarget(mIvRainCloud);
        animator5.setPropertyName("rotation");
        animator5.setFloatValues(0, 270);
        animators.add(animator5);

        mAnimatorSet.setInterpolator(new AccelerateInterpolator());
        mAnimatorSet.setDuration(800);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // Cleared so that cancel() after a finished cycle has nothing to cancel. This
                // comes first, so a cycle that the listener starts keeps its set.
                mAnimatorSet = null;
                // Tells the owner the cycle is over.
                if (mOnFinishedListener != null) mOnFinishedListener.finished();
            }
        });
        mAnimatorSet.playTogether(animators);
        mAnimatorSet.start();
    }

    /**
     * Snaps the cloud to a hiding spot, with a new random Y and no animation; it does not stop a
     * running phase or a pending runnable.
     */
    void dodge() {
        mIvRainCloud.setX(getHidingX());
        mIvRainCloud.setY(getHidingY());
    }

    private float getHidingX() {
        // Leaves a width equal to the rain_cloud_hat_height dimension between the view's X and the
        // right screen edge.
        return SScreen.screenWidth - mOwner.getResources().getDimension(R.dimen.rain_cloud_hat_height);
    }

    private float getHidingY() {
        // Math.random() gives a Y from 40% up to just under 80% of mHeightMax, minus the
        // rain_cloud_width dimension; with mHeightMax 2000 the first two terms span 800 to just
        // under 1600.
        return mHeightMax * 0.4f + mHeightMax * 0.4f * (float)Math.random() - mOwner.getResources().getDimension(R.dimen.rain_cloud_width);
    }

    private static void log(String s) {
    }
}
