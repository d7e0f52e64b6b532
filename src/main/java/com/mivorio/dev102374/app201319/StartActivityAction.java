package com.mivorio.dev102374.app201319;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait for something else, such as an ad.
 */
final class StartActivityAction implements Runnable {

    private final Context context;
    private final Intent intent;

    StartActivityAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        context.startActivity(intent);
    }
}
