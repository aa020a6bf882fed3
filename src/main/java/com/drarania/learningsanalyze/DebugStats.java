/*
 * Keeps one process-wide instance through a holder class, created on the first get. The upload
 * counters are atomic so upload threads can bump them without locks, and they start at zero on
 * each process start. displayStatsInfo reads the store counts fresh on the calling thread, which
 * does database work.
 */
package com.drarania.learningsanalyze;

import com.drarania.learningsanalyze.repository.database.AnalyzeDao;
import com.drarania.learningsanalyze.repository.database.Database;
import com.drarania.learningsanalyze.util.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Debug statistics: what the store holds now, and what this process has uploaded.
 */
public class DebugStats {
    private static final String TAG = "DebugStats";
    private final AtomicInteger uploadedEvents = new AtomicInteger();
    private final AtomicInteger uploadRequests = new AtomicInteger();
    private final AtomicInteger failedRequests = new AtomicInteger();

    private DebugStats() {

    }

    private static class InstanceHolder {
        private static final DebugStats INSTANCE = new DebugStats();
    }

    public static DebugStats get() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Counts one upload request of the given number of events.
     */
    public void onUpload(int events, boolean success) {
        // Example: onUpload(50, true) adds 1 request and 50 events; onUpload(50, false) adds 1
        // request and 1 failure, and its events are not counted.
        uploadRequests.incrementAndGet();
        if (success) {
            uploadedEvents.addAndGet(events);
        } else {
            failedRequests.incrementAndGet();
        }
    }

    public void displayStatsInfo() {
        AnalyzeDao dao = Database.getInstance().getDao();
        // The four store counts are read one after another, so writes in between can make them
        // reflect different moments.
        LogUtil.i(TAG, "stored: events = " + dao.countEvents()
                + ", public properties = " + dao.queryPublicProperties().size()
                + ", event properties = " + dao.queryEventProperties().size()
                + ", user properties = " + dao.queryUserProperties().size());
        LogUtil.i(TAG, "uploaded: events = " + uploadedEvents.get()
                + ", requests = " + uploadRequests.get()
                + ", failed requests = " + failedRequests.get());
    }
}
