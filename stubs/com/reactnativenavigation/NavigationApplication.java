// Stand-in for react-native-navigation's NavigationApplication (not served): an Application that
// is the ReactApplication of the app.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.soloader.SoLoader;

import com.facebook.react.ReactApplication;

public abstract class NavigationApplication extends Application implements ReactApplication {
    public static NavigationApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // No native libraries exist on this host (a JVM): SoLoader is put in its mode without
        // them, so the app's SoLoader.init has nothing to unpack.
        SoLoader.setInTestMode();
    }
}
