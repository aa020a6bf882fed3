/*
 * Each method is a no-argument callback; InnerEvent gives empty bodies for all six, so
 * implementers override only those they need.
 */
package com.drarania.analyze.inner.opportunity;

/**
 * The moments of the app's life at which inner events may be sent.
 */
public interface IInnerEventOpportunity {
    void onCrashHappened();

    void onColdStartToForeground();

    void onBackToForeground();

    void onBackMoreThanTimeToForeground();

    void onForegroundMoreThanTime();

    void onBackground();
}
