/*
 * init opens the database and setLearningsId supplies the id. upload returns at once until both
 * are present, so events recorded earlier wait in the table. Each sendEvent, init and
 * setLearningsId task ends with an upload pass. A pass posts up to UPLOAD_BATCH events in rowid
 * order, deletes them in one transaction after a 200 answer, and repeats until the table is empty
 * or a post fails. The events of a failed pass wait for the next of those calls.
 */
package com.drarania.purchase.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.drarania.purchase.InitParameter;
import com.drarania.purchase.PurchaseLogUtil;
import com.drarania.purchase.event.db.EventEntity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores every purchase event in SQLite and uploads the stored events, with the learnings id, to
 * the purchase-event server. An event is deleted only once the server has taken it. All work runs
 * on {@link EventWorker}, one task at a time.
 */
public class EventManager {

    private static final String TAG = "Purchase_EventManager";
    private static final String UPLOAD_URL = "http://purchase.analytics.example/purchase/v1/events";
    /**
     * The largest number of rows query() returns, and so the largest number of events in one
     * request.
     */
    private static final int UPLOAD_BATCH = 50;
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int REQUEST_TIMEOUT = 15 * 1000;

    private static final String DB_NAME = "learnings_purchase_event.db";
    private static final String TABLE = "event";
    /**
     * A text primary key. Inserting an event id that already exists makes SQLiteDatabase.insert
     * fail, so the duplicate is not stored again.
     */
    private static final String COLUMN_ID = "event_id";
    private static final String COLUMN_JSON = "event_json";

    public static EventManager get() {
        return Holder.singleton;
    }

    /**
     * Set and read only inside EventWorker tasks, and null until init's task has run.
     */
    private EventDbHelper mDbHelper;
    /**
     * While this is null or empty, upload does nothing and events stay stored.
     */
    private String mLearningsId;

    private EventManager() {
    }

    /**
     * Events carry the production id from here on. Events left from an earlier run are uploaded.
     */
    public void init(InitParameter parameter) {
        // Set right away on the caller's thread, so events built after init returns carry the
        // production id even before the database task runs.
        EventBuilder.setProductionId(parameter.getProductionId());
        final Context context = parameter.getContext().getApplicationContext();
        EventWorker.get().run(() -> {
            // A second init closes the earlier helper before opening a new one on the same file.
            if (mDbHelper != null) {
                mDbHelper.close();
            }
            mDbHelper = new EventDbHelper(context);
            // Sends events stored by an earlier run, if the learnings id is already known.
            upload();
        });
    }

    /**
     * Stored events wait for the learnings id; setting it uploads them.
     */
    public void setLearningsId(String learningsId) {
        EventWorker.get().run(() -> {
            // Changing the id sends every stored event under the new id, including events recorded
            // before it was set.
            mLearningsId = learningsId;
            upload();
        });
    }

    public void sendEvent(EventBuilder builder) {
        // Built on the caller's thread, so the event's content is fixed when this is called, not
        // when the task runs.
        final EventEntity entity = builder.build();
        PurchaseLogUtil.log(TAG, "sendEvent: " + entity.getEventJson());
        EventWorker.get().run(() -> {
            if (mDbHelper == null) {
                PurchaseLogUtil.log(TAG, "not init, event dropped");
                return;
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, entity.getEventId());
            values.put(COLUMN_JSON, entity.getEventJson());
            mDbHelper.getWritableDatabase().insert(TABLE, null, values);
            // Every insert triggers a full upload pass, so once the id is known, an event leaves
            // soon after it is recorded.
            upload();
        });
    }

    private void upload() {
        if (mDbHelper == null || TextUtils.isEmpty(mLearningsId)) {
            return;
        }
        List<EventEntity> events;
        // Each loop reads the next batch after the previous one was deleted, and an empty table
        // ends the pass. For example, 120 stored events go out as 50, 50 and 20.
        while (!(events = query()).isEmpty()) {
            // A failed post ends the pass with its batch still stored, to be sent by the next call
            // that uploads.
            if (!post(events)) {
                return;
            }
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // One transaction makes the deletions of a batch take effect together.
            db.beginTransaction();
            try {
                for (EventEntity event : events) {
                    // Rows are deleted by event id, so exactly the posted rows go, whatever their
                    // rowids.
                    db.delete(TABLE, COLUMN_ID + " = ?", new String[]{event.getEventId()});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private List<EventEntity> query() {
        List<EventEntity> events = new ArrayList<>();
        try (Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE, new String[]{COLUMN_ID, COLUMN_JSON},
                null, null, null, null, "rowid", String.valueOf(UPLOAD_BATCH))) {
            while (cursor.moveToNext()) {
                EventEntity entity = new EventEntity();
                entity.setEventId(cursor.getString(0));
                entity.setEventJson(cursor.getString(1));
                events.add(entity);
            }
        }
        return events;
    }

    /**
     * Posts {"learnings_id": ..., "events": [...]}; each event keeps its JSON and gets its
     * event_id. True when the server answered 200.
     */
    private boolean post(List<EventEntity> events) {
        HttpURLConnection connection = null;
        try {
            JSONArray array = new JSONArray();
            for (EventEntity event : events) {
                array.put(new JSONObject(event.getEventJson()).put("event_id", event.getEventId()));
            }
            byte[] body = new JSONObject().put("learnings_id", mLearningsId).put("events", array)
                    .toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
            connection.setConnectTimeout(REQUEST_TIMEOUT);
            connection.setReadTimeout(REQUEST_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // Opening and closing the stream completes the exchange. getErrorStream may return
            // null, and try-with-resources then simply skips the close.
            try (InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()) {
                // the answer itself carries nothing the library reads
            }
            PurchaseLogUtil.log(TAG, "upload " + events.size() + " events for " + mLearningsId + ", code " + code);
            // Any other code, other 2xx codes included, counts as a failure.
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            PurchaseLogUtil.log(TAG, "upload failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Version 1 with an empty onUpgrade. The table is created only when the file is first made.
     */
    private static class EventDbHelper extends SQLiteOpenHelper {

        EventDbHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " TEXT PRIMARY KEY, " + COLUMN_JSON + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The holder class delays creating the manager until the first get() call.
     */
    private static class Holder {
        private static final EventManager singleton = new EventManager();
    }
}
