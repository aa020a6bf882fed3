/*
 * Queues a one-shot idle handler on the calling thread's message queue. When that queue first runs
 * out of messages, the handler builds a WebView, destroys it at once and logs the time taken. Any
 * Throwable is logged as a warning instead of being thrown.
 */
package com.minovex.adsdk;

import android.app.Application;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

/**
 * Warms the WebView engine at process start, so that the first ad WebView opens faster. The
 * WebView is created once the calling (main) thread is idle, then released.
 */
public class ShadowWebView {
    private static final String TAG = "ADSDK.ShadowWebView";

    public static void preloadWebView(Application application) {
        Looper.myQueue().addIdleHandler(() -> {
            try {
                long start = System.currentTimeMillis();
                new WebView(application).destroy();
                Log.i(TAG, "webview preloaded in " + (System.currentTimeMillis() - start) + " ms");
            } catch (Throwable t) {
                Log.w(TAG, "webview preload failed: " + t);
            }
            // Returning false removes the idle handler, so the WebView is built only once per
            // preloadWebView call.
            return false;
        });
    }
}
