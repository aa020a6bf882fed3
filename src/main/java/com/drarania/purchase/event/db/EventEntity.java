/*
 * Plain holder of one stored purchase event, pairing its event id with the event serialized as
 * JSON; both fields start null until their setters run.
 */
package com.drarania.purchase.event.db;

/**
 * One stored purchase event: its id and its JSON.
 */
public class EventEntity {

    private String eventId;

    private String eventJson;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventJson() {
        return eventJson;
    }

    public void setEventJson(String eventJson) {
        this.eventJson = eventJson;
    }
}
