/*
 * Drives ExoDorisPlayerView and its ExoDorisPlayerControlView under Robolectric, with a real
 * ExoDoris player and media from a MockWebServer. setUp lays the view out at 1280 by 720 in an
 * activity, attaches the player's ExoPlayer and records each listener callback as a string in
 * clicks. Sources are loaded through load(), which waits for playback and then drains the main
 * looper. Clicks go through click(), which drains it again, so that posted UI updates land before
 * each assertion. The tests cover live and DVR state, track pickers, the info and more-videos
 * views, listener buttons, remote keys and replay within a limited seek range.
 */
package com.alletec.doris.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.ui.entity.LabelsBuilder;
import com.alletec.doris.ui.entity.VideoTile;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.ixvotro.testing.TestMedia;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ExoDorisPlayerViewTest {
    /**
     * Path-to-response entries handed to TestMedia.serve; a test can add one after setUp, as the
     * DVR playlist is, as long as it does so before loading that path.
     */
    private final Map<String, MockResponse> overrides = new HashMap<>();
    /**
     * Listener calls in order, as "tile <title>" or the button name, compared whole in one
     * assertion.
     */
    private final List<String> clicks = new ArrayList<>();
    private Activity activity;
    private MockWebServer server;
    private ExoDoris player;
    private ExoDorisPlayerView view;
    private ExoDorisPlayerControlView controller;

    @Before
    public void setUp() throws Exception {
        TestMedia.registerDecoders();
        // The provider a device creates from the manifest, which gives Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ixvotro.dicemobile.com.squareup.picasso");
        server = TestMedia.serve(overrides);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ExoDorisPlayerView(activity);
        // The explicit pixel size gives the view a layout to measure.
        activity.setContentView(view, new ViewGroup.LayoutParams(1280, 720));
        player = new ExoDorisBuilder(activity).build();
        view.setPlayer(player.getExoPlayer());
        // The control view inside the player view, used for popups, the more-videos view and the
        // seek range.
        controller = view.findViewById(R.id.exo_controller);
        view.setExoDorisPlayerViewListener(new ExoDorisPlayerViewListener() {
            @Override
            public void onVideoTileClicked(VideoTile videoTile) {
                clicks.add("tile " + videoTile.getTitle());
            }

            @Override
            public void onMoreVideosButtonClicked() {
                clicks.add("more");
            }

            @Override
            public void onFavoriteButtonClicked() {
                clicks.add("favorite");
            }

            @Override
            public void onWatchlistButtonClicked() {
                clicks.add("watchlist");
            }

            @Override
            public void onEpgButtonClicked() {
                clicks.add("epg");
            }

            @Override
            public void onStatsButtonClicked() {
                clicks.add("stats");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        server.shutdown();
    }

    private void load(SourceBuilder source) {
        player.load(source.build());
        // Waiting for isPlaying shows the source loaded; idling the main looper afterwards runs
        // the UI work that the player posted.
        TestMedia.runUntil(() -> player.getExoPlayer().isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void loadLocal() throws Exception {
        load(new SourceBuilder().setUri(Uri.fromFile(TestMedia.file(activity, "audio.mp4"))));
    }

    private View find(int id) {
        return view.findViewById(id);
    }

    private static void click(View view) {
        view.performClick();
        // Idling the main looper after the click runs whatever the handlers posted, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controllerShowsTitleLiveStateFavoriteAndLabels() throws Exception {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
        // 130 segments of 1.021678 s give a window of about 132.8 s, past two minutes; with no
        // end-list tag the playlist is live.
        for (int i = 0; i < 130; i++) {
            playlist.append("#EXTINF:1.021678,\nsegment1.ts\n");
        }
        overrides.put("/hls/dvr.m3u8", new MockResponse().setBody(playlist.toString()));
        view.setTitle("Final");
        view.setLabels(new LabelsBuilder().setLiveLabel("En direct").build());
        view.setShowFavoriteButton(true);
        view.setIsFavorite(true);
        view.setIsLive(true);

        assertEquals("Final", ((TextView) find(R.id.titleTextView)).getText().toString());
        // The live label is set as "En direct" and shown upper-cased.
        assertEquals("EN DIRECT", ((TextView) find(R.id.liveTextView)).getText().toString());
        assertEquals(View.VISIBLE, find(R.id.liveConstraintLayout).getVisibility());
        // Before any DVR source is loaded, marking the view live hides the seek bar.
        assertEquals(View.GONE, find(R.id.exo_progress).getVisibility());
        ImageView star = find(R.id.favoriteButton).findViewById(R.id.iconImageView);
        // The favorite icon is the red star while the view is marked favorite.
        assertEquals(R.drawable.ic_star_red, shadowOf(star.getDrawable()).getCreatedFromResId());

        // A live window longer than two minutes has DVR: the seek bar comes back.
        load(new SourceBuilder().setUrl(server.url("/hls/dvr.m3u8").toString()));
        assertEquals(View.VISIBLE, find(R.id.exo_progress).getVisibility());
        // With DVR the seek bar shows, but the duration stays hidden.
        assertEquals(View.GONE, find(R.id.exo_duration).getVisibility());

        view.setIsLive(false);
        // Leaving live restores the duration and hides the live badge.
        assertEquals(View.VISIBLE, find(R.id.exo_duration).getVisibility());
        assertEquals(View.GONE, find(R.id.liveConstraintLayout).getVisibility());
    }

    @Test
    public void trackPickersListAndSwitchTracks() {
        load(new SourceBuilder().setUrl(server.url("/dash/manifest.mpd").toString())
                .setTextTracks(new TextTrack[]{new TextTrack(Uri.parse(server.url("/subtitles.vtt").toString()), "English", "en")}));

        click(find(R.id.languageButton));
        PopupWindow audioWindow = shadowOf(activity.getApplication()).getLatestPopupWindow();
        RecyclerView audioList = (RecyclerView) audioWindow.getContentView();
        // There are two audio entries; picking position 1 must switch the selected audio to French
        // and close the popup.
        assertEquals(2, audioList.getAdapter().getItemCount());
        click(audioList.findViewHolderForAdapterPosition(1).itemView);
        TestMedia.runUntil(() -> selectedLanguage(C.TRACK_TYPE_AUDIO).equals("fr"));
        assertFalse(audioWindow.isShowing());

        click(find(R.id.subtitleButton));
        RecyclerView subtitleList = (RecyclerView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // The subtitle list also has two entries, and the first is labelled with the none string.
        assertEquals(2, subtitleList.getAdapter().getItemCount());
        View none = subtitleList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.exo_track_selection_none), ((TextView) none.findViewById(R.id.trackLabel)).getText().toString());
        click(none);
        // Choosing none leaves no selected text group, so selectedLanguage falls back to the empty
        // string.
        TestMedia.runUntil(() -> selectedLanguage(C.TRACK_TYPE_TEXT).isEmpty());
    }

    /**
     * Returns the language of format 0 in the first selected group of the given track type, or ""
     * when no group of that type is selected.
     */
    private String selectedLanguage(int type) {
        for (Tracks.Group group : player.getExoPlayer().getCurrentTracks().getGroups()) {
            if (group.getType() == type && group.isSelected()) {
                return group.getMediaTrackGroup().getFormat(0).language;
            }
        }
        return "";
    }

    @Test
    public void infoMoreVideosAndButtonsReachTheListener() throws Exception {
        loadLocal();
        view.setTitle("Final");
        view.setDescription("The last match");
        view.setShowFavoriteButton(true);
        view.setShowWatchlistButton(true);
        view.setShowEpgButton(true);
        view.setShowStatsButton(true);
        VideoTile[] tiles = new VideoTile[4];
        for (int i = 0; i < tiles.length; i++) {
            // Tiles carry only a title; their other fields are null or empty.
            tiles[i] = new VideoTile(null, "Video " + i, "", null);
        }
        view.setMoreVideosTiles(tiles);

        click(find(R.id.infoButton));
        // The info popup must show the title and description set on the view.
        assertTrue(controller.isInfoPopupWindowVisible());
        View info = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Final", ((TextView) info.findViewById(R.id.infoTitleTextView)).getText().toString());
        assertEquals("The last match", ((TextView) info.findViewById(R.id.infoDescriptionTextView)).getText().toString());
        controller.dismissInfoPopupWindow();

        click(find(R.id.moreVideosButton));
        assertEquals(View.VISIBLE, find(R.id.moreVideosView).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.videoTile3).getVisibility());
        // Tile view ids count from 1: videoTile2 shows tiles[1], "Video 1", which is why its click
        // is recorded as "tile Video 1".
        click(find(R.id.videoTile2));
        click(find(R.id.favoriteButton));
        click(find(R.id.watchlistButton));
        click(find(R.id.epgButton));
        click(find(R.id.statsButton));
        // Opening more videos adds no "more" entry; the list holds only the tile and the four
        // buttons, in click order.
        assertEquals(List.of("tile Video 1", "favorite", "watchlist", "epg", "stats"), clicks);

        // A null tile array hides both the more-videos button and the tile views.
        view.setMoreVideosTiles(null);
        assertEquals(View.GONE, find(R.id.moreVideosButton).getVisibility());
        assertEquals(View.GONE, find(R.id.videoTile1).getVisibility());

        // Tiles made again, as when the player view is recreated, start no more image threads.
        long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
        // Inflating the tile layout again, with no parent, is the recreation being measured; the
        // Picasso-Dispatcher count must stay the same.
        android.view.LayoutInflater.from(activity).inflate(R.layout.more_videos_view, null);
        assertEquals(threads, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count());
    }

    @Test
    public void remoteKeysTogglePlaybackAndCloseMoreVideos() throws Exception {
        loadLocal();
        // The center key is pressed with the controller hidden, and the first press pauses.
        view.hideController();

        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        // Pausing shows the controller; with it hidden again, the key plays.
        view.hideController();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(player.getExoPlayer().getPlayWhenReady());

        view.showController();
        controller.showMoreVideosView();
        // With more videos showing, BACK is consumed, so dispatchKeyEvent returns true, and the
        // press closes that view.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(controller.isMoreVideosViewVisible());
        assertEquals(View.GONE, find(R.id.moreVideosView).getVisibility());
    }

    @Test
    public void replaySeeksToTheStartOfTheRange() throws Exception {
        loadLocal();
        // The range runs from 500 to 2500 ms and the position 2000 lies inside it; replay must go
        // to the range start, 500, not to 0.
        controller.setLimitedSeekRange(LimitedSeekRange.from(500, 2500, true));
        view.setShowReplayButton(true);
        player.getExoPlayer().seekTo(2000);

        click(find(R.id.replayButton));

        assertEquals(500, player.getExoPlayer().getCurrentPosition());
        // The player view must also expose a non-null ad view group.
        assertNotNull(view.getAdViewGroup());
    }
}
