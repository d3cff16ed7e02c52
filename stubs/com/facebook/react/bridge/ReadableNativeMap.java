// Stand-in for React Native's ReadableNativeMap (the map JavaScript passes), kept in plain Java instead of native memory.
package com.facebook.react.bridge;

public class ReadableNativeMap extends JavaOnlyMap {
}
