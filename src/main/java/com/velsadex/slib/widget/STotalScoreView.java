/*
 * Adds nothing to TextView; layouts use it as the total score's own view type.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the total score.
 */
public class STotalScoreView extends TextView {
    public STotalScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
