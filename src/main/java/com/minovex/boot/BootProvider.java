/*
 * Creates a LifeCircleMonitor when the system instantiates this content provider at process start,
 * so lifecycle listening begins before any activity exists. All data operations are empty stubs
 * that return null or zero.
 */
package com.minovex.boot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Starts the activity lifecycle monitor as soon as the app process is created.
 */
public class BootProvider extends ContentProvider {
    LifeCircleMonitor lifeCircleMonitor;

    @Override
    public boolean onCreate() {
        lifeCircleMonitor = new LifeCircleMonitor();
        // The application context is passed because init only registers callbacks when it receives
        // an Application instance.
        lifeCircleMonitor.init(getContext().getApplicationContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
