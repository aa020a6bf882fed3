/*
 * Session start event that sends learnings_ses_start with a type parameter: "normal" on a cold
 * start and "background" from the long-background callback.
 */
package com.drarania.analyze.inner.event;

import android.os.Bundle;

import com.drarania.analyze.event.InnerEvent;
import com.drarania.analyze.util.DebugUtil;

/**
 * 内部创建用于统计启动状态的Event,用于启动
 */
public class SesStartEvent extends InnerEvent {

    /**
     * Read from DebugUtil once when the class loads, so later changes to that setting do not reach
     * this constant.
     */
    public static final int TIME_SPACE_SES_START = DebugUtil.getSesStartTime();

    public SesStartEvent(long sesId) {
        super(sesId, "learnings_ses_start", new Bundle());
    }

    public void setType(String type) {
        // Overwrites the same key in the event's bundle, so each send carries only the latest
        // type.
        this.bundle.putString("type", type);
    }

    @Override
    public void onColdStartToForeground() {
        setType("normal");
        send();
    }

    @Override
    public void onBackMoreThanTimeToForeground() {
        setType("background");
        send();
    }
}
