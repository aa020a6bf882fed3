/*
 * Opens one SQLite database per process and, when the file is first created, makes one table for
 * each name in AnalyzeDao.TABLES. Each row holds an auto-increment id, a commit id, JSON text and
 * a time. AnalyzeDao is built on this helper and reached through getDao(), and init(Context) must
 * run before getInstance() returns anything but null.
 */
package com.drarania.learningsanalyze.repository.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite store of the learnings analytics: property snapshots and events waiting for upload.
 * init(Context) opens it once per process; getInstance() is null until then.
 */
public class Database extends SQLiteOpenHelper {
    private static final String NAME = "learnings_analyze.db";
    private static final int VERSION = 1;
    /**
     * volatile, so a thread calling the unsynchronized getInstance() sees the instance that init
     * set under the class lock.
     */
    private static volatile Database instance;
    private final AnalyzeDao dao;

    private Database(Context context) {
        super(context, NAME, null, VERSION);
        dao = new AnalyzeDao(this);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            // Only the application context is kept, and later init calls with another context
            // change nothing.
            instance = new Database(context.getApplicationContext());
        }
    }

    public static Database getInstance() {
        return instance;
    }

    public AnalyzeDao getDao() {
        return dao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : AnalyzeDao.TABLES) {
            db.execSQL("CREATE TABLE " + table + " (" + AnalyzeDao.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + AnalyzeDao.COMMIT_ID + " INTEGER NOT NULL, " + AnalyzeDao.JSON + " TEXT NOT NULL, "
                    + AnalyzeDao.TIME + " INTEGER NOT NULL)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one.
    }
}
