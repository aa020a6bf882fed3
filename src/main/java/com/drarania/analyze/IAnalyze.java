/*
 * Declares what every analytics platform offers: start-up, event delivery, a name for logs, and
 * user, event and attribution properties; BaseAnalyze gives empty defaults for the setters.
 */
package com.drarania.analyze;

import com.drarania.analyze.event.Event;

import java.util.Map;

/**
 * One analytics platform. AnalyzeManager inits every platform once and hands each event to the
 * platforms that the event's platform mask selects.
 */
public interface IAnalyze {
    void init();

    void sendEvent(Event event);

    String getPlatformName();

    void setUserProperty(String key, String value);

    void setEventProperty(String key, String value);

    /**
     * AppsFlyer's conversion data, handed on by AppsflyerAnalyze to the platforms it wraps.
     */
    void setAfConversionData(Map<String, String> conversionData);
}
