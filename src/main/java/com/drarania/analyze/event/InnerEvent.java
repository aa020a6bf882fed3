/*
 * Gives empty handlers for every lifecycle moment of IInnerEventOpportunity, so a subclass
 * overrides only the ones it acts on.
 */
package com.drarania.analyze.event;

import android.os.Bundle;

import com.drarania.analyze.inner.opportunity.IInnerEventOpportunity;

/**
 * An event the library raises by itself at a moment of the app's life. It goes to Learnings and
 * carries the session id.
 */
public class InnerEvent extends Event implements IInnerEventOpportunity {
    /**
     * volatile so that an id set from one thread is seen by a send on another.
     */
    private volatile long sesId;

    public InnerEvent(long sesId, String name, Bundle bundle) {
        super(name, bundle, null, PLATFORM_LEARNINGS);
        this.sesId = sesId;
    }

    public void setSesId(long sesId) {
        this.sesId = sesId;
    }

    @Override
    public void send() {
        // The same bundle is reused for every send, so ses_id is overwritten each time with the id
        // current at that moment, and keys a subclass put earlier stay.
        bundle.putLong("ses_id", sesId);
        super.send();
    }

    @Override
    public void onCrashHappened() {
    }

    @Override
    public void onColdStartToForeground() {
    }

    @Override
    public void onBackToForeground() {
    }

    @Override
    public void onBackMoreThanTimeToForeground() {
    }

    @Override
    public void onForegroundMoreThanTime() {
    }

    @Override
    public void onBackground() {
    }
}
