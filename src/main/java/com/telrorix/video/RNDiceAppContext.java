/*
 * A ThemedReactContext that keeps the given ReactApplicationContext and returns it from
 * getReactApplicationContext, while the base Context passed in supplies the ordinary Android
 * context.
 */
package com.telrorix.video;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

public class RNDiceAppContext extends ThemedReactContext {
    private ReactApplicationContext reactApplicationContext;

    public RNDiceAppContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(reactApplicationContext, base);
        this.reactApplicationContext = reactApplicationContext;
    }

    @Override
    public ReactApplicationContext getReactApplicationContext() {
        return this.reactApplicationContext;
    }
}
