/*
 * Gives React Native one native module and one view manager, each built fresh on the React context
 * it passes in, so JavaScript gets both the video module's methods and the player component.
 */
package com.telrorix.video;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the video module and the player view manager with React Native.
 */
public class RNDReactNativeDiceVideoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNDReactNativeDiceVideoModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNDicePlayerViewManager(reactContext));
    }
}
