/*
 * Gives React Native a single native module, built on the React context it passes in, and no view
 * managers, so this package adds no JavaScript component.
 */
package com.telrorix.shield;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the offline downloads module with React Native.
 */
public class RNDiceShieldPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module for that context.
        return Collections.singletonList(new RNDiceShieldModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
