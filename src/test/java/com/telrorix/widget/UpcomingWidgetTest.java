/*
 * Drives the upcoming-events widget under Robolectric with native graphics. JavaScript-side calls
 * on UpcomingWidgetModule feed the shared widget data source and update widgets placed through the
 * shadow AppWidgetManager, whose rendered views are inspected. setUp first clears the singleton
 * data holder, queues a PNG for thumbnail loads, registers the launcher activity and stores the
 * widget configuration, and only then builds the module. Rows come from
 * UpcomingWidgetViewsFactory, built off the main thread and inflated as a host would. Taps are
 * checked through the next started activity.
 */
package com.telrorix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.model.WidgetConfiguration;
import com.telrorix.widget.provider.upcoming.UpcomingWidgetProvider;
import com.telrorix.widget.provider.upcoming.UpcomingWidgetViewsFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpcomingWidgetTest {
    /**
     * One hour in milliseconds. Event times are set relative to the current clock so that they
     * fall before or after now regardless of when the test runs.
     */
    private static final long HOUR = 3_600_000L;
    private static final String HOST_ACTIVITY = "com.ixvotro.dicemobile.MainActivity";

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgetManager = shadowOf(android.appwidget.AppWidgetManager.getInstance(context));
    private final MockWebServer server = new MockWebServer();
    private UpcomingWidgetModule module;

    @Before
    public void setUp() throws Exception {
        // The holder is a process-wide singleton, so events stored by an earlier test would
        // otherwise still be present.
        WidgetDataSourceHolder.getInstance().clear();
        // An 8x8 solid blue PNG is served as the single queued response. A blue centre pixel in a
        // row later proves that the thumbnail was fetched from this server.
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        server.start();
        // The app's launcher activity, which the empty widget opens.
        ComponentName launcher = new ComponentName(context, HOST_ACTIVITY);
        // The activity needs a MAIN/LAUNCHER filter in the package manager so that a tap on the
        // empty widget can resolve to a launch intent, which the last test checks.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // MainActivity stores this at start.
        WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(context).storeConfiguration(
                new WidgetConfiguration(HOST_ACTIVITY, "dicetest", Color.RED, Color.DKGRAY, R.drawable.upcoming_widget_thumbnail));
        // The first native module of the package is expected to be the widget module, and its name
        // is asserted before the cast.
        NativeModule nativeModule = new UpcomingWidgetPackage().createNativeModules(new ReactApplicationContext(context)).get(0);
        assertEquals("UpcomingWidgetModule", nativeModule.getName());
        module = (UpcomingWidgetModule) nativeModule;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Start and end are passed as strings of epoch milliseconds.
     */
    private static JavaOnlyMap event(String id, String title, long start, long end, String thumbnailUrl) {
        return JavaOnlyMap.from(Map.of("id", id, "title", title, "thumbnailUrl", thumbnailUrl,
                "startDate", String.valueOf(start), "endDate", String.valueOf(end)));
    }

    private void setEvents(JavaOnlyMap... events) {
        module.setUpcomingEvents(JavaOnlyArray.from(Arrays.asList(events)));
        // Idling the main looper runs the work that the module posted, so the widgets are updated
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like the widget host, calls the factory on a binder thread (its image load blocks) and shows a list row. */
    private View row(UpcomingWidgetViewsFactory factory, int position, android.view.ViewGroup parent) throws Exception {
        // Each call builds its row on a new single-thread executor, and get() waits for it because
        // the image load blocks.
        Future<RemoteViews> row = Executors.newSingleThreadExecutor().submit(() -> factory.getViewAt(position));
        RemoteViews remoteViews = row.get();
        // The row is marked as a collection child, as a host marks list rows, and is then inflated
        // into the given parent.
        remoteViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return remoteViews.apply(context, parent);
    }

    private View widget(int id) {
        return widgetManager.getViewFor(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void javascriptDataUpdatesEveryPlacedWidget() {
        // Two widgets exist before any data arrives, so both must be updated by the calls below.
        int[] ids = widgetManager.createWidgets(UpcomingWidgetProvider.class, R.layout.upcoming_widget_layout, 2);

        // The localised title replaces the default string resource.
        module.setLocalisation(JavaOnlyMap.from(Map.of("translation_title", "À venir",
                "translation_no_result", "Rien", "languageCode", "fr", "isRtl", false)));
        shadowOf(Looper.getMainLooper()).idle();
        // A single event from one to two hours ahead. Its URL is never loaded because no row is
        // built in this test.
        setEvents(event("1", "Final", System.currentTimeMillis() + HOUR, System.currentTimeMillis() + 2 * HOUR, "http://x"));

        for (int id : ids) {
            assertEquals("À venir", text(widget(id), R.id.upcoming_title));
            assertEquals(View.VISIBLE, widget(id).findViewById(R.id.upcoming_list).getVisibility());
            // The empty text is hidden with INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.upcoming_no_result_text).getVisibility());
        }
        assertEquals(1, WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(context).fetchData().getFutureEvents().size());
    }

    @Test
    public void widgetShowsOneRowPerFutureEvent() throws Exception {
        // "live" started an hour ago and ends in an hour, so it still counts. "past" ended two
        // hours ago and is dropped. "next" is a day ahead. So the count below is 2, with "live"
        // first.
        long now = System.currentTimeMillis();
        String thumbnailUrl = server.url("/thumb.png").toString();
        setEvents(event("live", "Live match", now - HOUR, now + HOUR, thumbnailUrl),
                event("past", "Old match", now - 3 * HOUR, now - 2 * HOUR, thumbnailUrl),
                event("next", "Next match", now + 24 * HOUR, now + 26 * HOUR, thumbnailUrl));
        // The widget is placed after the data is stored, so it renders from the stored data when
        // it is created.
        int id = widgetManager.createWidget(UpcomingWidgetProvider.class, R.layout.upcoming_widget_layout);

        View widget = widget(id);
        // No localisation is set in this test, so the default title resource is shown.
        assertEquals(context.getString(R.string.upcoming_widget_title), text(widget, R.id.upcoming_title));
        // The background image must carry a colour filter and the logo must have a drawable.
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_background_image)).getColorFilter());
        assertNotNull(((ImageView) widget.findViewById(R.id.upcoming_logo)).getDrawable());

        UpcomingWidgetViewsFactory factory = new UpcomingWidgetViewsFactory(context);
        factory.onCreate();
        assertEquals(2, factory.getCount());
        View liveRow = row(factory, 0, new FrameLayout(context));
        assertEquals("Live match", text(liveRow, R.id.upcoming_item_title));
        assertEquals(View.VISIBLE, liveRow.findViewById(R.id.upcoming_item_live_text).getVisibility());
        // The day is two characters, for example "07". The time uses a 12-hour clock, for example
        // "9:05 PM".
        assertEquals(2, text(liveRow, R.id.upcoming_item_day_numeric).length());
        assertTrue(text(liveRow, R.id.upcoming_item_time).matches("\\d{1,2}:\\d{2} (AM|PM)"));
        Bitmap loaded = ((BitmapDrawable) ((ImageView) liveRow.findViewById(R.id.upcoming_item_thumbnail)).getDrawable()).getBitmap();
        assertEquals(Color.BLUE, loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 2));
        View nextRow = row(factory, 1, new FrameLayout(context));
        // "next" has not started yet, so its live label is hidden.
        assertEquals(View.INVISIBLE, nextRow.findViewById(R.id.upcoming_item_live_text).getVisibility());

        // With only an ended event there are no future events, so the no-result text shows the
        // default string.
        setEvents(event("past", "Old match", now - 3 * HOUR, now - 2 * HOUR, thumbnailUrl));
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.upcoming_no_result_text).getVisibility());
        assertEquals(context.getString(R.string.upcoming_widget_no_result), text(widget(id), R.id.upcoming_no_result_text));
    }

    @Test
    public void tapsOpenTheDeepLinkOrTheApp() throws Exception {
        long now = System.currentTimeMillis();
        // Port 1 on localhost serves nothing, so the thumbnail load fails, and the row must still
        // be built and still be clickable.
        setEvents(event("42", "Final", now + HOUR, now + 2 * HOUR, "http://localhost:1/none.png"));
        int id = widgetManager.createWidget(UpcomingWidgetProvider.class, R.layout.upcoming_widget_layout);
        ListView list = widget(id).findViewById(R.id.upcoming_list);
        UpcomingWidgetViewsFactory factory = new UpcomingWidgetViewsFactory(context);
        factory.onCreate();
        View row = row(factory, 0, list);
        // The host shows the factory's rows in the widget's list.
        list.setAdapter(new ArrayAdapter<String>(context, 0, new String[]{"42"}) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                return row;
            }
        });
        // Measuring and laying out gives the list a child at position 0 to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(HOST_ACTIVITY, opened.getComponent().getClassName());
        // The deep link is built from the configured scheme "dicetest", "live" and event id 42,
        // plus fromWidget=1.
        assertEquals("dicetest://live/42?fromWidget=1", opened.getDataString());

        // With no events left, a tap on the container must start the launcher activity with
        // ACTION_MAIN.
        setEvents();
        widget(id).findViewById(R.id.container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launched = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
        assertEquals(HOST_ACTIVITY, launched.getComponent().getClassName());
    }
}
