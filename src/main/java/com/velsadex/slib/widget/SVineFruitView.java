package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image of one vine segment, which carries a fruit.
 */
public class SVineFruitView extends ImageView {
    public SVineFruitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
