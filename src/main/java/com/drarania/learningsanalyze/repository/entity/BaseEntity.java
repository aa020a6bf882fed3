/*
 * Holds one immutable stored row shared by the event and snapshot entities: a commit id, raw JSON
 * text and a write time. toJson() parses the text afresh on each call.
 */
package com.drarania.learningsanalyze.repository.entity;

import com.drarania.learningsanalyze.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored row: the commit id current when it was written, its JSON text and the time it was
 * written.
 */
public abstract class BaseEntity {
    private final long commitId;
    private final String json;
    private final long time;

    protected BaseEntity(long commitId, String json, long time) {
        this.commitId = commitId;
        this.json = json;
        this.time = time;
    }

    public long getCommitId() {
        return commitId;
    }

    public String getJson() {
        return json;
    }

    public long getTime() {
        return time;
    }

    /**
     * A new object on each call, so callers may change it. Text that does not parse gives an
     * empty object.
     */
    public JSONObject toJson() {
        try {
            // Because each call parses anew, a caller that adds keys, as buildBody adds "time",
            // never alters the stored text.
            return new JSONObject(json);
        } catch (JSONException e) {
            LogUtil.printStackTrace(e);
            return new JSONObject();
        }
    }
}
