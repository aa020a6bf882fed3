/*
 * Runs a single background HandlerThread on which posted tasks and delayed uploads execute one at
 * a time, in order. An upload reads queued events through AnalyzeDao and groups the leading events
 * whose commit ids resolve to the same public, user and event property snapshots. It posts each
 * group as one optionally signed JSON body and deletes the sent rows. Once something was sent, the
 * oldest commit id still needed goes to PropertiesManager.deleteExpiredProperties. Database.init
 * and init should run before the first upload, since the upload takes its dao from
 * Database.getInstance() and its headers from the init settings.
 */
package com.drarania.learningsanalyze.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.drarania.learningsanalyze.DebugStats;
import com.drarania.learningsanalyze.inner.PackageManager;
import com.drarania.learningsanalyze.inner.PropertiesManager;
import com.drarania.learningsanalyze.repository.database.AnalyzeDao;
import com.drarania.learningsanalyze.repository.database.Database;
import com.drarania.learningsanalyze.repository.entity.BaseEntity;
import com.drarania.learningsanalyze.repository.entity.EventEntity;
import com.drarania.learningsanalyze.util.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The learnings worker: one background thread that runs the store's tasks in order and uploads
 * the stored events to the analytics server.
 */
public class WorkHandler {
    private static final String TAG = "WorkHandler";
    private static final String RELEASE_HOST = "http://learnings.analytics.example";
    private static final String DEBUG_HOST = "http://learningsdev.analytics.example";
    private static final String URL_PATH = "/learnings/v1/events";
    /**
     * Both timeouts are in milliseconds. A stalled request ends in an exception, which post turns
     * into a failed upload.
     */
    public static final int REQUEST_CONNECT_TIMEOUT = 10000;
    public static final int REQUEST_READ_TIMEOUT = 15000;
    /**
     * The only message code used. handleMessage does not look at the message, so every message
     * runs one full upload pass.
     */
    private static final int MSG_UPLOAD = 1;
    /**
     * Events read at a time. A request carries the leading ones that share the same snapshots.
     */
    private static final int MAX_EVENTS = 50;

    /**
     * Bound to the worker thread's looper, so posted runnables and upload messages share one queue
     * and never run at the same time.
     */
    private final Handler handler;
    /**
     * Upload settings written by init and read by post on every request.
     */
    private Context context;
    private String keyId;
    private String secret;
    private String productionId;
    private String versionName;
    private boolean devMode;

