package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A bonus text such as "+4": shown where it is placed, it rises by the pitch while it fades, then
 * it is gone.
 */
public class SBonusView extends TextView {
    private static final int DURATION = 800;

    private float mPitch = 0;

    public SBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPitch(float pitch) {
        mPitch = pitch;
    }

    public void setText(String text) {
        super.setText(text);
        animate().cancel();
        setAlpha(1f);
        setVisibility(View.VISIBLE);
        animate().yBy(-mPitch).alpha(0f).setDuration(DURATION)
                .withEndAction(() -> setVisibility(View.INVISIBLE)).start();
    }
}
