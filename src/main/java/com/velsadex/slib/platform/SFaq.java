/*
 * Shows the FAQ text in a TextView built in code, with no layout file. startActivity is the way in
 * from any context, and the screen's title is set from a string resource.
 */
package com.velsadex.slib.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.velsadex.slib.R;

/**
 * The FAQ screen, from the string slib_faq_text.
 */
public class SFaq extends Activity {
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, SFaq.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.slib_faq);
        TextView text = new TextView(this);
        // The movement method makes the text scroll inside the view itself, since no ScrollView
        // wraps it.
        text.setMovementMethod(new ScrollingMovementMethod());
        text.setText(R.string.slib_faq_text);
        setContentView(text);
    }
}
