/*
 * Sends a named event with one string payload from native code to JavaScript listeners through
 * React Native's device event emitter.
 */
package com.telrorix.shield.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EventEmitter {
    public void dispatch(ReactContext reactApplicationContext, String event, String data) {
        // The string is wrapped in a one-element array, so JS listeners receive ["<data>"] rather
        // than the bare string.
        WritableArray eventData = Arguments.createArray();
        eventData.pushString(data);
        sendEvent(reactApplicationContext, event, eventData);
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableArray eventData) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, eventData);
    }
}
