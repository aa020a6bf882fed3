/*
 * Installs itself as the process-wide default uncaught-exception handler the first time
 * getInstance is called. On a crash it notifies an optional listener, then passes the exception on
 * to whichever default handler was set before it.
 */
package com.drarania.analyze.inner.opportunity;

public class AnalyzeCrashHandler implements Thread.UncaughtExceptionHandler {

    private static volatile AnalyzeCrashHandler sAnalyzeCrashHandler;
    private final Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    private IInnerEventOpportunity mIInnerEvent;

    public static AnalyzeCrashHandler getInstance() {
        if (sAnalyzeCrashHandler == null) {
            synchronized (AnalyzeCrashHandler.class) {
                if (sAnalyzeCrashHandler == null) {
                    sAnalyzeCrashHandler = new AnalyzeCrashHandler();
                }
            }
        }
        return sAnalyzeCrashHandler;
    }

    private AnalyzeCrashHandler() {
        // Captured before replacing it so that crashes still reach the earlier handler; it is null
        // if none was set.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 设置崩溃监听器
     */
    public void setAppCrashListener(IInnerEventOpportunity event) {
        mIInnerEvent = event;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            if (mIInnerEvent != null) {
                mIInnerEvent.onCrashHappened();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even when the listener throws, so the earlier handler always receives the
            // crash; with no earlier handler nothing more is done.
            if (mDefaultUncaughtExceptionHandler != null) {
                mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        }
    }
}
