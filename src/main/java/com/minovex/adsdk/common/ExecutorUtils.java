/*
 * Shared single-thread executor whose worker is a daemon thread named adsdk-executor.
 */
package com.minovex.adsdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread, so tasks run in the order they were given.
 */
public class ExecutorUtils {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "adsdk-executor");
        thread.setDaemon(true);
        return thread;
    });

    public static void runExecutorService(Runnable runnable) {
        sExecutor.execute(() -> {
            // Each task is wrapped so that a Throwable is printed instead of escaping, and one
            // failing task never stops the tasks queued after it.
            try {
                runnable.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
