// Stand-in for React Native's WritableNativeMap (the map native code builds), kept in plain Java instead of native memory.
package com.facebook.react.bridge;

public class WritableNativeMap extends ReadableNativeMap {
}
