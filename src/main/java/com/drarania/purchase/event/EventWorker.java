/*
 * Runs submitted tasks on one shared background HandlerThread, created and started once when get()
 * first loads the holder class; tasks run one at a time in the order they are posted.
 */
package com.drarania.purchase.event;

import android.os.Handler;
import android.os.HandlerThread;

public class EventWorker {

    public static EventWorker get() {
        return Holder.singleton;
    }

    private EventWorker() {
        HandlerThread thread = new HandlerThread("learnings_purchase_worker");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    private Handler mHandler;

    public void run(Runnable runnable) {
        mHandler.post(runnable);
    }

    private static class Holder {
        private static final EventWorker singleton = new EventWorker();
    }

}