    private WorkHandler() {
        // The thread is started before getLooper() is called, so the handler has a looper to
        // deliver on.
        HandlerThread thread = new HandlerThread("learnings_analyze_worker");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                uploadNewestEvents();
            }
        };
    }

    /**
     * Holder idiom: the worker thread is created on the first getInstance() call, and class
     * initialization makes that happen only once.
     */
    private static class InstanceHolder {
        private static final WorkHandler INSTANCE = new WorkHandler();
    }

    public static WorkHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The upload settings. devMode sends to the debug host; keyId and secret name and sign each
     * request.
     */
    public void init(Context context, String keyId, String secret, String productionId, String versionName,
                     boolean devMode) {
        // Only the application context is kept, so the worker does not hold the caller's activity
        // or service.
        this.context = context.getApplicationContext();
        this.keyId = keyId;
        this.secret = secret;
        this.productionId = productionId;
        this.versionName = versionName;
        this.devMode = devMode;
    }

    public void runTask(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Uploads the stored events after delayMs. A request made while one is waiting joins it;
     * with force it replaces it, so the upload starts after the new delay.
     */
    public void startAutoUploadNewestEvents(long delayMs, boolean force) {
        if (force) {
            // Dropping the waiting message makes the new delay count from now. For example, an
            // upload waiting with 30 s left and forced with 5000 ms runs 5 s after this call.
            handler.removeMessages(MSG_UPLOAD);
        } else if (handler.hasMessages(MSG_UPLOAD)) {
            return;
        }
        handler.sendEmptyMessageDelayed(MSG_UPLOAD, delayMs);
    }

    /**
     * Sends the events oldest first, each request with the snapshots that apply to its events, and
     * deletes what was sent. It stops at the first failed request and keeps the rest for the next
     * try. After anything was sent, the snapshots no remaining event needs are purged.
     */
    private void uploadNewestEvents() {
        // Called only from handleMessage, so it runs on the worker thread between posted tasks.
        AnalyzeDao dao = Database.getInstance().getDao();
        boolean sent = false;
        // The oldest commit id that any unsent event still refers to. It bounds which snapshots
        // the purge at the end may remove.
        long neededCommitId;
        while (true) {
            // Each loop rereads up to MAX_EVENTS rows, because the previous batch has just been
            // deleted.
            List<EventEntity> events = dao.queryEvents(MAX_EVENTS);
            if (events.isEmpty()) {
                // Events added from now on take the current commit id.
                neededCommitId = PackageManager.getInstance().getCurrentCommitId();
                break;
            }
            // The snapshots are reread every loop. snapshotAt expects each list in ascending
            // commit-id order, since it stops at the first larger id.
            List<? extends BaseEntity> publics = dao.queryPublicProperties();
            List<? extends BaseEntity> users = dao.queryUserProperties();
            List<? extends BaseEntity> eventProperties = dao.queryEventProperties();
            long firstCommitId = events.get(0).getCommitId();
            BaseEntity publicSnapshot = snapshotAt(publics, firstCommitId);
            BaseEntity userSnapshot = snapshotAt(users, firstCommitId);
            BaseEntity eventSnapshot = snapshotAt(eventProperties, firstCommitId);
            // count starts at 1, so every request carries at least the first event and each
            // successful loop makes progress. The batch grows while the next event resolves to the
            // very same three snapshot objects. Comparing references works because every lookup in
            // this loop uses the same lists. Example: snapshots at commits 3 and 7 and events at
            // 4, 5 and 8 give a batch of the two events at 4 and 5.
            int count = 1;
            while (count < events.size()) {
                long commitId = events.get(count).getCommitId();
                if (snapshotAt(publics, commitId) != publicSnapshot || snapshotAt(users, commitId) != userSnapshot
                        || snapshotAt(eventProperties, commitId) != eventSnapshot) {
                    break;
                }
                count++;
            }
            // subList is a view of events. It is used only before the next query replaces the
            // list.
            List<EventEntity> batch = events.subList(0, count);
            boolean success = post(buildBody(publicSnapshot, userSnapshot, eventSnapshot, batch));
            // Records every attempt, failed or not.
            DebugStats.get().onUpload(count, success);
            if (!success) {
                // The failed events stay stored, and their first commit id is the oldest one still
                // needed.
                neededCommitId = firstCommitId;
                break;
            }
            // The loop continues only after the deletion, so a batch is never sent twice in one
            // pass.
            dao.deleteEvents(batch.get(0).getId(), batch.get(count - 1).getId());
            sent = true;
        }
        // A pass that sent nothing leaves the same events behind, so the snapshots they need stay
        // as they were.
        if (sent) {
            PropertiesManager.getInstance().deleteExpiredProperties(neededCommitId);
        }
    }

    /**
     * The newest snapshot at or below the commit id, or null when there is none.
     */
    private static BaseEntity snapshotAt(List<? extends BaseEntity> snapshots, long commitId) {
        // Linear scan over ascending commit ids. With snapshots at 2, 5 and 9, commit id 6 gives
        // the one at 5 and commit id 1 gives null.
        BaseEntity found = null;
        for (BaseEntity snapshot : snapshots) {
            if (snapshot.getCommitId() > commitId) {
                break;
            }
            found = snapshot;
        }
        return found;
    }

    private String buildBody(BaseEntity publicSnapshot, BaseEntity userSnapshot, BaseEntity eventSnapshot,
                             List<EventEntity> batch) {
        // A missing snapshot is sent as an empty object, so all three property keys are always
        // present.
        JSONObject body = new JSONObject();
        try {
            body.put("production_id", productionId);
            body.put("public_properties", publicSnapshot == null ? new JSONObject() : publicSnapshot.toJson());
            body.put("user_properties", userSnapshot == null ? new JSONObject() : userSnapshot.toJson());
            body.put("event_properties", eventSnapshot == null ? new JSONObject() : eventSnapshot.toJson());
            JSONArray array = new JSONArray();
            for (EventEntity event : batch) {
                JSONObject jb = event.toJson();
                // Each event's own JSON gets its write time added. toJson returns a fresh object,
                // so the stored row stays untouched.
                jb.put("time", event.getTime());
                array.put(jb);
            }
            body.put("events", array);
        } catch (JSONException e) {
            // On a JSON error, the body holds whatever was put before the failing step.
            LogUtil.printStackTrace(e);
        }
        return body.toString();
    }

    /**
     * True when the server answered 200.
     */
    private boolean post(String body) {
        HttpURLConnection connection = null;
        try {
            // The same bytes are signed and written, so the sign header matches the body exactly.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            URL url = new URL((devMode ? DEBUG_HOST : RELEASE_HOST) + URL_PATH);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(REQUEST_CONNECT_TIMEOUT);
            connection.setReadTimeout(REQUEST_READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("platform", "android");
            connection.setRequestProperty("User-Agent",
                    "android/" + Build.VERSION.SDK_INT + " " + context.getPackageName() + "/" + versionName);
            // Headers have to be set before getOutputStream, which starts the request.
            if (!TextUtils.isEmpty(keyId)) {
                connection.setRequestProperty("key-id", keyId);
            }
            // Without a secret, the request goes out unsigned.
            if (!TextUtils.isEmpty(secret)) {
                connection.setRequestProperty("sign", sign(bytes));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            LogUtil.i(TAG, "upload " + url + " code = " + code);
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    while (in.read() != -1) {
                        // The answer carries nothing the upload needs.
                    }
                }
                return true;
            }
        } catch (Exception e) {
            // Any exception, timeouts included, counts as a failed upload, so the events stay
            // stored.
            LogUtil.e(TAG, "upload failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * HMAC-SHA256 of the body with the secret, in lower-case hex.
     */
    private String sign(byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(body)) {
            // Two hex digits per byte, so the 32-byte HMAC-SHA256 result becomes a 64-character
            // string.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
