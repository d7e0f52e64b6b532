/*
 * Hosts the podcast settings screen and lets other code read the stored play mode. onCreate
 * inflates the layout, puts a PodcastPreferencesFragment into the podcast_pref_content container,
 * and installs the toolbar as the action bar when the layout has one, with the up arrow and title
 * turned on. Pressing the up arrow finishes the activity. getPlayMode is static and reads the same
 * default SharedPreferences the fragment edits, so any caller with a Context sees the choice made
 * on this screen.
 */
package com.mivorio.dev102374.app201319;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when no value is stored under DEFAULT_PLAY_MODE; a stored name that is
     * not a PlayMode constant makes valueOf throw IllegalArgumentException.
     */
    public static PlayMode getPlayMode(Context context)
    {
        PlayMode mode = PlayMode.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null)
        {
            String s = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            mode = PlayMode.valueOf(s);
        }

        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Using replace rather than add means that when the activity is re-created, the container
        // still ends up holding a single preferences fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Close this activity when the home button is pressed.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        ScreenTracker.trackScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        SessionTracker.endSession(this);
    }

}
