package com.minovex.adsdk.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.minovex.adsdk.ShadowWebView;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.core.config.AdConfigManager;

/**
 * 预加载Webview
 */
public class MinovexWebProvider extends ContentProvider {


    /**
     * Runs once at process start, before the Application's onCreate, so WebView preloading starts
     * as early as the app can. It is also the ad SDK's start: AppStatus follows the activities from
     * here, and the first activity created marks the app as entered (MinovexAd.init waits for it).
     */
    @Override
    public boolean onCreate() {
        // The provider's context is not always the Application itself; its application context is.
        Application application = (Application) getContext().getApplicationContext();
        AppStatus.getInstance().init(application);
        AdConfigManager.getInstance().observeColdStart();
        try {
            // Any failure in the preload is swallowed so that starting the provider never fails
            // app startup.
            ShadowWebView.preloadWebView(application);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This provider serves no data; it is declared only so that onCreate runs.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
