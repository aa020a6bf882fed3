/*
 * Queues each event until the platform is ready, then replays it. A subclass's sendEvent first
 * calls checkInit. Under the pendingEvents lock, checkInit either records the event and answers
 * false, or answers true. init sets the flag under the same lock, so no event can be queued after
 * the copy is taken and then be lost. The replay goes back through sendEvent, where checkInit now
 * passes.
 */
package com.drarania.analyze;

import com.drarania.analyze.event.Event;
import com.drarania.analyze.util.AnalyzeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the platforms. An event sent before init waits in a queue and goes out when init runs.
 */
public abstract class BaseAnalyze implements IAnalyze {
    private boolean isInit;
    private final List<Event> pendingEvents = new ArrayList<>();

    /**
     * Subclasses call this last, once their SDK is set up.
     */
    @Override
    public void init() {
        // The queue is copied and cleared inside the lock but replayed outside it, so a subclass's
        // sendEvent never runs while the lock is held.
        List<Event> events;
        synchronized (pendingEvents) {
            isInit = true;
            events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        for (Event event : events) {
            sendEvent(event);
        }
    }

    /**
     * Does nothing; the platforms call it last, after they have handed the event on.
     */
    @Override
    public void sendEvent(Event event) {
    }

    /**
     * @return true when the platform is initialised; otherwise the event is queued for init
     */
    protected boolean checkInit(Event event) {
        synchronized (pendingEvents) {
            if (!isInit) {
                pendingEvents.add(event);
                AnalyzeLog.log(getPlatformName() + " not init, event queued:" + event.getName());
                return false;
            }
        }
        return true;
    }

    @Override
    public void setUserProperty(String key, String value) {
    }

    @Override
    public void setEventProperty(String key, String value) {
    }

    @Override
    public void setAfConversionData(Map<String, String> conversionData) {
    }
}
