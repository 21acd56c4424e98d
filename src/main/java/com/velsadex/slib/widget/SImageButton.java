/*
 * Makes an ImageView act as a button that drops to 60% opacity while touched.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button that dims while pressed.
 */
public class SImageButton extends ImageView {
    public SImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Runs on every pressed-state change, so a release brings back full opacity.
        setAlpha(pressed ? 0.6f : 1f);
    }
}
