// Stand-in for Facebook Audience Network (not available here): keeps the settings it is given.
package com.facebook.ads;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
        System.out.println("[fan] test device " + deviceIdHash);
    }

    public static void setDataProcessingOptions(String[] options) {
        System.out.println("[fan] data processing options " + Arrays.toString(options));
    }
}
