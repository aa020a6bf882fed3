/*
 * Wraps a public-properties snapshot row, which WorkHandler sends as "public_properties" with
 * event batches.
 */
package com.drarania.learningsanalyze.repository.entity;

/**
 * A snapshot of the public (device and attribution) properties.
 */
public class PublicPropertiesEntity extends BaseEntity {

    public PublicPropertiesEntity(long commitId, String json, long time) {
        super(commitId, json, time);
    }
}
