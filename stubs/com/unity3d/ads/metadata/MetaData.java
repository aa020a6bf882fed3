// Stand-in for the Unity Ads SDK (not available here): consent metadata. commit prints what was set.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        mValues.put(key, value);
    }

    /**
     * Only prints the values, where the SDK applies them to its ads.
     */
    public void commit() {
        System.out.println("[unityads] metadata " + mValues);
    }
}
