/*
 * Holds one event's sampling rule read from whitelist JSON: its name, the threshold that
 * WhiteListConfig.checkSample compares to the 1–100 draw, and its platform list, which stays null
 * when the JSON has none.
 */
package com.drarania.analyze.whitelist;

/**
 * 事件单独采样Config
 */
public class EventSampleConfig {
    /**
     * 事件名称
     */
    private String eventName;
    /**
     * 采样数
     */
    private int sample;
    /**
     * 支持的系统平台
     */
    private String[] platform;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public int getSample() {
        return sample;
    }

    public void setSample(int sample) {
        this.sample = sample;
    }

    public String[] getPlatform() {
        return platform;
    }

    public void setPlatform(String[] platform) {
        this.platform = platform;
    }
}
