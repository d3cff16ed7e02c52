/*
 * Sets up application-wide state before any activity runs: a shared callback manager, the React
 * Native host with its package list, the cast context singleton keyed to MainActivity, native
 * library loading, a per-activity orientation lock, and an OkHttpClientProvider factory, so React
 * Native clients built through it come from DCENetworkModule. MainActivity reads both the callback
 * manager and the cast context that this class creates.
 */
package com.ixvotro.dicemobile;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.connect.RNGoogleCastPackage;
import com.telrorix.connect.ui.GoogleCastPackage;
import com.telrorix.shield.RNDiceShieldPackage;
import com.telrorix.video.RNDReactNativeDiceVideoPackage;
import com.facebook.CallbackManager;
import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.soloader.SoLoader;
import com.ixvotro.network.DCENetworkModule;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;

import java.util.List;

public class MainApplication extends NavigationApplication {

    /**
     * Created once when the class loads, so every caller of getCallbackManager gets this same
     * instance.
     */
    private static CallbackManager facebookCallbackManager = CallbackManager.Factory.create();


    protected static CallbackManager getCallbackManager() {
        return facebookCallbackManager;
    }

    private final ReactNativeHost mReactNativeHost = new NavigationReactNativeHost(this) {

        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is switched off whatever the build type.
            return false;
        }

        @Override
        public List<ReactPackage> getPackages() {
            // Packages added on top of the autolinked ones
            List<ReactPackage> packages = new PackageList(this).getPackages();
            // These four packages are appended to the autolinked list, so they are registered in
            // addition to whatever PackageList finds.
            packages.add(new GoogleCastPackage());
            packages.add(new RNGoogleCastPackage());
            packages.add(new RNDiceShieldPackage());
            packages.add(new RNDReactNativeDiceVideoPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating the cast context here, with MainActivity's class name, makes the singleton
        // exist before MainActivity calls the no-argument getInstance.
        RNGoogleCastContext.getInstance(this, MainActivity.class.getName());
        SoLoader.init(this, /* native exopackage */ false);

        // Lock each activity's orientation according to the landscape_only resource
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // The resource is read again for each created activity, so a
                // configuration-specific landscape_only value decides between sensor landscape and
                // portrait at every creation.
                if (MainApplication.this.getResources().getBoolean(R.bool.landscape_only)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Network
        OkHttpClientProvider.setOkHttpClientFactory(new DCENetworkModule());
    }
}
