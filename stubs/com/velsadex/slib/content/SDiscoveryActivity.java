/*
 * Stand-in for the maker's discovery screen, whose content comes from a server that can't be had
 * here: it shows only that nothing is there.
 */
package com.velsadex.slib.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velsadex.slib.R;

public class SDiscoveryActivity extends Activity {
    public static void startActivity(Context context, String category) {
        context.startActivity(new Intent(context, SDiscoveryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.slib_discovery_none);
        setContentView(text);
    }
}
