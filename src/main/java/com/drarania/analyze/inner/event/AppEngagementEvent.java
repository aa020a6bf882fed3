/*
 * Measures foreground time by keeping the moment the current span began. Each time a span is
 * closed, it sends the span's length in milliseconds under the duration key.
 */
package com.drarania.analyze.inner.event;

import android.os.Bundle;

import com.drarania.analyze.event.InnerEvent;

/**
 * Sends the time spent in the foreground: every TIME_SPACE_APP_ENGAGEMENT while in front, and the
 * rest when the app goes to background.
 */
public class AppEngagementEvent extends InnerEvent {
    public static final long TIME_SPACE_APP_ENGAGEMENT = 60 * 1000L;

    /**
     * Set at construction as well, so a span closed before any foreground callback counts from
     * when the event was made.
     */
    private long mStartTime = System.currentTimeMillis();

    public AppEngagementEvent(long sesId) {
        super(sesId, "learnings_app_engagement", new Bundle());
    }

    @Override
    public void onColdStartToForeground() {
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onBackToForeground() {
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onForegroundMoreThanTime() {
        sendDuration();
    }

    @Override
    public void onBackground() {
        sendDuration();
    }

    private void sendDuration() {
        long now = System.currentTimeMillis();
        // Example: a span started at 1000 ms and closed at 61000 ms sends duration 60000. The
        // start then becomes 61000, so the next report counts only time after this one.
        bundle.putLong("duration", now - mStartTime);
        mStartTime = now;
        send();
    }
}
