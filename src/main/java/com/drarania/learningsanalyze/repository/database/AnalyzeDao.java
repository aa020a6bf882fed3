/*
 * Wraps four SQLite tables that share the columns id, commit_id, json and time: three hold
 * property snapshots and one holds events. Reads build entity lists from a cursor whose column
 * indices follow COLUMNS. Writes go through a single insert and an inclusive range delete, and
 * every call takes its database from Database.
 */
package com.drarania.learningsanalyze.repository.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.drarania.learningsanalyze.repository.entity.BaseEntity;
import com.drarania.learningsanalyze.repository.entity.EventEntity;
import com.drarania.learningsanalyze.repository.entity.EventPropertiesEntity;
import com.drarania.learningsanalyze.repository.entity.PublicPropertiesEntity;
import com.drarania.learningsanalyze.repository.entity.UserPropertiesEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the store on the caller's thread. Snapshots are read in ascending commit id,
 * events in the order they were added. Range deletes include both ends.
 */
public class AnalyzeDao {
    static final String PUBLIC_PROPERTIES = "public_properties";
    static final String EVENT_PROPERTIES = "event_properties";
    static final String USER_PROPERTIES = "user_properties";
    static final String EVENTS = "events";
    /**
     * queryMaxCommitId scans these tables; a new table holding commit ids must be added here, or
     * its ids are ignored.
     */
    static final String[] TABLES = {PUBLIC_PROPERTIES, EVENT_PROPERTIES, USER_PROPERTIES, EVENTS};
    static final String ID = "id";
    static final String COMMIT_ID = "commit_id";
    static final String JSON = "json";
    static final String TIME = "time";
    /**
     * The cursor indices below depend on this order: 0 id, 1 commit_id, 2 json, 3 time.
     */
    private static final String[] COLUMNS = {ID, COMMIT_ID, JSON, TIME};

    private final Database database;

    AnalyzeDao(Database database) {
        this.database = database;
    }

    public List<UserPropertiesEntity> queryUserProperties() {
        List<UserPropertiesEntity> list = new ArrayList<>();
        try (Cursor cursor = query(USER_PROPERTIES, COMMIT_ID, null)) {
            while (cursor.moveToNext()) {
                // Property entities are built without the row id, which is read only for events.
                list.add(new UserPropertiesEntity(cursor.getLong(1), cursor.getString(2), cursor.getLong(3)));
            }
        }
        return list;
    }

    public List<EventPropertiesEntity> queryEventProperties() {
        List<EventPropertiesEntity> list = new ArrayList<>();
        try (Cursor cursor = query(EVENT_PROPERTIES, COMMIT_ID, null)) {
            while (cursor.moveToNext()) {
                list.add(new EventPropertiesEntity(cursor.getLong(1), cursor.getString(2), cursor.getLong(3)));
            }
        }
        return list;
    }

    public List<PublicPropertiesEntity> queryPublicProperties() {
        List<PublicPropertiesEntity> list = new ArrayList<>();
        try (Cursor cursor = query(PUBLIC_PROPERTIES, COMMIT_ID, null)) {
            while (cursor.moveToNext()) {
                list.add(new PublicPropertiesEntity(cursor.getLong(1), cursor.getString(2), cursor.getLong(3)));
            }
        }
        return list;
    }

    /**
     * The oldest events, at most limit of them.
     */
    public List<EventEntity> queryEvents(int limit) {
        List<EventEntity> list = new ArrayList<>();
        // The limit goes into SQLite's LIMIT clause as text: queryEvents(100) returns the 100
        // lowest ids, and 0 returns none.
        try (Cursor cursor = query(EVENTS, ID, String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                list.add(new EventEntity(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getLong(3)));
            }
        }
        return list;
    }

    public long countEvents() {
        // Counts rows without loading them.
        return DatabaseUtils.queryNumEntries(database.getReadableDatabase(), EVENTS);
    }

    /**
     * The largest commit id any row holds, 0 when the store is empty.
     */
    public long queryMaxCommitId() {
        long max = 0;
        for (String table : TABLES) {
            try (Cursor cursor = database.getReadableDatabase().rawQuery(
                    "SELECT MAX(" + COMMIT_ID + ") FROM " + table, null)) {
                // MAX over an empty table gives one row holding NULL, which is skipped so the
                // result stays 0. Example: maxima of 5 in public_properties and 7 in events give
                // 7.
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    max = Math.max(max, cursor.getLong(0));
                }
            }
        }
        return max;
    }

    public long addEventProperty(EventPropertiesEntity entity) {
        return insert(EVENT_PROPERTIES, entity);
    }

    public long addUserProperty(UserPropertiesEntity entity) {
        return insert(USER_PROPERTIES, entity);
    }

    public long addPublicProperty(PublicPropertiesEntity entity) {
        return insert(PUBLIC_PROPERTIES, entity);
    }

    public long addEvent(EventEntity entity) {
        return insert(EVENTS, entity);
    }

    public int deletePublicProperties(long startCommitId, long endCommitId) {
        return delete(PUBLIC_PROPERTIES, COMMIT_ID, startCommitId, endCommitId);
    }

    public int deleteUserProperties(long startCommitId, long endCommitId) {
        return delete(USER_PROPERTIES, COMMIT_ID, startCommitId, endCommitId);
    }

    public int deleteEventProperties(long startCommitId, long endCommitId) {
        return delete(EVENT_PROPERTIES, COMMIT_ID, startCommitId, endCommitId);
    }

    /**
     * Deletes the events whose row id lies in [startId, endId].
     */
    public int deleteEvents(long startId, long endId) {
        return delete(EVENTS, ID, startId, endId);
    }

    private Cursor query(String table, String orderBy, String limit) {
        // Sorted ascending by the given column, id for events and commit_id for snapshots, with no
        // filter.
        return database.getReadableDatabase().query(table, COLUMNS, null, null, null, null, orderBy + " ASC", limit);
    }

    /**
     * The new row id, or -1 when the insert failed.
     */
    private long insert(String table, BaseEntity entity) {
        ContentValues values = new ContentValues();
        // Every entity writes the same three columns, so one method serves all four tables.
        values.put(COMMIT_ID, entity.getCommitId());
        values.put(JSON, entity.getJson());
        values.put(TIME, entity.getTime());
        return database.getWritableDatabase().insert(table, null, values);
    }

    private int delete(String table, String column, long start, long end) {
        // Both ends are bound as arguments and included: deleteEvents(3, 7) removes ids 3, 4, 5, 6
        // and 7 where present and returns how many rows went. A start greater than the end deletes
        // nothing.
        return database.getWritableDatabase().delete(table, column + " >= ? AND " + column + " <= ?",
                new String[]{String.valueOf(start), String.valueOf(end)});
    }
}
