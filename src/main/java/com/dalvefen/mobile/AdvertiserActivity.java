/*
 * Shows the advertiser menu with the shared bottom navigation on its home tab. Each of the five
 * views passes this activity and its own index, from 0 for the back button to 4 for the YouTube
 * manage card, to an AdvertiserClickListener.
 */
package com.dalvefen.mobile;

import app.core.AdvertiserClickListener;
import app.core.BaseActivity;
import app.core.ServerApi;

import android.os.Bundle;

public class AdvertiserActivity extends BaseActivity {
    public static final int defaultMode = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertiser);
        ServerApi.setupBottomNav(this, "home");

        findViewById(R.id.backButton).setOnClickListener(new AdvertiserClickListener(this, 0));
        findViewById(R.id.addSerfCard).setOnClickListener(new AdvertiserClickListener(this, 1));
        findViewById(R.id.manageSerfCard).setOnClickListener(new AdvertiserClickListener(this, 2));
        findViewById(R.id.addYoutubeCard).setOnClickListener(new AdvertiserClickListener(this, 3));
        findViewById(R.id.manageYoutubeCard).setOnClickListener(new AdvertiserClickListener(this, 4));
    }
}
