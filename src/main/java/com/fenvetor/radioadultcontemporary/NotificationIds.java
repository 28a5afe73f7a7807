package com.fenvetor.radioadultcontemporary;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that no other caller in this process got, for notifications and PendingIntent
 * request codes, so that one PendingIntent never replaces another.
 */
final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
