/*
 * Exercises the player view's controls under Robolectric against a real ExoPlayer playing media
 * served by a local MockWebServer. setUp registers a silent AAC decoder, starts the server, builds
 * a plain activity holding the view and attaches a new player. Tests then load a stream, drive the
 * view by clicks, key and touch events, and check the player state, view visibility and the
 * strings the listeners append to calls. Work posted to the main looper runs only when a test
 * idles it, so the helpers idle after each action and TestMedia.runUntil moves the clock on for
 * anything timed.
 */
package com.telrorix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.ixvotro.testing.TestMedia;
import com.telrorix.player.entity.Annotation;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.player.entity.PlayerError;
import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.entity.VideoType;
import com.telrorix.player.entity.Watermark;
import com.telrorix.player.presenter.DceDelayedPlayPresenter;
import com.telrorix.player.statistics.DicePlayerAnalytics;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.widget.DceAnnotationsSeekbar;
import com.telrorix.player.widget.DceDelayPlayWidget;
import com.telrorix.player.widget.DcePlayListWidget;
import com.telrorix.player.widget.DceResumeOverlay;
import com.telrorix.player.widget.DceUpNextOverlay;
import com.telrorix.video.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-xhdpi")
public class DicePlayerViewTest {
    /**
     * The server looks this map up on every request, so a path added before a load, as loadHls
     * does, gets that response instead of the media resource.
     */
    private final Map<String, MockResponse> overrides = new HashMap<>();
    /**
     * Each listener callback appends a short tag, with its argument where it has one; tests
     * compare whole lists, so both the order and the number of calls matter.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private MockWebServer server;
    private ExoDoris player;
    private DicePlayerView view;

    @Before
    public void setUp() throws Exception {
        // Registered before any stream loads so the audio renderer finds a decoder; its output is
        // silence of one frame's length.
        TestMedia.registerDecoders();
        server = TestMedia.serve(overrides);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Fresco.initialize(activity, ImagePipelineConfig.newBuilder(activity).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        view = createView();
        player = new ExoDorisBuilder(activity).build();
        view.setPlayer(player.getExoPlayer(), player.getTrackSelector());
    }

    /**
     * The theme wrapper lets the view resolve the player's styled attributes; 2560 × 1440 px is
     * the 1280 × 720 dp of the class's xhdpi qualifiers at 2 px per dp. Each call replaces the
     * activity's content view, so the last view created is the one on screen.
     */
    private DicePlayerView createView() {
        DicePlayerView playerView = new DicePlayerView(new ContextThemeWrapper(activity, R.style.DicePlayerTheme));
        activity.setContentView(playerView, new ViewGroup.LayoutParams(2560, 1440));
        playerView.setControlsListener(new DicePlayerView.ControlsListener() {
            public void onBackClicked() { calls.add("back"); }
            public void onRetryClicked(long position) { calls.add("retry " + position); }
            public void onFullScreenClicked(boolean currentValue) { calls.add("fullscreen " + currentValue); }
            public void onAnnotationsSwitchClicked(boolean currentValue) { calls.add("annotations " + currentValue); }
            public void onInfoButtonClicked() { calls.add("info"); }
            public void onFavButtonClicked() { calls.add("favourite"); }
            public void onStatsButtonClicked() { calls.add("stats"); }
            public void onZoomClicked() { calls.add("zoom"); }
            public void onTvxButtonClicked() { calls.add("tvx"); }
        });
        return playerView;
    }

    /**
     * Runs after every test, so no player or server outlives the test that made it.
     */
    @After
    public void tearDown() throws Exception {
        player.release();
        server.shutdown();
    }

    /** An HLS stream of 130 one-second segments, ended (VOD) or not (live with DVR). */
    private void loadHls(boolean ended) {
        // The playlist names segment1.ts relative to /hls/, so all 130 segment requests are
        // answered from that one resource; C.TIME_UNSET leaves out the program date.
        overrides.put("/hls/long.m3u8", new MockResponse().setBody(TestMedia.longHls(ended, C.TIME_UNSET)));
        load(new SourceBuilder().setUrl(server.url("/hls/long.m3u8").toString()));
    }

    private void load(SourceBuilder source) {
        // runUntil moves the looper clock on until the player is really playing, failing after 30
        // s; the idle afterwards lets the view handle what playback posted.
        player.load(source.build());
        TestMedia.runUntil(() -> player.getExoPlayer().isPlaying());
        idle();
    }

