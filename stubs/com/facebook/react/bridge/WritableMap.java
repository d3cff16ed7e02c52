// Stand-in for React Native's bridge type (React Native's own is native code that a JVM cannot load).
package com.facebook.react.bridge;

/** A map that native code builds for JavaScript. */
public interface WritableMap extends ReadableMap {
    void putNull(String key);

    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putArray(String key, ReadableArray value);

    void putMap(String key, ReadableMap value);
}
