// Stand-in for React Native's ReactInstanceManager, with no JavaScript engine: it creates the
// ReactApplicationContext and the packages' native modules and view managers, finds them by the
// name JavaScript uses, and passes the host activity's lifecycle to the context.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /** Creates the context, modules and view managers once; here at once, on the calling thread. */
    public void createReactContextInBackground() {
        if (currentReactContext != null) {
            return;
        }
        // React Native's core package starts Fresco for its images; here on Java-heap memory, as
        // Fresco's native memory cannot load on a JVM.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(application, ImagePipelineConfig.newBuilder(application)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        }
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // A later module with the same name silently replaces the earlier one here; React
                // Native throws instead.
                nativeModules.put(module.getName(), module);
            }
            for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
                viewManagers.put(viewManager.getName(), viewManager);
            }
        }
        currentReactContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    public ViewManager getViewManager(String name) {
        return viewManagers.get(name);
    }

    public void onHostResume(Activity activity) {
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        if (currentReactContext != null) {
            currentReactContext.onHostPause();
        }
    }

    /**
     * The activity is ignored here; React Native's manager only destroys when it is the current
     * activity.
     */
    public void onHostDestroy(Activity activity) {
        if (currentReactContext != null) {
            currentReactContext.onHostDestroy();
        }
    }
}
