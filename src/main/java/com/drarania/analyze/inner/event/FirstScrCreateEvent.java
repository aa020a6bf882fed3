/*
 * Inner event that sends learnings_first_scr_create with an empty bundle each time the
 * cold-start-to-foreground callback fires.
 */
package com.drarania.analyze.inner.event;

import android.os.Bundle;

import com.drarania.analyze.event.InnerEvent;

/**
 * 冷启动到前台时发送的事件
 */
public class FirstScrCreateEvent extends InnerEvent {
    public FirstScrCreateEvent(long sesId) {
        super(sesId, "learnings_first_scr_create", new Bundle());
    }

    @Override
    public void onColdStartToForeground() {
        send();
    }
}
