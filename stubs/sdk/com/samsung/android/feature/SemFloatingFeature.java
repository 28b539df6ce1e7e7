/*
 * Stand-in for the phone maker's floating features: named device features, each off unless the
 * host sets it.
 */
package com.samsung.android.feature;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SemFloatingFeature {
    private static final SemFloatingFeature sInstance = new SemFloatingFeature();
    private final Map<String, Boolean> mFeatures = new ConcurrentHashMap<>();

    public static SemFloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return mFeatures.getOrDefault(name, defaultValue);
    }

    /** The device's side: a feature's value; null removes it. */
    public void setBoolean(String name, Boolean value) {
        if (value == null) {
            mFeatures.remove(name);
        } else {
            mFeatures.put(name, value);
        }
    }
}
