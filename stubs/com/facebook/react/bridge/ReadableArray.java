// Stand-in for React Native's bridge type (React Native's own is native code that a JVM cannot load).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array that JavaScript passed to native code. */
public interface ReadableArray {
    int size();

    boolean isNull(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    int getInt(int index);

    String getString(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);

    ArrayList<Object> toArrayList();
}
