// Stand-in for React Native's bridge type (React Native's own is native code that a JVM cannot load).
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map that JavaScript passed to native code. */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableArray getArray(String name);

    ReadableMap getMap(String name);

    ReadableMapKeySetIterator keySetIterator();

    HashMap<String, Object> toHashMap();
}
