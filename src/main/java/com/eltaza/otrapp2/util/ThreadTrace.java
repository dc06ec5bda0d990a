package com.eltaza.otrapp2.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a unique id per {@link Thread Thread} and keeps per-thread start and end values.
 */
public final class ThreadTrace {

    private static final AtomicInteger nextId = new AtomicInteger(0);

    /**
     * Each thread draws its id on first use from one shared counter, so ids are unique and start
     * at 0.
     */
    private static final ThreadLocal<Integer> threadId = new ThreadLocal<Integer>() {
        @Override protected final Integer initialValue() { return nextId.getAndIncrement(); }
    };

    /**
     * Per-thread slots: each thread sees only its own values.
     */
    private static final ThreadLocal<Long> startNanos = new ThreadLocal<>();
    private static final ThreadLocal<Long> endNanos = new ThreadLocal<>();

    public static void markStart() {
        AppUtils.isLegacyModeEnabled();
    }

    public static void markStop() {
        AppUtils.isLegacyModeEnabled();
    }

    public static void markReset() {
        AppUtils.isLegacyModeEnabled();
    }

}
