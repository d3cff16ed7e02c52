// The app's start on this machine, where Robolectric is the Android host. It starts the backend
// stand-in when none answers, creates MainApplication from the manifest, launches MainActivity
// (with the intent URI of -Dstart.uri), prints what the start did and saves a screenshot. With
// -Dstart.script it also plays JavaScript's part: the JSON steps of the script run against the
// modules and view managers of the app's own ReactNativeHost. See the README.
package com.ixvotro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixvotro.dicemobile.MainActivity;
import com.ixvotro.testing.TestMedia;
import com.telrorix.widget.data.WidgetDataSourceHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppStart {
    private final String backendUrl = "http://127.0.0.1:" + Integer.getInteger(BackendServer.PORT_PROPERTY, 8085);
    private Activity activity;
    private ReactInstanceManager host;
    private ViewManager<View> manager;
    private View view;
    private int viewTag = 1;
    private String token;
    private final Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        BackendServer backend = null;
        if (!answers(backendUrl)) {
            backend = new BackendServer(Integer.getInteger(BackendServer.PORT_PROPERTY, 8085), new File("src/test/resources/media"));
            backend.start();
            System.out.println("start: backend stand-in started at " + backend.url());
        }
        // The device is online through Wi-Fi.
        TestMedia.connectNetwork(RuntimeEnvironment.getApplication(), NetworkCapabilities.TRANSPORT_WIFI);
        // Frames come every 16 ms, as on a device (the player view lays itself out on each).
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("start.uri");
        if (uri != null && !uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Application app = activity.getApplication();
        host = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        System.out.println("start: application " + app.getClass().getName() + ", activity " + activity.getClass().getName()
                + (uri != null ? " with " + uri : ""));
        System.out.println("start: requested orientation " + activity.getRequestedOrientation());
        System.out.println("start: splash shown " + (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null));
        System.out.println("start: widget configuration " + new com.google.gson.Gson().toJson(
                WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(app).getConfiguration()));
        ReactApplicationContext reactContext = (ReactApplicationContext) host.getCurrentReactContext();
        reactContext.addJavaScriptListener((module, method, args) ->
                System.out.println("event: " + module.getSimpleName() + "." + method + " " + describe(args)));
        idle(200);

        String script = System.getProperty("start.script");
        if (script != null && !script.isEmpty()) {
            JSONArray steps = new JSONArray(new String(Files.readAllBytes(new File(script).toPath())));
            for (int i = 0; i < steps.length(); i++) {
                step(steps.getJSONObject(i));
            }
        }
        screenshot(System.getProperty("start.screenshot", "target/start.png"));
        if (backend != null) {
            backend.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void step(JSONObject step) throws Exception {
        System.out.println("step: " + step);
        if (step.has("call")) {
            String[] name = step.getString("call").split("\\.");
            NativeModule module = host.getNativeModule(name[0]);
            JSONArray args = step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(name[1])) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        values[i] = types[i] == Promise.class ? printingPromise(step.getString("call"))
                                : bridge(i < args.length() ? args.get(i) : null);
                    }
                    method.invoke(module, values);
                }
            }
        } else if (step.has("view")) {
            manager = (ViewManager<View>) host.getViewManager(step.getString("view"));
            view = manager.createView(viewTag++, new ThemedReactContext((ReactApplicationContext) host.getCurrentReactContext(), activity));
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            manager.updateProperties(view, (ReadableMap) bridge(step.optJSONObject("props") == null ? new JSONObject() : step.getJSONObject("props")));
        } else if (step.has("props")) {
            manager.updateProperties(view, (ReadableMap) bridge(step.getJSONObject("props")));
        } else if (step.has("command")) {
            manager.receiveCommand(view, manager.getCommandsMap().get(step.getString("command")),
                    (ReadableArray) bridge(step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args")));
        } else if (step.has("wait")) {
            idle(step.getLong("wait"));
        } else if (step.has("screenshot")) {
            screenshot(step.getString("screenshot"));
        }
        idle(0);
    }

    /** JSON as JavaScript's bridge gives it; the string "$token" is the backend login's token. */
    @SuppressWarnings("unchecked")
    private Object bridge(Object json) throws Exception {
        Object value = java(json);
        return value instanceof Map ? JavaOnlyMap.from((Map<String, ?>) value)
                : value instanceof List ? JavaOnlyArray.from((List<?>) value) : value;
    }

    @SuppressWarnings("unchecked")
    private Object java(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new java.util.HashMap<>();
            for (String key : (Iterable<String>) ((JSONObject) json)::keys) {
                map.put(key, java(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(java(((JSONArray) json).get(i)));
            }
            return list;
        } else if ("$token".equals(json)) {
            return token();
        }
        return json == JSONObject.NULL ? null : json;
    }

    private String token() throws Exception {
        if (token == null) {
            token = TestMedia.login(backendUrl).getString("authorisationToken");
        }
        return token;
    }

    private static Promise printingPromise(String call) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("promise: " + call + " resolved " + describe(new Object[]{value}));
            }

            @Override
            public void reject(Throwable throwable) {
                System.out.println("promise: " + call + " rejected " + throwable);
            }
        };
    }

    private static String describe(Object[] args) {
        List<String> parts = new ArrayList<>();
        for (Object arg : args) {
            parts.add(arg instanceof ReadableMap ? new JSONObject(((ReadableMap) arg).toHashMap()).toString()
                    : arg instanceof ReadableArray ? new JSONArray(((ReadableArray) arg).toArrayList()).toString()
                    : String.valueOf(arg));
        }
        return String.join(" ", parts);
    }

    /** Runs the app for the given time: its main looper, and the services it starts, as a device would. */
    private void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Intent started;
            while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                try {
                    String name = started.getComponent().getClassName();
                    if (!services.containsKey(name)) {
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
                    }
                    services.get(name).withIntent(started).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    System.out.println("start: no service " + started.getComponent());
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private void screenshot(String path) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: screenshot " + file.getAbsolutePath());
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/api/v2/accesscheck").openConnection();
            connection.setConnectTimeout(500);
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
