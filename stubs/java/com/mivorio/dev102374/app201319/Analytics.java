// Stand-in for the analytics service, an outside service: events only go to the log.
package com.mivorio.dev102374.app201319;

import android.util.Log;

final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void track(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
