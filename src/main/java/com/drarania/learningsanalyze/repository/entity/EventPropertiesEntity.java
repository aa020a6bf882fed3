/*
 * Wraps an event-properties snapshot row, which WorkHandler sends as "event_properties".
 */
package com.drarania.learningsanalyze.repository.entity;

/**
 * A snapshot of all event properties.
 */
public class EventPropertiesEntity extends BaseEntity {

    public EventPropertiesEntity(long commitId, String json, long time) {
        super(commitId, json, time);
    }
}
