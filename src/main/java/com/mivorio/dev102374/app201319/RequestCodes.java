package com.mivorio.dev102374.app201319;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Each call gives a new code, so PendingIntents that differ
 * only in their extras are not matched to one another.
 */
final class RequestCodes {

    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodes() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
