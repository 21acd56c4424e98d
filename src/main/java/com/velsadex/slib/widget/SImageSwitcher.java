package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A two-sided switch. Side B shows as selected. A tap flips it and tells the listener whether
 * side A is now active; setToSideA() and setToSideB() set it without telling.
 */
public class SImageSwitcher extends ImageView {
    public interface OnSideChangedListener {
        void onSideChanged(boolean sideAActive);
    }

    private OnSideChangedListener mListener;

    public SImageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            setSelected(!isSelected());
            if (mListener != null) mListener.onSideChanged(!isSelected());
        });
    }

    public void setOnSideChangedListener(OnSideChangedListener listener) {
        mListener = listener;
    }

    public void setToSideA() {
        setSelected(false);
    }

    public void setToSideB() {
        setSelected(true);
    }
}
