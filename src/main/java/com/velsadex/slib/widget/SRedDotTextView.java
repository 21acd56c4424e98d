package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;

/**
 * A text with a red dot at its end, which the red-dot manager shows or hides.
 */
public class SRedDotTextView extends TextView {
    public SRedDotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text, float sizeSp, int colorRes) {
        setText(text);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setRedDot(boolean show) {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, show ? R.drawable.slib_red_dot : 0, 0);
    }
}
