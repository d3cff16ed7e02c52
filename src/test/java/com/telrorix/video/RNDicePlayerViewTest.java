/*
 * Robolectric tests of the React Native video view in a landscape 1280x720 MainActivity, using the
 * React context and view manager the app's own host creates. Props go in through the manager's
 * updateProperties followed by an idle of the main looper, and commands go through receiveCommand
 * with ids from getCommandsMap. Every receiveEvent call to JavaScript is recorded as a name in
 * events, with its payload at the same index in payloads, which last and count read. Media comes
 * from a MockWebServer that TestMedia.serve builds with the overrides map, so a test can swap the
 * response for a path before the player asks for it. Player state is read through the ExoPlayer
 * held by the view's control view.
 */
package com.telrorix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alletec.doris.ext.audioonly.AudioService;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.ixvotro.dicemobile.MainActivity;
import com.ixvotro.testing.TestMedia;
import com.telrorix.player.DicePlayerControlView;
import com.telrorix.player.DicePlayerView;
import com.telrorix.player.theme.DiceTheme;
import com.telrorix.video.beacon.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import backend.BackendServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class RNDicePlayerViewTest {
    /**
     * Responses keyed by request path, handed to TestMedia.serve; tests put entries before setting
     * a source that requests that path.
     */
    private final Map<String, MockResponse> overrides = new HashMap<>();
    /**
     * events and payloads grow together, so payloads.get(i) belongs to events.get(i).
     */
    private final List<String> events = new ArrayList<>();
    private final List<ReadableMap> payloads = new ArrayList<>();
    private ActivityController<MainActivity> activityController;
    private MainActivity activity;
    private MockWebServer server;
    private ReactApplicationContext reactContext;
    private RNDicePlayerViewManager manager;
    private RNDicePlayerView view;

    @Before
    public void setUp() throws Exception {
        // Registers the decoders the test media needs, so Robolectric can play it.
        TestMedia.registerDecoders();
        // The view lays itself out on every frame: frames come every 16 ms, as on a device.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        server = TestMedia.serve(overrides);
        // setup() runs the activity through create, start and resume, so the view is attached to a
        // resumed activity.
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        ReactInstanceManager host = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        reactContext = (ReactApplicationContext) host.getCurrentReactContext();
        reactContext.addJavaScriptListener((module, method, args) -> {
            // In receiveEvent, args[0] is the view tag, args[1] the event name and args[2] the
            // payload map.
            if (method.equals("receiveEvent")) {
                events.add((String) args[1]);
                payloads.add((ReadableMap) args[2]);
            }
        });
        manager = (RNDicePlayerViewManager) host.getViewManager("RNDReactNativeDiceVideo");
        // The tag is 7; another view built in a test uses 8.
        view = manager.createView(7, new ThemedReactContext(reactContext, activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(1280, 720));
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity down in lifecycle order, so the view and its player are released
        // before the server shuts down.
        activityController.pause().stop().destroy();
        server.shutdown();
        // Clears the stream URL the ad test sets, so it cannot reach later tests.
        System.clearProperty(ImaSdkFactory.STREAM_URL_PROPERTY);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call sends only the given keys, as a prop update from React would, then runs the
     * main-thread work they posted.
     */
    private void props(Map<String, ?> props) {
        manager.updateProperties(view, JavaOnlyMap.from(props));
        idle();
    }

    /**
     * Returns a mutable map so a test can add keys; id "42" comes back in onRequestPlayNextSource,
     * and "Final" is the title shown in dce_title.
     */
    private Map<String, Object> source(String path) {
        Map<String, Object> source = new HashMap<>();
        source.put("uri", server.url(path).toString());
        source.put("id", "42");
        source.put("type", "vod");
        source.put("title", "Final");
        return source;
    }

    /**
     * The view's first child is the player view; its children are scanned in order and the first
     * control view is returned.
     */
    private DicePlayerControlView controller() {
        ViewGroup playerView = (ViewGroup) view.getChildAt(0);
        for (int i = 0; ; i++) {
            if (playerView.getChildAt(i) instanceof DicePlayerControlView) {
                return (DicePlayerControlView) playerView.getChildAt(i);
            }
        }
    }

    /**
     * Null until a source has created a player, which is why several waits check for null first.
     */
    private ExoPlayer exoPlayer() {
        return (ExoPlayer) controller().getPlayer();
    }

    private View find(int id) {
        return view.findViewById(id);
    }

    /**
     * The payload of the latest event with this name, found through the shared index.
     */
    private ReadableMap last(String event) {
        return payloads.get(events.lastIndexOf(event));
    }

    private long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    /** An HLS stream of 130 one-second segments: ended (VOD), or live with its program date. */
    private String hls(boolean ended, long startMs) {
        // A body of 130 one-second segments replaces the served playlist at this path, and the
        // path is returned for source() to use.
        overrides.put("/hls/long.m3u8", new MockResponse().setBody(TestMedia.longHls(ended, startMs)));
        return "/hls/long.m3u8";
    }

    @Test
    public void sourcePlaysAndReportsItsEvents() {
        Map<String, Object> source = source("/dash/manifest.mpd");
        // "fr" is asked for, and the change event reports it as the three-letter "fra".
        source.put("selectedAudioTrack", "fr");
        // A one-second interval is expected to yield at least two onVideoProgress events.
        source.put("progressUpdateInterval", 1);
        source.put("subtitles", List.of(Map.of("language", "en", "uri", server.url("/subtitles.vtt").toString(), "format", "vtt")));
        props(Map.of("source", source));

        TestMedia.runUntil(() -> events.contains("onVideoStart") && count("onVideoProgress") >= 2);
        TestMedia.runUntil(() -> events.contains("onAudioTrackChanged") && last("onAudioTrackChanged").getString("language").equals("fra"));
        // The viewer turns the subtitles on in the settings.
        controller().show();
        find(R.id.dce_settings).performClick();
        // A frame passes before the next scene can come in.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Dialog settings = ShadowDialog.getLatestDialog();
        // Opens the subtitle list in the settings dialog before an item is picked from it.
        settings.findViewById(R.id.dce_settings_subtitles).performClick();
        idle();
        ((ListView) settings.findViewById(R.id.dce_settings_sublist)).performItemClick(null, 1, 1);
        TestMedia.runUntil(() -> events.contains("onSubtitleTrackChanged"));
        assertEquals("eng", last("onSubtitleTrackChanged").getString("language"));
        settings.dismiss();
        assertEquals("Final", ((TextView) find(R.id.dce_title)).getText().toString());

        TestMedia.runUntil(() -> exoPlayer().isPlaying());
        // Pausing through props emits onVideoPaused with isPaused true; clearing it again lets
        // playback run to onVideoEnded.
        props(Map.of("isPaused", true));
        TestMedia.runUntil(() -> events.contains("onVideoPaused") && last("onVideoPaused").getBoolean("isPaused"));
        props(Map.of("isPaused", false));
        TestMedia.runUntil(() -> events.contains("onVideoEnded"));
    }

    @Test
    public void sourceErrorShowsTheOverlayAndAFailingStreamIsRetriedOnce() {
        // A source that carries an error map instead of a URI shows the error overlay and emits
        // onVideoError with the description at once.
        props(Map.of("source", Map.of("error", Map.of("code", 403, "description", "Not allowed"))));
        assertEquals(View.VISIBLE, find(R.id.dce_player_error_controls).getVisibility());
        assertTrue(last("onVideoError").getMap("error").getString("errorException").contains("Not allowed"));

        // Every request for this playlist gets a 500 answer.
        overrides.put("/broken.m3u8", new MockResponse().setResponseCode(500));
        props(Map.of("source", source("/broken.m3u8")));
        // The first failure asks JavaScript for another source instead of showing an error, and
        // the loading indicator stays visible meanwhile.
        TestMedia.runUntil(() -> events.contains("onRequestPlayNextSource"));
        assertEquals("42", last("onRequestPlayNextSource").getString("id"));
        assertEquals(View.VISIBLE, find(R.id.dce_loading).getVisibility());
        // JavaScript answers with the same stream, which fails again: now the error shows.
        props(Map.of("playNextSource", source("/broken.m3u8")));
        TestMedia.runUntil(() -> count("onVideoError") == 2);
        // The second failure does not ask for a next source again, so only one request is ever
        // made.
        assertEquals(1, count("onRequestPlayNextSource"));
        assertEquals(View.VISIBLE, find(R.id.dce_player_error_controls).getVisibility());
    }

    @Test
    public void aFirstDecoderErrorShowsAtOnce() {
        // The AAC decoder (input buffers of 64 KiB, output buffers of 4096 bytes) throws on its
        // first buffer, and the error overlay must show without any retry step.
        ShadowMediaCodec.addDecoder("test.decoder.aac", new ShadowMediaCodec.CodecConfig(64 * 1024, 4096, (in, out) -> {
            throw new IllegalStateException("Broken decoder");
        }));
        props(Map.of("source", source("/audio.mp4")));
        TestMedia.runUntil(() -> events.contains("onVideoError"));
        assertEquals(View.VISIBLE, find(R.id.dce_player_error_controls).getVisibility());
    }

    @Test
    public void sourceLoadsInEachViewInAnyLocale() {
        Map<String, Object> source = source("/hls/media.m3u8");
        source.put("type", "live");
        Locale locale = Locale.getDefault();
        // Turkish maps the letter i differently between upper and lower case; the finally block
        // brings back the earlier default so later tests are unaffected.
        Locale.setDefault(new Locale("tr"));
        try {
            // Another view plays the same stream first.
            RNDicePlayerView other = manager.createView(8, new ThemedReactContext(reactContext, activity));
            manager.updateProperties(other, JavaOnlyMap.from(Map.of("source", source)));
            props(Map.of("source", source));
        } finally {
            Locale.setDefault(locale);
        }
        // Waits for the main view's player to hold a media item, showing that the source loaded
        // while another view played the same stream.
        TestMedia.runUntil(() -> exoPlayer() != null && exoPlayer().getCurrentMediaItem() != null);

        // A HashMap is used because Map.of rejects null values; clearing partialVideoInformation
        // with null must not throw.
        Map<String, Object> removed = new HashMap<>();
        removed.put("partialVideoInformation", null);
        props(removed);
    }

    @Test
    public void removedViewStopsLayingOutEachFrame() {
        RNDicePlayerView removed = manager.createView(8, new ThemedReactContext(reactContext, activity));
        // The host takes the view off its window for good.
        removed.onDetachedFromWindow();
        // A one-element array, so the listener lambda can count layouts.
        int[] layouts = {0};
        removed.getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts[0]++);
        // With frames every 16 ms, 100 ms spans about six frames, and none of them may lay out the
        // detached view.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(0, layouts[0]);
    }

    @Test
    public void commandsSeekAndLimitTheRange() {
        // The stream starts 130 seconds ago, as long as its 130 segments, so its live edge is
        // close to now.
        long start = System.currentTimeMillis() - 130_000;
        Map<String, Object> source = source(hls(false, start));
        source.put("type", "live");
        props(Map.of("source", source));
        TestMedia.runUntil(() -> exoPlayer() != null && exoPlayer().isPlaying());
        Map<String, Integer> commands = manager.getCommandsMap();

        // seekToPosition takes milliseconds from the start of the window.
        manager.receiveCommand(view, commands.get("seekToPosition"), JavaOnlyArray.from(List.of(5000)));
        assertEquals(5000, exoPlayer().getCurrentPosition());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A UTC timestamp 60 s after the program start maps to position 60000, so timestamps are
        // measured from the playlist's program date.
        manager.receiveCommand(view, commands.get("seekToTimestamp"), JavaOnlyArray.from(List.of(format.format(new Date(start + 60_000)))));
        assertEquals(60_000, exoPlayer().getCurrentPosition());
        manager.receiveCommand(view, commands.get("seekToNow"), JavaOnlyArray.from(List.of()));
        // seekToNow jumps near the live edge, beyond the 100 s mark.
        assertTrue(exoPlayer().getCurrentPosition() > 100_000);

        // Limiting to 20 s through 40 s with seekToStart moves the position to 20000, and the live
        // badge hides.
        manager.receiveCommand(view, commands.get("limitSeekableRange"),
                JavaOnlyArray.from(List.of(JavaOnlyMap.from(Map.of("start", 20_000, "end", 40_000, "seekToStart", true)))));
        idle();
        assertEquals(20_000, exoPlayer().getCurrentPosition());
        assertEquals(View.GONE, find(R.id.dce_live_view).getVisibility());
    }

    @Test
    public void replacedAdTagParametersStopTheRequestsForNewOnes() {
        long now = System.currentTimeMillis();
        // The stream the ad request gets is named by this system property; tearDown clears it.
        System.setProperty(ImaSdkFactory.STREAM_URL_PROPERTY, server.url(hls(false, now - 130_000)).toString());
        Map<String, Object> source = source("/unused.m3u8");
        source.put("type", "live");
        // Dates are in seconds: the parameters cover two hours ago to one hour ago, so they are
        // already out of date when playback begins.
        source.put("ima", Map.of("assetKey", "live-key", "startDate", now / 1000 - 7200, "endDate", now / 1000 - 3600,
                "adTagParameters", Map.of("custParams", "team=a")));
        props(Map.of("source", source));
        TestMedia.runUntil(() -> count("onRequireAdParameters") >= 2);
        // Out-of-date parameters make the view ask JavaScript for new ones more than once, and
        // without blocking playback.
        assertFalse(last("onRequireAdParameters").getBoolean("isBlocking"));

        // The new parameters cover one hour ago to one hour ahead, which includes now.
        manager.receiveCommand(view, manager.getCommandsMap().get("replaceAdTagParameters"), JavaOnlyArray.from(List.of(JavaOnlyMap.from(Map.of(
                "startDate", now / 1000 - 3600, "endDate", now / 1000 + 3600, "adTagParameters", Map.of("custParams", "team=b"))))));
        idle();
        long asked = count("onRequireAdParameters");
        // No further onRequireAdParameters events come in the two seconds that follow.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(asked, count("onRequireAdParameters"));
    }

    @Test
    public void propsReachThePlayerScreenAndControlsComeBackAsEvents() {
        props(Map.of("source", source("/hls/media.m3u8")));
        props(Map.of("buttons", Map.of("back", true, "info", true, "fullScreen", true, "favourite", true, "settings", true, "zoom", true, "stats", true),
                "isFullScreen", true, "isFavourite", true, "canMinimise", true,
                "translations", Map.of("player_live_badge_text", "EN DIRECT"),
                "theme", Map.of("colors", Map.of("accentColor", "#FF07D8"))));
        props(Map.of("annotations", List.of(Map.of("position", 1, "name", "Goal")),
                "playlist", Map.of("items", List.of(Map.of("id", "1", "type", "VOD", "title", "Other", "duration", 60)), "headIndex", 0),
                "partialVideoInformation", Map.of("title", "Next up"), "isStatsOpen", false, "isJSOverlayShown", false));

        assertEquals("Next up", ((TextView) find(R.id.dce_title)).getText().toString());
        assertEquals("EN DIRECT", ((TextView) find(R.id.dce_live_view)).getText().toString());
        assertEquals(0xFFFF07D8, DiceTheme.colors.getAccentColor());
        assertEquals(View.VISIBLE, find(R.id.dce_player_playlist_container).getVisibility());
        // Clicking close, favourite, stats and fullscreen emits onBackButton, onFavouriteButton,
        // onStatsButton and onFullScreenButton in that order.
        for (int id : new int[]{R.id.dce_close, R.id.dce_favourite, R.id.dce_stats, R.id.dce_fullscreen_btn}) {
            view.findViewById(id).performClick();
        }
        assertEquals(List.of("onBackButton", "onFavouriteButton", "onStatsButton", "onFullScreenButton"),
                events.stream().filter(e -> e.endsWith("Button")).collect(java.util.stream.Collectors.toList()));
        assertTrue(manager.getExportedCustomDirectEventTypeConstants().containsKey("onFavouriteButton"));

        DicePlayerView playerView = (DicePlayerView) view.getChildAt(0);
        // The zoom button changes the player view's resize mode to zoom.
        view.findViewById(R.id.dce_zoom_btn).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView.getResizeMode());

        // A JavaScript overlay being shown hides the native controls.
        props(Map.of("isJSOverlayShown", true));
        assertFalse(controller().isVisible());
    }

    @Test
    public void beaconHeartbeatsRefreshesItsTokenAndStopsOnAForbiddenAnswer() throws Exception {
        BackendServer backend = new BackendServer(0, new File("src/test/resources/media"));
        backend.start();
        try {
            // "expired" is not a token the backend issued, so the first heartbeat fails and the
            // stored refresh token must be used.
            Storage storage = new Storage(new RNDiceAppContext(reactContext, activity));
            Map<String, String> keys = new HashMap<>();
            keys.put("authToken", "expired");
            keys.put("refresh", "Bearer " + TestMedia.login(backend.url()).getString("refreshToken"));
            keys.put("realm", "dce.test");
            keys.put("apiKey", "api-key");
            // Blocks until the keys are written, so the beacon reads them when playback starts.
            storage.storeKeys(keys).blockingFirst();

            Map<String, Object> source = source("/hls/media.m3u8");
            source.put("config", Map.of("beacon", Map.of("url", backend.url(), "authUrl", backend.url(),
                    "headers", Map.of("X-Extra", "extra"))));
            props(Map.of("source", source));
            TestMedia.runUntil(() -> backend.requests().stream().filter(r -> r.path.endsWith("/heartbeat")).count() >= 2);
            List<String> paths = new ArrayList<>();
            backend.requests().forEach(r -> paths.add(r.path));
            // The login comes from this test; next are a heartbeat with the stale token, a
            // refresh, then a heartbeat with the new token, and no error is shown.
            assertEquals(List.of("/api/v2/login", "/api/v2/beacon/heartbeat", "/api/v2/token/refresh", "/api/v2/beacon/heartbeat"), paths.subList(0, 4));
            assertFalse(events.contains("onVideoError"));
        } finally {
            backend.stop();
        }

        // The second part uses the mock server, whose heartbeat always answers 403.
        overrides.put("/api/v2/beacon/heartbeat", new MockResponse().setResponseCode(403));
        Map<String, Object> source = source("/hls/media.m3u8");
        // The query string gives a URI other than the first source's.
        source.put("uri", server.url("/hls/media.m3u8?second").toString());
        source.put("config", Map.of("beacon", Map.of("url", server.url("").toString(), "authUrl", server.url("").toString())));
        props(Map.of("source", source));
        TestMedia.runUntil(() -> events.contains("onVideoError"));
        assertTrue(last("onVideoError").getMap("error").getString("errorException").contains("403"));
        assertEquals(View.VISIBLE, find(R.id.dce_player_error_controls).getVisibility());
        // After the 403 the error overlay shows and the player is not left playing.
        assertFalse(exoPlayer().getPlayWhenReady() && exoPlayer().getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void audioOnlyPlaysThroughTheAudioServiceUntilTheViewCloses() throws Exception {
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        ComponentName component = new ComponentName(activity, AudioService.class);
        // bindService for this component hands back the binder of the service built above.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(activity, AudioService.class)));
        Map<String, Object> source = source("/audio.mp4");
        source.put("isAudioOnly", true);
        props(Map.of("source", source));
        // Playback runs in the audio service's own player, not in the view's.
        TestMedia.runUntil(() -> service.get().getPlayerInstance().getExoPlayer().isPlaying());
        // The view also started the audio service, not only bound to it.
        assertEquals(component, shadowOf(activity.getApplication()).getNextStartedService().getComponent());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        // The service is listed as running so that onVideoViewClosed finds it and stops it.
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        RNDReactNativeDiceVideoModule module = (RNDReactNativeDiceVideoModule) ((ReactApplication) activity.getApplication())
                .getReactNativeHost().getReactInstanceManager().getNativeModule("RNDReactNativeDiceVideo");
        module.onVideoViewClosed();
        assertEquals(component, shadowOf(activity.getApplication()).getNextStoppedService().getComponent());
        service.destroy();
    }

    @Test
    public void pictureInPictureOnLeavingWhilePlayingWithItsPlayPauseAction() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // hls(true, …) gives an ended, VOD-style playlist, and the view may enter
        // picture-in-picture.
        props(Map.of("isPipEnabled", true, "source", source(hls(true, System.currentTimeMillis()))));
        TestMedia.runUntil(() -> exoPlayer() != null && exoPlayer().isPlaying());

        // Leaving the activity while it plays puts it into picture-in-picture mode.
        activityController.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        // The mode-change callback is invoked by hand so the view and PictureInPictureController
        // learn of the change.
        activity.onPictureInPictureModeChanged(true);
        assertTrue(PictureInPictureController.getInstance().isInPictureInPictureMode());
        // Its buttons' broadcasts come from this app only.
        ShadowApplication.Wrapper receiver = shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction("media_control")).findFirst().get();
        // The receiver for the PiP window's buttons is registered with RECEIVER_NOT_EXPORTED.
        assertTrue((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        // The watermark is hidden while in picture-in-picture.
        assertEquals(View.GONE, find(R.id.dce_watermark).getVisibility());

        TestMedia.runUntil(() -> exoPlayer().isPlaying());
        // control_type 2 pauses playback and 1 resumes it.
        pipAction(2);
        assertFalse(exoPlayer().getPlayWhenReady());
        pipAction(1);
        assertTrue(exoPlayer().getPlayWhenReady());

        activity.onPictureInPictureModeChanged(false);
        // Leaves the controller singleton out of picture-in-picture, so later tests do not start
        // in that state.
        PictureInPictureController.getInstance().setPictureInPictureEnabled(false);
    }

    /** The PiP window's button: the system delivers its broadcast to the registered receiver. */
    private void pipAction(int controlType) {
        // Calls each receiver registered for this intent directly, then idles so the play or pause
        // it causes takes effect.
        Intent intent = new Intent("media_control").putExtra("control_type", controlType);
        for (BroadcastReceiver receiver : shadowOf(activity.getApplication()).getReceiversForIntent(intent)) {
            receiver.onReceive(activity, intent);
        }
        idle();
    }
}
