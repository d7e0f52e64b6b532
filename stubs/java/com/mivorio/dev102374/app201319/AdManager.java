// Stand-in for the ad network, an outside service: this build shows no ads.
package com.mivorio.dev102374.app201319;

import android.app.Activity;

final class AdManager {

    private AdManager() {
    }

    // With no interstitial to show, the action the ad would have waited for runs at once.
    static void runAfterInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    static void refreshContentAd() {
    }

    static void onActivityRestart() {
    }
}
