/*
 * Hands out process-wide increasing long ids starting at 1, and LOCK serialises the increment
 * across threads.
 */
package com.drarania.unity.analytics;

public class IdFactory {
    private static final Object LOCK = new Object();
    private static long id = 0L;

    public static long get() {
        synchronized (LOCK) {
            return ++id;
        }
    }
}
