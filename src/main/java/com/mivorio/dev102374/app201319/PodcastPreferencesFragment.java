/*
 * Shows the podcast preference screen and keeps each list preference's summary equal to its
 * selected entry. The preferences come from the podcast_prefs XML. onResume sets the play mode
 * summary once and registers this fragment as a listener on the default SharedPreferences, and
 * onPause unregisters it. Summaries therefore update only while the screen is in the foreground.
 */
package com.mivorio.dev102374.app201319;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    // Inflates the preferences and looks up the play mode preference.
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceUtils.initialize(this);
        // This key must match the one PodcastPreferences.getPlayMode reads, so the summary shows
        // the same value the player uses.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        String value = playModePreference.getEntry().toString();
        playModePreference.setSummary(value);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A changed key with no preference on this screen gives null, which fails the instanceof
        // test and is ignored.
        Preference pref = this.findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
