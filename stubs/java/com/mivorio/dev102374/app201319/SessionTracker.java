// Stand-in for the analytics service's session tracking, an outside service: session ends only go
// to the log.
package com.mivorio.dev102374.app201319;

import android.content.Context;
import android.util.Log;

final class SessionTracker {
    private static final String TAG = "SessionTracker";

    private SessionTracker() {
    }

    static void endSession(Context context) {
        Log.i(TAG, "session end " + context.getClass().getSimpleName());
    }
}
