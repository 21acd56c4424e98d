/*
 * Shows the slib_terms_of_use_text string in a single TextView, under the slib_terms_of_use title.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.velsadex.slib.R;

/**
 * The terms of use, from the string slib_terms_of_use_text.
 */
public class STermsOfUseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.slib_terms_of_use);
        TextView text = new TextView(this);
        // Without a movement method, a plain TextView outside a ScrollView would cut off text
        // longer than the screen.
        text.setMovementMethod(new ScrollingMovementMethod());
        text.setText(R.string.slib_terms_of_use_text);
        setContentView(text);
    }
}
