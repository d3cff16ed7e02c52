// The app's start on this machine, where Robolectric is the Android host. It starts the backend
// stand-in when none answers, creates MainApplication from the manifest, launches MainActivity
// (with the intent URI of -Dstart.uri), prints what the start did and saves a screenshot. With
// -Dstart.script it also plays JavaScript's part: the JSON steps of the script run against the
// modules and view managers of the app's own ReactNativeHost. It plays Android's and the user's part
// too: content providers, bound services, the network, taps, Back, Home, picture-in-picture and the
// home screen's widget. See the README.
package com.ixvotro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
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
import com.telrorix.widget.R;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.provider.upcoming.UpcomingWidgetProvider;
import com.telrorix.widget.provider.upcoming.UpcomingWidgetService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import backend.BackendServer;

/**
 * Robolectric runs the single test method. Native graphics make screenshots real drawings, the
 * qualifiers give a 640 by 360 dp landscape screen, and the two nested shadows take over binding
 * and picture-in-picture params for every context and activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land", shadows = {AppStart.HostContext.class, AppStart.HostActivity.class})
public class AppStart {
    /** The app's services that the start created, by class name; Android keeps one of each. */
    private static final Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();

    // The port comes from the BackendServer port property, or 8085 when it is unset; a server
    // already answering there is used as is.
    private final String backendUrl = "http://127.0.0.1:" + Integer.getInteger(BackendServer.PORT_PROPERTY, 8085);
    private BackendServer backend;
    // Counts how many of the backend's recorded requests idle has printed, so each request is
    // printed once.
    private int backendRequestsPrinted;
    private ActivityController<MainActivity> controller;
    private Activity activity;
    private Dialog splash;
    private ReactInstanceManager host;
    // These hold the manager and view of the last view step; the props, command and empty-name tap
    // steps act on them, so a view step must come first.
    private ViewManager<View> manager;
    private View view;
    // React tags for created views, counting up from 1.
    private int viewTag = 1;
    // The backend login, made the first time a token placeholder is used and then reused.
    private JSONObject login;
    // Class names of services started and not yet stopped, in start order; idle reports them to
    // the ActivityManager.
    private final Set<String> runningServices = new LinkedHashSet<>();
    // The start id handed to onStartCommand, which grows by one for each delivered command.
    private int startId;
    // The last network kind set; it is null before the first network call.
    private String network;
    // The placed widget's id; 0 means no widget has been placed yet.
    private int widgetId;

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // A quick probe decides whether to start a local backend. When a server is already
        // running, backend stays null, so this run neither stops it nor prints its requests.
        if (!answers(backendUrl)) {
            // It serves files from src/test/resources/media, relative to the working directory.
            backend = new BackendServer(Integer.getInteger(BackendServer.PORT_PROPERTY, 8085), new File("src/test/resources/media"));
            backend.start();
            System.out.println("start: backend stand-in started at " + backend.url());
        }
        Application app = RuntimeEnvironment.getApplication();
        String qualifiers = System.getProperty("start.qualifiers");
        // Qualifiers given on the command line replace the class's landscape default before the
        // activity is built.
        if (qualifiers != null && !qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // Android creates the manifest's content providers when the app's process starts.
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // A manifest without providers gives null, which is treated as an empty array; each
        // provider class is loaded by name and created with its manifest info.
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        // The device is online through Wi-Fi and can show picture-in-picture.
        network("wifi");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Frames come every 16 ms, as on a device (the player view lays itself out on each).
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        // Without start.uri the activity gets a MAIN intent, as from the launcher; with it, the
        // activity gets a VIEW intent carrying that URI, as a deep link would.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("start.uri");
        if (uri != null && !uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        // setup takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The latest dialog right after launch is taken as the splash, so dialogs() leaves it out
        // of taps, Back and screenshots.
        splash = ShadowDialog.getLatestDialog();
        // The app's own ReactNativeHost supplies the modules and view managers for script steps.
        host = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        System.out.println("start: application " + app.getClass().getName() + ", activity " + activity.getClass().getName()
                + (uri != null ? " with " + uri : ""));
        System.out.println("start: requested orientation " + ActivityInfo.screenOrientationToString(activity.getRequestedOrientation()));
        System.out.println("start: splash shown " + (splash != null));
        // If no upcoming data source exists yet, the holder creates one here.
        System.out.println("start: widget configuration " + new com.google.gson.Gson().toJson(
                WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(app).getConfiguration()));
        // The listener prints each JavaScript call the context reports, with its module, method
        // and described arguments.
        ReactApplicationContext reactContext = (ReactApplicationContext) host.getCurrentReactContext();
        reactContext.addJavaScriptListener((module, method, args) ->
                System.out.println("event: " + module.getSimpleName() + "." + method + " " + describe(args)));
        // 200 ms of app time let launch work settle before the script runs.
        idle(200);

        String script = System.getProperty("start.script");
        if (script != null && !script.isEmpty()) {
            // The script file is a JSON array of step objects, run in order.
            JSONArray steps = new JSONArray(new String(Files.readAllBytes(new File(script).toPath())));
            for (int i = 0; i < steps.length(); i++) {
                step(steps.getJSONObject(i));
            }
        }
        // A final screenshot is taken even without a script.
        screenshot(System.getProperty("start.screenshot", "target/start.png"));
        // Only a backend that this run started is stopped.
        if (backend != null) {
            backend.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void step(JSONObject step) throws Exception {
        System.out.println("step: " + step);
        if (step.has("call")) {
            // A call is named as Module.method, and the module is looked up by its React name.
            String[] name = step.getString("call").split("\\.");
            NativeModule module = host.getNativeModule(name[0]);
            JSONArray args = step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
            // Every public method with that name is invoked, so all overloads run. Arguments fill
            // parameters by position, Promise and Callback parameters get printing objects, and
            // missing arguments are passed as null.
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(name[1])) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        // Arguments are matched by parameter index even past a Promise or
                        // Callback, so such a parameter skips the JSON argument at its position;
                        // for example, a method taking (map, promise) reads only args[0].
                        values[i] = types[i] == Promise.class ? printingPromise(step.getString("call"))
                                : types[i] == Callback.class ? printingCallback(step.getString("call"))
                                : bridge(i < args.length() ? args.get(i) : null);
                    }
                    method.invoke(module, values);
                }
            }
        } else if (step.has("view")) {
            // getViewManager finds the manager by its React name.
            manager = (ViewManager<View>) host.getViewManager(step.getString("view"));
            // The view gets the next tag and a themed context over the current React context and
            // the activity, then fills the activity's content view.
            view = manager.createView(viewTag++, new ThemedReactContext((ReactApplicationContext) host.getCurrentReactContext(), activity));
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Initial props come from the step's props, or are empty when it has none.
            manager.updateProperties(view, (ReadableMap) bridge(step.optJSONObject("props") == null ? new JSONObject() : step.getJSONObject("props")));
        } else if (step.has("props")) {
            // This needs an earlier view step to supply the manager and view.
            manager.updateProperties(view, (ReadableMap) bridge(step.getJSONObject("props")));
        } else if (step.has("command")) {
            // The command name is turned into its id through the manager's commands map, and the
            // arguments are bridged into a ReadableArray.
            manager.receiveCommand(view, manager.getCommandsMap().get(step.getString("command")),
                    (ReadableArray) bridge(step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args")));
        } else if (step.has("wait")) {
            idle(step.getLong("wait"));
        } else if (step.has("screenshot")) {
            screenshot(step.getString("screenshot"));
        } else if (step.has("tap")) {
            // item defaults to -1, which clicks the view itself rather than a list item.
            tap(step.getString("tap"), step.optInt("item", -1));
        } else if (step.has("back")) {
            // Back goes to the topmost app dialog as a down and up key pair; when no dialog is
            // open, Back does not reach the activity.
            List<Dialog> dialogs = dialogs();
            if (dialogs.isEmpty()) {
                System.out.println("start: no dialog shown");
            } else {
                Dialog top = dialogs.get(dialogs.size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if (step.has("home")) {
            // The user leaves the app; the system reports picture-in-picture when the app entered it.
            controller.userLeaving();
            // userLeaving above gives the app its leave hint. The mode is then read back, and only
            // if it is set is the change delivered to the activity by hand, with the current
            // configuration.
            System.out.println("start: picture-in-picture " + activity.isInPictureInPictureMode());
            if (activity.isInPictureInPictureMode()) {
                activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
            }
        } else if (step.has("pip")) {
            // Titles are matched without regard to case, and only the first match is pressed.
            pressPictureInPictureButton(step.getString("pip"));
        } else if (step.has("widget")) {
            // Each widget step rebuilds the rows from the current data and saves the widget's
            // image to the given path.
            widget(step.getString("widget"));
        } else if (step.has("network")) {
            network(step.getString("network"));
        }
        // Every step ends with a zero-length idle, which still processes services, started
        // activities, backend requests and due main-looper tasks once, without advancing the
        // clock.
        idle(0);
    }

    /** Clicks the shown view of that id name (an item of it, for a list) in the app's top window; "" touches the created view. */
    private void tap(String name, int item) {
        // An empty name taps the centre of the created view with a down and an up 50 ms apart,
        // sent through the activity's window so the touch is dispatched as on a device.
        if (name.isEmpty()) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // For example, a view at 0,0 that is 1280 by 720 px is touched at 640, 360.
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            View window = activity.getWindow().getDecorView();
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        // The id is resolved by name in the app's package; an unknown name gives 0 and finds
        // nothing.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            // Dialogs are inserted at the front, so the newest dialog is searched first and the
            // activity last.
            windows.add(0, dialog.getWindow().getDecorView());
        }
        windows.add(activity.getWindow().getDecorView());
        for (View window : windows) {
            View found = id == 0 ? null : window.findViewById(id);
            // Only the first shown match is clicked; hidden views with that id are passed over.
            if (found != null && found.isShown()) {
                if (item >= 0) {
                    AdapterView<?> list = (AdapterView<?>) found;
                    // The row passed is the list child at the item's place among the visible rows;
                    // for example, item 5 with first visible position 3 gives child 2. An item
                    // that is off screen passes no row view.
                    list.performItemClick(list.getChildAt(item - list.getFirstVisiblePosition()), item, list.getItemIdAtPosition(item));
                } else {
                    found.performClick();
                }
                return;
            }
        }
        System.out.println("start: no shown view " + name);
    }

    /** The dialogs the app shows over the activity, in the order they opened; the splash aside. */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing drops dialogs that were dismissed after they were shown.
            if (dialog != splash && dialog.isShowing()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** The PiP window's button of that title, which sends the action the app set on its PiP params. */
    private void pressPictureInPictureButton(String title) throws Exception {
        // Params are null until the app first sets them, which means there are no buttons.
        PictureInPictureParams params = HostActivity.pictureInPictureParams;
        for (RemoteAction action : params == null ? new ArrayList<RemoteAction>() : params.getActions()) {
            if (action.getTitle().toString().equalsIgnoreCase(title)) {
                // Sending the action's PendingIntent hands it to whatever target the app set; only
                // the first title match is sent.
                action.getActionIntent().send();
                return;
            }
        }
        System.out.println("start: no " + title + " button in the picture-in-picture window");
    }

    /**
     * The home screen: places one upcoming widget the first time, shows the rows of the app's
     * widget service in its list, saves its image and prints its texts and what each row opens.
     */
    private void widget(String path) throws Exception {
        Application app = activity.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is created once per run and reused by later widget steps.
        if (widgetId == 0) {
            widgetId = widgets.createWidget(UpcomingWidgetProvider.class, R.layout.upcoming_widget_layout);
        }
        View widget = widgets.getViewFor(widgetId);
        ListView list = widget.findViewById(R.id.upcoming_list);
        Intent adapterIntent = new Intent(app, UpcomingWidgetService.class);
        // The adapter service comes from the same map as started services, so it is created only
        // on first use and kept afterwards.
        RemoteViewsService.RemoteViewsFactory factory = ((RemoteViewsService) service(adapterIntent).get()).onGetViewFactory(adapterIntent);
        // Each step gets a new factory from the service and calls onCreate on it once before
        // asking for rows.
        factory.onCreate();
        // The host asks the factory for its rows on a binder thread (their images load there).
        ExecutorService binder = Executors.newSingleThreadExecutor();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            final int position = i;
            // Rows are built on that thread one at a time, each awaited, then applied on this
            // thread into views parented to the list.
            RemoteViews row = binder.submit(() -> factory.getViewAt(position)).get();
            // The flag marks the row as a collection child, as the host does for list rows.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(app, list));
        }
        binder.shutdown();
        // The adapter returns the prepared views themselves, with no recycling, so the list shows
        // exactly the applied rows.
        list.setAdapter(new ArrayAdapter<View>(app, 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position);
            }
        });
        // The provider's minimum size (xml/upcoming_widget_info): 250 x 180 dp.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, app.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, app.getResources().getDisplayMetrics());
        // The widget is measured exactly at that size and laid out at the origin, so the saved
        // image has the widget's minimum size; for example, 250 dp at density 2 is 500 px.
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        save(widget, path);
        System.out.println("start: widget " + ((TextView) widget.findViewById(R.id.upcoming_title)).getText());
        for (int i = 0; i < rows.size(); i++) {
            // Each row is clicked in turn and the main looper run, so the activity that the row's
            // click starts is the next one recorded; a row that starts nothing prints null.
            list.performItemClick(rows.get(i), i, i);
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(app).getNextStartedActivity();
            System.out.println("start: widget row " + String.join(" | ", texts(rows.get(i)))
                    + " opens " + (opened == null ? null : opened.getDataString()));
        }
        TextView noResult = widget.findViewById(R.id.upcoming_no_result_text);
        if (noResult.getVisibility() == View.VISIBLE) {
            System.out.println("start: widget shows " + noResult.getText());
        }
    }

    // Collects visible TextView texts depth-first in child order. A hidden TextView is skipped,
    // but a hidden group's children are still visited.
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Makes the device's active connection Wi-Fi, cellular or none, and tells the app's network
     * callbacks (it asks for Wi-Fi ones) when Wi-Fi comes or goes, as Android does.
     */
    private void network(String kind) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network is read before the change, so onLost names the network that went
        // away.
        Network before = connectivity.getActiveNetwork();
        // This is the previous kind, which is null on the first call, so the first wifi call
        // counts as Wi-Fi arriving.
        boolean hadWifi = "wifi".equals(network);
        boolean wifi = kind.equals("wifi");
        if (kind.equals("none")) {
            // none clears the active network info; any kind other than wifi or none counts as
            // cellular.
            shadowOf(connectivity).setActiveNetworkInfo(null);
        } else {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            TestMedia.connectNetwork(app, wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        network = kind;
        // Only Wi-Fi changes are reported: going from wifi to cellular or none calls onLost, going
        // from cellular or none to wifi calls onAvailable, and going from cellular to none tells
        // callbacks nothing.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (hadWifi && !wifi) {
                callback.onLost(before);
            } else if (wifi && !hadWifi) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
        }
    }

    /** JSON as JavaScript's bridge gives it; "$token" and "$refreshToken" are the backend login's tokens. */
    @SuppressWarnings("unchecked")
    private Object bridge(Object json) throws Exception {
        // Maps and lists become JavaOnlyMap and JavaOnlyArray, which ReadableMap and ReadableArray
        // parameters accept; scalars pass through as JSON gave them.
        Object value = java(json);
        return value instanceof Map ? JavaOnlyMap.from((Map<String, ?>) value)
                : value instanceof List ? JavaOnlyArray.from((List<?>) value) : value;
    }

    @SuppressWarnings("unchecked")
    private Object java(Object json) throws Exception {
        // Conversion is recursive, so placeholders are replaced at any depth; for example,
        // {"auth":"$token"} gets the login's authorisationToken.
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
            return login().getString("authorisationToken");
        } else if ("$refreshToken".equals(json)) {
            return login().getString("refreshToken");
        }
        // JSON null becomes Java null, so bridged maps hold real nulls.
        return json == JSONObject.NULL ? null : json;
    }

    private JSONObject login() throws Exception {
        // The login happens only on first need, so scripts without token placeholders never call
        // TestMedia.login.
        if (login == null) {
            login = TestMedia.login(backendUrl);
        }
        return login;
    }

    // Each outcome is printed with the call name, so script output shows which call it belongs to.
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

    private static Callback printingCallback(String call) {
        return args -> System.out.println("callback: " + call + " " + describe(args));
    }

    // React maps and arrays are printed as JSON through their hash map and list copies; anything
    // else, null included, is printed through String.valueOf.
    private static String describe(Object[] args) {
        List<String> parts = new ArrayList<>();
        for (Object arg : args) {
            parts.add(arg instanceof ReadableMap ? new JSONObject(((ReadableMap) arg).toHashMap()).toString()
                    : arg instanceof ReadableArray ? new JSONArray(((ReadableArray) arg).toArrayList()).toString()
                    : String.valueOf(arg));
        }
        return String.join(" ", parts);
    }

    /**
     * Runs the app for the given time of its own clock, whatever the machine's load: its main looper,
     * and the services it starts and stops, as a device would. Prints the activities it starts and
     * the API requests the backend stand-in gets.
     */
    private void idle(long ms) throws InterruptedException {
        Application app = activity.getApplication();
        long left = ms;
        // This is a do-while, so even a 0 ms idle makes one pass.
        do {
            boolean servicesChanged = false;
            Intent started;
            // Each start request is delivered with a new start id; a service whose class cannot be
            // loaded is skipped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                ServiceController<? extends Service> service = service(started);
                if (service != null) {
                    // On the main thread, one command after the other, as Android delivers them.
                    service.get().onStartCommand(started, 0, ++startId);
                    // Starting a service that is already running leaves the reported list
                    // unchanged.
                    servicesChanged |= runningServices.add(started.getComponent().getClassName());
                }
            }
            Intent stopped;
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                String name = stopped.getComponent().getClassName();
                // A stop for a service not started through here is ignored; a stopped service is
                // destroyed and removed from the map, so a later start creates it anew.
                if (runningServices.remove(name)) {
                    services.remove(name).destroy();
                    servicesChanged = true;
                    System.out.println("start: service stopped " + name);
                }
            }
            // The ActivityManager's list of running services is replaced only when the set
            // changed, so app code asking which services run sees the same ones as this loop.
            if (servicesChanged) {
                List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
                for (String name : runningServices) {
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new android.content.ComponentName(app, name);
                    running.add(info);
                }
                shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
            }
            Intent activityIntent;
            // Started activities are only printed and drained, not launched.
            while ((activityIntent = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("start: activity started " + activityIntent.getComponent().getClassName()
                        + " data " + activityIntent.getDataString() + " extras " + activityIntent.getExtras());
            }
            if (backend != null) {
                List<BackendServer.Recorded> requests = backend.requests();
                // The counter resumes where the last pass stopped, and only /api/ paths are
                // printed.
                for (; backendRequestsPrinted < requests.size(); backendRequestsPrinted++) {
                    BackendServer.Recorded request = requests.get(backendRequestsPrinted);
                    if (request.path.startsWith("/api/")) {
                        System.out.println("backend: " + request.method + " " + request.path);
                    }
                }
            }
            // The clock moves in steps of at most 10 ms (for example, 25 ms as 10, 10 and 5), so
            // services started between steps get their commands soon. The real 10 ms sleep per
            // step gives background threads time, so a 1000 ms wait takes at least a second of
            // real time.
            long step = Math.min(10, left);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            left -= step;
            Thread.sleep(10);
        } while (left > 0);
    }

    /** The app's service of the intent, created the first time the app starts or binds it. */
    static ServiceController<? extends Service> service(Intent intent) {
        // Controllers are keyed by class name, so every intent for the same class gets the same
        // controller; it is created with the first intent but not started or bound here.
        String name = intent.getComponent().getClassName();
        try {
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                System.out.println("start: service created " + name);
            }
        } catch (ClassNotFoundException e) {
            // An unknown class is printed and null is returned, which idle and bindService skip.
            System.out.println("start: no service " + intent.getComponent());
        }
        return services.get(name);
    }

    /** Saves the activity's window, and each dialog the app shows over it as file-dialogN.png. */
    private void screenshot(String path) throws IOException {
        save(activity.getWindow().getDecorView(), path);
        List<Dialog> dialogs = dialogs();
        for (int i = 0; i < dialogs.size(); i++) {
            // The suffix goes before .png, or at the end when there is no .png; for example,
            // shot.png and shot both give shot-dialog1.png.
            save(dialogs.get(i).getWindow().getDecorView(), path.replaceFirst("(\\.png)?$", "-dialog" + (i + 1) + ".png"));
        }
    }

    private static void save(View window, String path) throws IOException {
        // The bitmap takes the view's current laid-out size; a view not yet laid out has width 0,
        // which Bitmap.createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(path);
        // Missing parent folders are created; a bare file name has no parent and is written to the
        // working directory.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: screenshot " + file.getAbsolutePath());
    }

    private static boolean answers(String url) {
        try {
            // Any HTTP status, even an error, counts as answering; only failing to connect within
            // 500 ms, or another I/O error, means there is no server.
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/api/v2/accesscheck").openConnection();
            connection.setConnectTimeout(500);
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Android's part in binding: a service of the app is created when the app binds it, and its binder handed on. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // A bind without a component goes to the base handling alone. For the app's own
            // classes, the service is created if needed, and its onBind result, obtained again on
            // every bind, is registered for this intent before the base call connects it.
            ServiceController<? extends Service> service = intent.getComponent() == null ? null : service(intent);
            if (service != null) {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
            }
            return super.bindService(intent, connection, flags);
        }
    }

    /** The system's picture-in-picture window: keeps the params (its buttons) that the app sets. */
    @Implements(Activity.class)
    public static class HostActivity extends ShadowActivity {
        /**
         * The field is static, so the params outlive activity instances and the last setting from
         * any activity wins; pressPictureInPictureButton reads it.
         */
        static PictureInPictureParams pictureInPictureParams;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            // Only the params are kept; this replaces the method's real body, so nothing else of
            // it runs.
            pictureInPictureParams = params;
        }
    }
}
