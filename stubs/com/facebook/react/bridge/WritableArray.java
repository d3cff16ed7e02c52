// Stand-in for React Native's bridge type (React Native's own is native code that a JVM cannot load).
package com.facebook.react.bridge;

/** An array that native code builds for JavaScript. */
public interface WritableArray extends ReadableArray {
    void pushNull();

    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushInt(int value);

    void pushString(String value);

    void pushArray(ReadableArray array);

    void pushMap(ReadableMap map);
}
