// Stand-in for the Facebook SDK's settings (the SDK cannot be had here): it prints the debug flag,
// and keeps the logging behaviours and prints them on each change.
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
        System.out.println("[facebook] debug " + enabled);
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
        System.out.println("[facebook] logging " + loggingBehaviors);
    }
}
