// Stand-in for the Facebook SDK's logging behaviours (the SDK cannot be had here).
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
