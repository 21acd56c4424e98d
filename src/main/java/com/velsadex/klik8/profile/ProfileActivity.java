/*
 * Builds the profile screen as a vertical list. Question labels alternate with value rows read
 * from Configs, and a parallel list of view types is handed with the items to
 * ProfileSRecyclerView. Both back controls just finish the activity.
 */
package com.velsadex.klik8.profile;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.velsadex.klik8.Configs;
import com.velsadex.klik8.R;
import com.velsadex.slib.activity.SActivityBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileActivity extends SActivityBase {

    private void loadProfiles() {
        // Item n is drawn with view type n of itemTypes, so both lists must stay the same length,
        // here 11, and in the same order. Adding a row means adding its type at the same index.
        List<ProfileItem> profiles = new ArrayList<>(Arrays.asList(
                new ProfileItem(28, ""),
                new ProfileItem(0, getResources().getString(R.string.q_gender)),
                new ProfileItem(Configs.g(), ""),
                new ProfileItem(0, getResources().getString(R.string.q_age)),
                new ProfileItem(Configs.h(), ""),
                new ProfileItem(0, getResources().getString(R.string.q_weigh)),
                new ProfileItem(Configs.i(), "KG"),
                new ProfileItem(0, getResources().getString(R.string.q_tall)),
                new ProfileItem(Configs.j(), "CM"),
                new ProfileItem(0, getResources().getString(R.string.q_tone)),
                new ProfileItem(Configs.k(), "")));
        // view type of each item above, in the same order
        List<Integer> itemTypes = new ArrayList<>(Arrays.asList(
                1, 2, 3, 2, 5, 2, 6, 2, 7, 2, 4));

        // The inferred cast fails with ClassCastException unless activity_profile holds a
        // ProfileSRecyclerView under this id.
        ProfileSRecyclerView profileSRecyclerView = findViewById(R.id.list_profiles);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        profileSRecyclerView.setLayoutManager(layoutManager);

        // init is called after the layout manager is set, so the list is laid out vertically.
        profileSRecyclerView.init(profiles, itemTypes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.hot_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loadProfiles();
    }

    @Override
    protected void onDestroy() {
        // Before teardown, makes the back button focusable in both normal and touch mode and moves
        // focus onto it.
        findViewById(R.id.iv_back).setFocusable(true);
        findViewById(R.id.iv_back).setFocusableInTouchMode(true);
        findViewById(R.id.iv_back).requestFocus();
        findViewById(R.id.iv_back).requestFocusFromTouch();
        super.onDestroy();
    }
}
