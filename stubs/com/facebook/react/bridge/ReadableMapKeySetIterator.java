// Stand-in for React Native's bridge type (React Native's own is native code that a JVM cannot load).
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
