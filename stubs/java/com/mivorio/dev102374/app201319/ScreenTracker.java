// Stand-in for the analytics service's screen tracking, an outside service: screen views only go
// to the log.
package com.mivorio.dev102374.app201319;

import android.content.Context;
import android.util.Log;

final class ScreenTracker {
    private static final String TAG = "ScreenTracker";

    private ScreenTracker() {
    }

    static void trackScreen(Context context, String screenName) {
        Log.i(TAG, "screen " + screenName);
    }
}
