/*
 * Holds one process-wide instance, built lazily with double-checked locking; the volatile field
 * makes the fully built instance visible to other threads. For each session id it supplies the
 * inner events, and it names the one activity that does not count toward a session.
 */
package com.drarania.analyze.inner;

import com.drarania.analyze.event.InnerEvent;
import com.drarania.analyze.inner.debug.InnerEventDebugActivity;
import com.drarania.analyze.inner.event.AppEngagementEvent;
import com.drarania.analyze.inner.event.FirstScrCreateEvent;
import com.drarania.analyze.inner.event.SesStartEvent;

import java.util.List;

/**
 * Creates the inner events and passes the app's life to them.
 */
public class InnerAnalyzeManager extends AbsInnerAnalyzeManager {
    private static volatile InnerAnalyzeManager sInstance;

    /**
     * 1: normal start, 2: started by a push click
     */
    private volatile int mAppStartSource = 1;

    public static InnerAnalyzeManager getInstance() {
        if (sInstance == null) {
            synchronized (InnerAnalyzeManager.class) {
                if (sInstance == null) {
                    sInstance = new InnerAnalyzeManager();
                }
            }
        }
        return sInstance;
    }

    private InnerAnalyzeManager() {
    }

    @Override
    void generateInnerEvents(long sesId, List<InnerEvent> innerEventList) {
        // Each session gets fresh instances that all carry the same sesId, added in this order:
        // session start, first screen, engagement.
        innerEventList.add(new SesStartEvent(sesId));
        innerEventList.add(new FirstScrCreateEvent(sesId));
        innerEventList.add(new AppEngagementEvent(sesId));
    }

    /**
     * The debug screen is not part of the app's session.
     */
    public boolean isIgnoredActivity(Class<?> activityClass) {
        // Compares the exact class, so a subclass of the debug screen is not ignored.
        return activityClass == InnerEventDebugActivity.class;
    }

    public void setAppStartSource(int appStartSource) {
        mAppStartSource = appStartSource;
    }
}
