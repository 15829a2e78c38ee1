package com.fenvetor.virginia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent a request code of its own.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
