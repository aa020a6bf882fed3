/*
 * Carries one analytics event, made only through Builder or a subclass because the constructor is
 * protected; send hands the event to AnalyzeManager for routing.
 */
package com.drarania.analyze.event;

import android.os.Bundle;

import com.drarania.analyze.AnalyzeManager;

/**
 * One analytics event: a name, its parameters, an optional value to sum, and the mask of the
 * platforms it goes to.
 */
public class Event {
    /**
     * The platform constants are single bits so they combine with |: PLATFORM_ALL is 1|2|4|8 = 15,
     * and PLATFORM_FIREBASE | PLATFORM_LEARNINGS = 12 selects just those two.
     */
    public static final int PLATFORM_APPSFLYER = 1;
    public static final int PLATFORM_FACEBOOK = 2;
    public static final int PLATFORM_FIREBASE = 4;
    public static final int PLATFORM_LEARNINGS = 8;
    public static final int PLATFORM_ALL = 15;

    private final String name;
    /**
     * Protected so subclasses can add keys before sending; getBundle returns this same instance,
     * not a copy.
     */
    protected final Bundle bundle;
    private final Double valueToSum;
    private final int platforms;

    protected Event(String name, Bundle bundle, Double valueToSum, int platforms) {
        this.name = name;
        this.bundle = bundle;
        this.valueToSum = valueToSum;
        this.platforms = platforms;
    }

    public String getName() {
        return name;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public Double getValueToSum() {
        return valueToSum;
    }

    public int getPlatforms() {
        return platforms;
    }

    public void send() {
        AnalyzeManager.sendEvent(this);
    }

    public static class Builder {
        private final String name;
        /**
         * Defaults are an empty Bundle, no value to sum and every platform. build passes the
         * bundle by reference, so later changes to a bundle given to setBundle show in the built
         * event. A null bundle is accepted, and AppsflyerAnalyze and LearningsAnalyze then send no
         * parameters.
         */
        private Bundle bundle = new Bundle();
        private Double valueToSum;
        private int platforms = PLATFORM_ALL;

        public Builder(String name) {
            this.name = name;
        }

        public Builder setBundle(Bundle bundle) {
            this.bundle = bundle;
            return this;
        }

        public Builder setValueToSum(Double valueToSum) {
            this.valueToSum = valueToSum;
            return this;
        }

        public Builder setPlatforms(int platforms) {
            this.platforms = platforms;
            return this;
        }

        public Event build() {
            return new Event(name, bundle, valueToSum, platforms);
        }
    }
}
