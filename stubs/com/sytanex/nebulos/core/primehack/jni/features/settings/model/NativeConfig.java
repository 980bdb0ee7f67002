// Stand-in for the Dolphin-based engine's layered config: values kept per layer, file, section
// and key.
package com.sytanex.nebulos.core.primehack.jni.features.settings.model;

import java.util.concurrent.ConcurrentHashMap;

public final class NativeConfig {
    private static final ConcurrentHashMap<String, Float> sFloats = new ConcurrentHashMap<>();

    private NativeConfig() {}

    public static void setFloat(int layer, String file, String section, String key, float value) {
        sFloats.put(layer + "/" + file + "/" + section + "/" + key, value);
    }

    public static boolean deleteKey(int layer, String file, String section, String key) {
        return sFloats.remove(layer + "/" + file + "/" + section + "/" + key) != null;
    }
}
