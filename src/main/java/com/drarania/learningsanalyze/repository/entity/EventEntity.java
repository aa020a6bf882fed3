/*
 * Carries a queued event's row id beside the base row fields, so the uploader can delete exactly
 * the rows it sent.
 */
package com.drarania.learningsanalyze.repository.entity;

/**
 * One event waiting for upload. Its commit id is the one current when it was added, so the
 * newest snapshots at or below that id are the properties it was sent with.
 */
public class EventEntity extends BaseEntity {
    private final long id;

    public EventEntity(long commitId, String json, long time) {
        // Used for an event before it is inserted, when it has no row id yet.
        this(0, commitId, json, time);
    }

    public EventEntity(long id, long commitId, String json, long time) {
        super(commitId, json, time);
        this.id = id;
    }

    /**
     * The row id, 0 until the entity has been read back from the database.
     */
    public long getId() {
        return id;
    }
}
