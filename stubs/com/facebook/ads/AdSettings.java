// Stand-in for Facebook Audience Network (not available here): prints the settings it is given.
package com.facebook.ads;

import java.util.Arrays;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
        System.out.println("[fan] test device " + deviceIdHash);
    }

    public static void setDataProcessingOptions(String[] options) {
        System.out.println("[fan] data processing options " + Arrays.toString(options));
    }
}
