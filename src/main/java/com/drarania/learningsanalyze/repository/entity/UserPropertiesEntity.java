/*
 * Wraps a user-properties snapshot row, which WorkHandler sends as "user_properties" with event
 * batches.
 */
package com.drarania.learningsanalyze.repository.entity;

/**
 * A snapshot of all user properties.
 */
public class UserPropertiesEntity extends BaseEntity {

    public UserPropertiesEntity(long commitId, String json, long time) {
        super(commitId, json, time);
    }
}
