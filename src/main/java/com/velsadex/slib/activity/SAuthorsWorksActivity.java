/*
 * A plain screen that lists the slib_authors_works_list strings one per row, with no click
 * handling.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velsadex.slib.R;

/**
 * The authors' works, listed from the string array slib_authors_works_list.
 */
public class SAuthorsWorksActivity extends Activity {
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, SAuthorsWorksActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.slib_authors_works);
        ListView list = new ListView(this);
        // simple_list_item_1 is a single TextView, so each string in the array becomes one row as
        // it stands.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.slib_authors_works_list)));
        setContentView(list);
    }
}
