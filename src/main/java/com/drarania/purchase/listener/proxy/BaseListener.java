/*
 * Gives listener proxies one helper that queues a Runnable on the main thread through a new
 * Handler bound to the main looper.
 */
package com.drarania.purchase.listener.proxy;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the billing listener proxies: callbacks are always posted to the main looper, never run
 * inline, so a result that arrives inside Client's constructor is handled after it returns.
 */
public class BaseListener {

    protected void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
