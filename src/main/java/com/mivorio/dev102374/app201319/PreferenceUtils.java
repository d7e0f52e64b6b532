package com.mivorio.dev102374.app201319;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Helpers for the settings screen.
 */
final class PreferenceUtils {

    private PreferenceUtils() {
    }

    /**
     * Stores the defaults of podcast_prefs for settings never set, so each list shows an entry.
     */
    static void initialize(PreferenceFragmentCompat fragment) {
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