    private View find(int id) {
        return view.findViewById(id);
    }

    /**
     * Runs the main-looper tasks already due without moving the clock; timed tasks need idleFor or
     * runUntil.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // The controller is shown before each click so the buttons are in their shown state, and
        // the looper is idled after so whatever the click posted has run before the assertions.
        view.showController();
        find(id).performClick();
        idle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger's tap at the middle of the target, through the player view. */
    private void tap(View target) {
        // Window positions are made relative to the player view and aimed at the target's centre:
        // a 96 px wide target at window x 2400 in a view at x 0 gives x = 2400 + 48 = 2448. Unlike
        // performClick, this DOWN and UP pair, 50 ms apart at one point, goes through the view's
        // touch dispatch and anything lying on top of the target.
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        view.getLocationInWindow(origin);
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = at[1] - origin[1] + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The stream is 130 one-second segments, so its length is 02:10. Fast-forward from 60,000 ms
     * lands on 90,000 and two rewinds on 30,000, a 30,000 ms step each way. The duration label
     * starts out as the remaining time with a leading minus; clicking it switches to the total.
     */
    @Test
    public void playPauseSkipAndRemainingTime() {
        loadHls(true);
        click(R.id.dce_play_pause);
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        click(R.id.dce_play_pause);
        assertTrue(player.getExoPlayer().getPlayWhenReady());

        player.getExoPlayer().seekTo(60_000);
        click(R.id.dce_ffwd);
        assertEquals(90_000, player.getExoPlayer().getCurrentPosition());
        click(R.id.dce_rew);
        click(R.id.dce_rew);
        assertEquals(30_000, player.getExoPlayer().getCurrentPosition());

        assertTrue(text(view, R.id.dce_duration).startsWith("-"));
        click(R.id.dce_duration);
        assertEquals("02:10", text(view, R.id.dce_duration));
    }

    /**
     * With setLive(true) and a playlist without an end tag, fast-forward from 0 goes past 100,000
     * ms, close to the 130 s live edge, instead of a 30 s skip; clicking the live badge while
     * paused at 0 both resumes playback and jumps to the edge.
     */
    @Test
    public void liveGoesToTheLiveEdge() {
        view.setLive(true);
        loadHls(false);
        player.getExoPlayer().seekTo(0);
        click(R.id.dce_ffwd);
        assertTrue(player.getExoPlayer().getCurrentPosition() > 100_000);
        assertEquals(View.VISIBLE, find(R.id.dce_live_view).getVisibility());

        player.getExoPlayer().seekTo(0);
        player.getExoPlayer().pause();
        click(R.id.dce_live_view);
        assertTrue(player.getExoPlayer().getPlayWhenReady());
        assertTrue(player.getExoPlayer().getCurrentPosition() > 100_000);
    }

    @Test
    public void seekBarShowsThePreviewInsideTheBarAndAdMarkers() throws Exception {
        loadHls(true);
        Bitmap preview = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        List<Long> asked = new ArrayList<>();
        // The loader records each position it is asked for and always returns the same 16 × 9
        // bitmap, so the test can check both what was asked for and what was shown.
        view.setPreviewLoader(positionMs -> {
            asked.add(positionMs);
            return preview;
        });
        // Two extra markers, at 10,000 and 20,000 ms, which the reflection check at the end
        // counts.
        view.setExtraAdGroupMarkers(new long[]{10_000, 20_000}, new boolean[]{true, false});
        player.getExoPlayer().seekTo(60_000);
        view.showController();
        idle();

        // Remote keys scrub the bar: the first press starts scrubbing, the second moves it.
        DefaultTimeBar timeBar = (DefaultTimeBar) find(R.id.dce_progress);
        timeBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        timeBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        android.widget.ImageView image = (android.widget.ImageView) find(R.id.dce_preview_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(preview, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap());
        // The last preview asked for is the scrub position, 13,000 ms past the 60,000 ms seek.
        assertEquals(73_000L, (long) asked.get(asked.size() - 1));
        // runUntil moves the clock on until the scrub is committed and playback reaches the
        // target; by then the preview is hidden.
        TestMedia.runUntil(() -> player.getExoPlayer().getCurrentPosition() >= 73_000);
        assertEquals(View.GONE, image.getVisibility());

        // DefaultTimeBar has no getter for its marker count, so the private field is read by
        // reflection; 2 matches the two extra markers, since the playlist has no ads of its own.
        java.lang.reflect.Field count = DefaultTimeBar.class.getDeclaredField("adGroupCount");
        count.setAccessible(true);
        assertEquals(2, count.getInt(timeBar));
    }

    /**
     * Loads the DASH manifest with an English VTT track added alongside, then drives the settings
     * dialog: the third speed button sets 1.5×, the annotations switch reports true, and of the
     * two audio entries the second selects French. In the subtitles list entry 0 is Off and entry
     * 1 the English track, and choosing Off leaves no text group selected. Track changes show up
     * in getCurrentTracks only after the player has applied them, so each is awaited with
     * runUntil.
     */
    @Test
    public void settingsChangeSpeedAudioSubtitlesAndAnnotations() {
        load(new SourceBuilder().setUrl(server.url("/dash/manifest.mpd").toString())
                .setTextTracks(new TextTrack[]{new TextTrack(Uri.parse(server.url("/subtitles.vtt").toString()), "English", "en")}));
        view.setAnnotations(Arrays.asList(new Annotation(1, "Goal", null)));
        click(R.id.dce_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        RadioGroup speed = dialog.findViewById(R.id.dce_settings_playback_speed);
        speed.getChildAt(2).performClick();
        assertEquals(1.5f, player.getExoPlayer().getPlaybackParameters().speed, 0f);

        SwitchCompat annotations = dialog.findViewById(R.id.dce_settings_annotations_switch);
        annotations.performClick();
        assertEquals(List.of("annotations true"), calls);

        dialog.findViewById(R.id.dce_settings_commentary).performClick();
        idle();
        ListView list = dialog.findViewById(R.id.dce_settings_sublist);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        TestMedia.runUntil(() -> selectedLanguage(C.TRACK_TYPE_AUDIO).equals("fr"));

        dialog.findViewById(R.id.dce_settings_back).performClick();
        idle();
        dialog.findViewById(R.id.dce_settings_subtitles).performClick();
        idle();
        list = dialog.findViewById(R.id.dce_settings_sublist);
        assertEquals("Off", list.getAdapter().getItem(0));
        list.performItemClick(null, 1, 1);
        TestMedia.runUntil(() -> selectedLanguage(C.TRACK_TYPE_TEXT).equals("en"));
        list.performItemClick(null, 0, 0);
        TestMedia.runUntil(() -> selectedLanguage(C.TRACK_TYPE_TEXT).isEmpty());

        dialog.findViewById(R.id.dce_settings_back).performClick();
        idle();
        dialog.findViewById(R.id.dce_settings_close).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Gives the language of the first format in the first selected group of the given type, or an
     * empty string when none of that type is selected, as after subtitles are turned off.
     */
    private String selectedLanguage(int type) {
        for (Tracks.Group group : player.getExoPlayer().getCurrentTracks().getGroups()) {
            if (group.getType() == type && group.isSelected()) {
                return group.getMediaTrackGroup().getFormat(0).language;
            }
        }
        return "";
    }

    /**
     * Gson's fromJson parses leniently, so unquoted names and single-quoted values work. With full
     * information the info button opens a dialog and tells the listener nothing; with isExternal
     * set the click goes to the listener instead, which is why calls ends as just info.
     */
    @Test
    public void infoShowsTheVideoInformationOrGoesToTheListener() {
        view.setIsFullScreen(true);
        view.setButtonsVisibility(new PlayerButtonsVisibility(true, true, true, true, true, true, true));
        view.setVideoInfo(new Gson().fromJson("{title:'Final', date:'1 May', description:'The last match'}", VideoInformation.class));
        click(R.id.dce_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Final", text(dialog.getWindow().getDecorView(), R.id.dce_info_subtitle));
        assertEquals("1 May", text(dialog.getWindow().getDecorView(), R.id.dce_info_date));
        assertEquals("The last match", text(dialog.getWindow().getDecorView(), R.id.dce_info_description));
        dialog.findViewById(R.id.dce_info_close).performClick();
        idle();

        view.setVideoInfo(new Gson().fromJson("{title:'Final', isExternal:true}", VideoInformation.class));
        click(R.id.dce_info);
        assertEquals(List.of("info"), calls);
    }

    @Test
    public void topBarButtonsReachTheListener() {
        // The loop's order fixes the order of calls; the fullscreen listener gets true, the value
        // set by setIsFullScreen(true).
        view.setIsFullScreen(true);
        view.setButtonsVisibility(new PlayerButtonsVisibility(true, true, true, true, true, true, true));
        for (int id : new int[]{R.id.dce_close, R.id.dce_favourite, R.id.dce_stats, R.id.dce_fullscreen_btn, R.id.dce_zoom_btn}) {
            assertEquals(View.VISIBLE, find(id).getVisibility());
            click(id);
        }
        assertEquals(List.of("back", "favourite", "stats", "fullscreen true", "zoom"), calls);

        // No Cast device under Robolectric: the cast widget keeps its place, its button is hidden.
        ViewGroup cast = (ViewGroup) find(R.id.dce_chromecast);
        assertEquals(View.VISIBLE, cast.getVisibility());
        assertEquals(View.GONE, cast.getChildAt(0).getVisibility());
    }

    /**
     * Analytics attached to the player feed the stats widget, which is hidden until after the
     * second two-finger tap; its text comes to include the URL given to onPrepareMedia.
     */
    @Test
    public void statsWidgetToggledByTwoTwoFingerTapsAndClosed() {
        loadHls(true);
        DicePlayerAnalytics analytics = new DicePlayerAnalytics();
        player.getExoPlayer().addAnalyticsListener(analytics);
        analytics.onPrepareMedia("https://example.test/video.m3u8");
        view.setStatsProvider(analytics);
        View stats = find(R.id.dce_stats_widget);
        assertEquals(View.GONE, stats.getVisibility());

        twoFingerTap();
        twoFingerTap();
        assertEquals(View.VISIBLE, stats.getVisibility());
        TestMedia.runUntil(() -> text(stats, R.id.dce_stats_text_view).contains("https://example.test/video.m3u8"));

        stats.findViewById(R.id.dce_stats_close_button).performClick();
        assertEquals(View.GONE, stats.getVisibility());
    }

    private void twoFingerTap() {
        // Two pointers, ids 0 and 1, at (100, 100) and (200, 100). ACTION_POINTER_INDEX_SHIFT is
        // 8, so second is 256 and ACTION_POINTER_DOWN | second is 261, the pointer at index 1
        // going down. The first DOWN and last UP pass a pointer count of 1, so only the first
        // entry of each array is used.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 100 * i;
            coords[i].y = 100;
        }
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_POINTER_DOWN | second, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_POINTER_UP | second, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Annotation times are in seconds: the dot for 90 shows 01:30 in its popup, and a click on the
     * popup seeks to 90,000 ms and then hides the popup as INVISIBLE, not GONE. Dot index 1 is the
     * second annotation, Goal.
     */
    @Test
    public void annotationDotsOpenTheirPopupAndSeek() {
        loadHls(true);
        view.setIsFullScreen(true);
        view.setAnnotationsEnabled(true);
        view.setAnnotations(Arrays.asList(new Annotation(30, "Kick-off", null), new Annotation(90, "Goal", null)));
        view.showController();
        idle();
        DceAnnotationsSeekbar dots = (DceAnnotationsSeekbar) find(R.id.dce_annotations_bar);
        assertEquals(View.VISIBLE, find(R.id.dce_annotations_widget).getVisibility());
        assertEquals(2, dots.getChildCount());

        dots.getChildAt(1).performClick();
        idle();
        assertEquals(View.VISIBLE, find(R.id.dce_annotation_image_container).getVisibility());
        assertEquals("Goal", text(view, R.id.dce_annotation_title));
        assertEquals("01:30", text(view, R.id.dce_annotation_time));

        find(R.id.dce_annotation_image_container).performClick();
        idle();
        assertEquals(90_000, player.getExoPlayer().getCurrentPosition());
        assertEquals(View.INVISIBLE, find(R.id.dce_annotation_image_container).getVisibility());
    }

    /**
     * Three VOD items and a LOADING_INDICATOR item at the end; a click on row 1 reports position
     * 1, and by the check the listener has also been asked for more items.
     */
    @Test
    public void playlistSheetClicksAndAsksForTheNextPage() {
        List<PlayListItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            items.add(new PlayListItem(String.valueOf(i), VideoType.VOD, "Video " + i, null, 0, 60));
        }
        items.add(new PlayListItem("more", VideoType.LOADING_INDICATOR, null, null, 0, 0));
        view.setIsFullScreen(true);
        view.setPlaylist(new PlayListData(items, 0, true), new DcePlayListWidget.DcePlayListListener() {
            public void onItemClicked(int position) { calls.add("item " + position); }
            public void onMoreItemsRequired() { calls.add("more"); }
        });
        view.setIsFullScreen(true);
        view.showController();
        idle();

        assertEquals(View.VISIBLE, find(R.id.dce_player_playlist_container).getVisibility());
        // The bottom bar clears the collapsed sheet by its 40dp offset, 80 px at xhdpi.
        assertEquals(80, ((ViewGroup.MarginLayoutParams) find(R.id.dce_bottom_bar).getLayoutParams()).bottomMargin);
        RecyclerView list = (RecyclerView) find(R.id.dce_playlist_list_view);
        assertEquals("Video 1", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.dce_playlist_item_title));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(calls.contains("item 1"));
        assertTrue(calls.contains("more"));
        // A number id from JavaScript comes as a double and keeps all its digits.
        assertEquals("12345678", PlayListItem.fromMap(Map.of("id", 12345678.0)).getId());

        // Taken off the window and put back, once the click has closed it, the sheet still shows
        // its overlay when opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Replacing the content view takes the player view off the window; setting it back
        // reattaches it at the same size.
        activity.setContentView(new View(activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(2560, 1440));
        idle();
        view.showController();
        // The sheet is expanded through its BottomSheetBehavior directly; 1000 ms more of looper
        // time lets the change settle before the overlay is checked.
        BottomSheetBehavior.from(find(R.id.dce_player_playlist_container)).setState(BottomSheetBehavior.STATE_EXPANDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, find(R.id.dce_player_playlist_overlay).getVisibility());
    }

    /**
     * A 3,000 ms countdown: runUntil moves the clock on in 10 ms steps until the overlay starts
     * playback by itself. Shown again and cancelled at once, it reports only cancel, with no
     * second start, as the whole-list check shows.
     */
    @Test
    public void upNextCountsDownThenStartsOrCancels() {
        List<PlayListItem> cards = List.of(new PlayListItem("2", VideoType.VOD, "After", null, 0, 60));
        DceUpNextOverlay.UpNextListener listener = new DceUpNextOverlay.UpNextListener() {
            public void onStartPlayback() { calls.add("start"); }
            public void onCardPlayback(int position) { calls.add("card " + position); }
            public void onCancel() { calls.add("cancel"); }
        };
        view.showUpNext("Next one", 3000, listener, cards);
        view.showController();
        idle();
        assertEquals(View.VISIBLE, find(R.id.dce_player_controls_up_next).getVisibility());
        assertEquals("Next one", text(view, R.id.dce_up_next_title));
        TestMedia.runUntil(() -> calls.contains("start"));

        view.showUpNext("Next one", 3000, listener, cards);
        find(R.id.dce_up_next_cancel_button).performClick();
        assertEquals(List.of("start", "cancel"), calls);
    }

    /**
     * showResume with 60,000 ms shows 01:00 in its label and, after the 2,000 ms countdown, asks
     * to resume at exactly that position; shown again, the restart button reports restart instead.
     */
    @Test
    public void resumeOverlayResumesAfterItsCountdownOrRestarts() {
        DceResumeOverlay.Listener listener = new DceResumeOverlay.Listener() {
            public void onResume(long position) { calls.add("resume " + position); }
            public void onRestart() { calls.add("restart"); }
        };
        loadHls(true);
        view.showResume(60_000, 2000, listener);
        view.showController();
        idle();
        assertEquals(View.VISIBLE, find(R.id.dce_player_controls_resume).getVisibility());
        assertTrue(text(view, R.id.dce_resume_label).contains("01:00"));
        TestMedia.runUntil(() -> calls.contains("resume 60000"));

        view.showResume(60_000, 2000, listener);
        find(R.id.dce_restart_button).performClick();
        assertEquals(List.of("resume 60000", "restart"), calls);

        // Built in code, a countdown's widget shows its progress, from the start again each time.
        DceDelayPlayWidget widget = new DceDelayPlayWidget(view.getContext());
        DceDelayedPlayPresenter countdown = new DceDelayedPlayPresenter();
        countdown.setView(widget);
        countdown.start(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Started again after the first run has had 200 ms, the bar reads 1 after 50 ms more.
        countdown.start(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, ((ProgressBar) widget.findViewById(R.id.dce_delayed_play_progress)).getProgress());
    }

    /**
     * A view that never had a player still reports a retry, at position 0; the second view, given
     * the player and seeked to 5,000 ms, reports that position, so calls holds both in that order.
     */
    @Test
    public void errorOverlayRetriesWithOrWithoutPlayer() {
        DicePlayerView noPlayer = createView();
        noPlayer.setCustomErrorMessage(new PlayerError("Oops", "E1"));
        noPlayer.findViewById(R.id.dce_controls_error_retry_button).performClick();

        // createView puts the new view on screen, and reassigning the field makes find() look
        // there; the player is attached to it before loading.
        view = createView();
        view.setPlayer(player.getExoPlayer(), player.getTrackSelector());
        loadHls(true);
        player.getExoPlayer().seekTo(5000);
        view.setCustomErrorMessage(new PlayerError("Oops", "E1"));
        view.showController();
        // While an error is set, the error controls take the place of the main controls and show
        // the PlayerError's message and code; setting null hides them again.
        assertEquals(View.VISIBLE, find(R.id.dce_player_error_controls).getVisibility());
        assertEquals("Oops", text(view, R.id.dce_controls_error_message));
        assertEquals("E1", text(view, R.id.dce_controls_error_code));
        assertEquals(View.GONE, find(R.id.dce_player_main_controls).getVisibility());
        find(R.id.dce_controls_error_retry_button).performClick();
        assertEquals(List.of("retry 0", "retry 5000"), calls);

        view.setCustomErrorMessage(null);
        assertEquals(View.GONE, find(R.id.dce_player_error_controls).getVisibility());
    }

    /**
     * fromMap gives null for a null map or one without a watermark entry, and showWatermark with
     * no watermark set keeps the view GONE.
     */
    @Test
    public void watermarkShownAndHidden() {
        Watermark watermark = Watermark.fromMap(JavaOnlyMap.from(Map.of("watermark", Map.of("imageUrl", "https://example.test/logo.png"))));
        assertNull(Watermark.fromMap(JavaOnlyMap.from(Map.of("title", "no watermark"))));
        assertNull(Watermark.fromMap(null));
        view.setWatermark(watermark);
        view.showWatermark();
        assertEquals(View.VISIBLE, find(R.id.dce_watermark).getVisibility());
        view.hideWatermark();
        assertEquals(View.GONE, find(R.id.dce_watermark).getVisibility());
        view.setWatermark(null);
        view.showWatermark();
        assertEquals(View.GONE, find(R.id.dce_watermark).getVisibility());
    }

    /**
     * While loading, the spinner takes the place of the main controls; turning loading off brings
     * them back.
     */
    @Test
    public void loadingHidesTheControlsAndTranslationsApply() {
        view.showRequestLoading(true);
        view.showController();
        assertEquals(View.VISIBLE, find(R.id.dce_loading).getVisibility());
        assertEquals(View.GONE, find(R.id.dce_player_main_controls).getVisibility());
        // The top bar still takes a tap while loading.
        view.setButtonsVisibility(new PlayerButtonsVisibility(true, true, true, true, true, true, true));
        idle();
        tap(find(R.id.dce_close));
        assertTrue(calls.contains("back"));
        view.showRequestLoading(false);
        assertEquals(View.GONE, find(R.id.dce_loading).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.dce_player_main_controls).getVisibility());

        // The English texts are saved first and put back right after applyTranslations, yet the
        // view keeps the French ones, because applyTranslations copies the strings when it is
        // called. Restoring before the assertions keeps the shared instance English for other
        // tests even if an assertion fails.
        DiceLocalizedStrings strings = DiceLocalizedStrings.getInstance();
        Map<String, String> english = Map.of("player_live_badge_text", strings.string("player_live_badge_text"),
                "player_error_retry", strings.string("player_error_retry"));
        strings.updateTranslations(Map.of("player_live_badge_text", "EN DIRECT", "player_error_retry", "Réessayer"));
        view.applyTranslations();
        strings.updateTranslations(english);
        assertEquals("EN DIRECT", text(view, R.id.dce_live_view));
        assertEquals("Réessayer", text(view, R.id.dce_controls_error_retry_label));
        assertNotNull(view.getAdViewGroup());
    }
}
