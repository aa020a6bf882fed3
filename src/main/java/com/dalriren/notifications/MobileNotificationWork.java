/*
 * Wraps one single-thread executor created when the class loads and never shut down; run queues
 * the task inside a catch and returns at once.
 */
package com.dalriren.notifications;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The one serial background worker for notification work. Tasks run in the order they are
 * handed in, and a task that throws is logged without stopping the tasks after it.
 */
public class MobileNotificationWork {
    private static final String TAG = "MobileNotificationWork";
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            // A daemon thread does not keep the JVM from exiting while the queue is idle.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void run(final Runnable task) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    Log.e(TAG, "task failed", e);
                }
            }
        });
    }
}
