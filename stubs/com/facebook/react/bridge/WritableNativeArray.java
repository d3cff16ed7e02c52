// Stand-in for React Native's WritableNativeArray (the array native code builds), kept in plain Java instead of native memory.
package com.facebook.react.bridge;

public class WritableNativeArray extends ReadableNativeArray {
}
