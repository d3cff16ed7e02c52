// Stand-in for React Native's ReadableNativeArray (the array JavaScript passes), kept in plain Java instead of native memory.
package com.facebook.react.bridge;

public class ReadableNativeArray extends JavaOnlyArray {
}
