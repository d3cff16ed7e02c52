/*
 * Robolectric tests that drive ExoDoris through real playback of local files and mock-served HLS,
 * DASH and download content. setUp attaches a DorisPlayerOutput that appends every
 * DorisPlayerEvent to events, and the helpers indexOf, last and count query that list after
 * TestMedia.runUntil has waited for a condition. Server responses are set per path in overrides
 * before a source is loaded. One test changes the ExoDorisConfig singleton and restores it in a
 * finally block, because the singleton outlives a single test.
 */
package com.alletec.doris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;

import com.alletec.doris.analytics.PlaybackStats;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.VideoType;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.ixvotro.testing.TestMedia;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.alletec.doris.util.DorisExceptionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ExoDorisTest {
    /**
     * Matches the playlist's EXT-X-PROGRAM-DATE-TIME in epoch milliseconds, so it is the expected
     * window start time.
     */
    private static final long PROGRAM_DATE_TIME_MS = 1767225600000L; // 2026-01-01T00:00:00Z
    /**
     * The playlist has no EXT-X-ENDLIST, so it is played as live; its three segments add up to
     * about 3 seconds.
     */
    private static final String LIVE_PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n"
            + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:00.000Z\n"
            + "#EXTINF:1.021678,\nsegment0.ts\n#EXTINF:1.021678,\nsegment1.ts\n#EXTINF:0.975244,\nsegment2.ts\n";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Events are kept in arrival order, so indexes in this list show the order in which states
     * were reported.
     */
    private final List<DorisPlayerEvent> events = new ArrayList<>();
    private final Map<String, MockResponse> overrides = new HashMap<>();
    private MockWebServer server;
    private ExoDoris player;

    @Before
    public void setUp() throws Exception {
        TestMedia.registerDecoders();
        server = TestMedia.serve(overrides);
        player = new ExoDorisBuilder(context).build();
        player.setDorisListener(new DorisPlayerOutput() {
            @Override
            public void onPlayerEvent(DorisPlayerEvent playerEvent) {
                events.add(playerEvent);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        server.shutdown();
    }

    /**
     * Returns the first event with the given state, or -1 if none was reported; callers compare
     * these indexes to check ordering.
     */
    private int indexOf(DorisPlayerEvent.State state) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).details.state == state) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans the whole list and keeps the latest match, so it returns the most recent event of that
     * type, or null if none arrived.
     */
    private DorisPlayerEvent last(DorisPlayerEvent.Event type) {
        DorisPlayerEvent found = null;
        for (DorisPlayerEvent event : events) {
            if (event.event == type) {
                found = event;
            }
        }
        return found;
    }

    private int count(DorisPlayerEvent.Event type) {
        int count = 0;
        for (DorisPlayerEvent event : events) {
            count += event.event == type ? 1 : 0;
        }
        return count;
    }

    private Source local(String name) throws Exception {
        return new SourceBuilder().setUri(Uri.fromFile(TestMedia.file(context, name))).build();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void playsLocalFileWithSubtitlesToTheEnd() throws Exception {
        Uri subtitles = Uri.fromFile(TestMedia.file(context, "subtitles.vtt"));
        Source source = new SourceBuilder().setUri(Uri.fromFile(TestMedia.file(context, "audio.mp4")))
                .setTextTracks(new TextTrack[]{new TextTrack(subtitles, "English", "en")})
                .build();

        player.load(source);
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.ENDED) >= 0);

        int prepared = indexOf(DorisPlayerEvent.State.PREPARED);
        int started = indexOf(DorisPlayerEvent.State.STARTED_PLAYING);
        int playing = indexOf(DorisPlayerEvent.State.PLAYING);
        // Because prepared >= 0 and the comparisons are strict, all three states must have
        // occurred, and in the order PREPARED, STARTED_PLAYING, PLAYING.
        assertTrue(prepared >= 0 && prepared < started && started < playing);
        assertTrue(count(DorisPlayerEvent.Event.POSITION_CHANGED) > 0);
        List<Track> tracks = last(DorisPlayerEvent.Event.TRACK_INFO_CHANGED).details.tracks;
        // The two tracks are the file's audio track and the side-loaded subtitle, which keeps the
        // name given in its TextTrack.
        assertEquals(2, tracks.size());
        assertTrue(tracks.get(0).isAudio());
        assertEquals("en", tracks.get(0).getLanguage());
        assertTrue(tracks.get(1).isSubtitle());
        assertEquals("English", tracks.get(1).getName());
        assertEquals(VideoType.VOD, player.getCurrentVideoType());
    }

    @Test
    public void controlsPlayback() throws Exception {
        player.load(local("audio.mp4"));
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.PLAYING) >= 0);

        player.pause();
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.PAUSED) >= 0);
        player.seekTo(2000);
        TestMedia.runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(2000, player.getCurrentPosition());
        // seekBy is relative to the current position: 2000 - 1500 = 500, as asserted below.
        player.seekBy(-1500);
        TestMedia.runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(500, player.getCurrentPosition());
        player.setPlaybackSpeed(2f);
        assertEquals(2f, player.getExoPlayer().getPlaybackParameters().speed, 0f);

        // Position updates stop while paused.
        int positions = count(DorisPlayerEvent.Event.POSITION_CHANGED);
        // Advances 3 seconds on the player's own clock while paused; the count must not change in
        // that time.
        long until = player.getExoPlayer().getClock().elapsedRealtime() + 3000;
        TestMedia.runUntil(() -> player.getExoPlayer().getClock().elapsedRealtime() > until);
        assertEquals(positions, count(DorisPlayerEvent.Event.POSITION_CHANGED));

        player.play();
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.ENDED) >= 0);
    }

    @Test
    public void limitsPlaybackToTheSeekRange() throws Exception {
        Source source = new SourceBuilder().setUri(Uri.fromFile(TestMedia.file(context, "audio.mp4")))
                .setLimitedSeekRange(LimitedSeekRange.from(500, 2500, true))
                .build();

        player.load(source);
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.PLAYING) >= 0);
        // The range 500 to 2500 ms gives a reported duration of 2000, while the underlying
        // ExoPlayer position stays absolute and starts at 500 or later.
        assertEquals(2000, player.getDuration());
        assertTrue(player.getExoPlayer().getCurrentPosition() >= 500);

        TestMedia.runUntil(() -> player.getPlaybackState() == Player.STATE_ENDED);
        // At the end of the range the player reaches STATE_ENDED with playWhenReady cleared, and
        // the absolute position stays below 3000, before the file's end.
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        assertTrue(player.getCurrentPosition() <= 2000);
        assertTrue(player.getExoPlayer().getCurrentPosition() < 3000);

        // Clearing the range must emit VIDEO_TYPE_CHANGED as the newest event, and the reported
        // duration returns to the full ExoPlayer duration.
        player.limitSeekRange(null);
        assertEquals(DorisPlayerEvent.Event.VIDEO_TYPE_CHANGED, events.get(events.size() - 1).event);
        assertEquals(player.getExoPlayer().getDuration(), player.getDuration());
    }

    @Test
    public void resumesAtThePositionOfTheSource() throws Exception {
        Source source = new SourceBuilder().setUri(Uri.fromFile(TestMedia.file(context, "audio.mp4")))
                .setResumePosition(1500)
                .build();

        player.load(source);
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.PLAYING) >= 0);

        assertTrue(player.getCurrentPosition() >= 1500);
    }

    @Test
    public void playsLiveHlsAndResumesAtAnEpochTime() {
        overrides.put("/hls/live.m3u8", new MockResponse().setBody(LIVE_PLAYLIST));
        List<Long> seeks = new ArrayList<>();
        // Records the target of each position discontinuity, so the test can check that exactly
        // one seek happened and where it went.
        player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                seeks.add(newPosition.positionMs);
            }
        });
        Source source = new SourceBuilder().setUrl(url("/hls/live.m3u8"))
                .setResumePosition(PROGRAM_DATE_TIME_MS + 1000)
                .build();

        player.load(source);
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.PLAYING) >= 0);

        assertEquals(VideoType.LIVE, player.getCurrentVideoType());
        assertEquals(PROGRAM_DATE_TIME_MS, player.getWindowStartTime());
        assertEquals(List.of(1000L), seeks);
    }

    @Test
    public void selectsTheNamedAudioAndTextTracks() throws Exception {
        Source source = new SourceBuilder().setUrl(url("/dash/manifest.mpd"))
                .setTextTracks(new TextTrack[]{new TextTrack(Uri.parse(url("/subtitles.vtt")), "English", "en")})
                .build();

        player.load(source);
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.PLAYING) >= 0);
        List<Track> tracks = last(DorisPlayerEvent.Event.TRACK_INFO_CHANGED).details.tracks;
        // The manifest and the side-loaded subtitle together give three tracks; the first is
        // selected by default and the second is French.
        assertEquals(3, tracks.size());
        assertTrue(tracks.get(0).isSelected());
        Track french = tracks.get(1);
        assertEquals("fr", french.getLanguage());

        player.selectTrack(french);
        // Selection is applied asynchronously, so the test waits until the newest track list shows
        // French as selected, then checks that the first track was deselected.
        TestMedia.runUntil(() -> last(DorisPlayerEvent.Event.TRACK_INFO_CHANGED).details.tracks.get(1).isSelected());
        assertFalse(last(DorisPlayerEvent.Event.TRACK_INFO_CHANGED).details.tracks.get(0).isSelected());

        // No text track has this name: the text renderer is switched off.
        player.selectTrack(new Track(C.TRACK_TYPE_TEXT, "none", null, false));
        // Finds the text renderer by type, because its index among the ExoPlayer renderers is not
        // fixed.
        int textRenderer = -1;
        for (int i = 0; i < player.getExoPlayer().getRendererCount(); i++) {
            if (player.getExoPlayer().getRendererType(i) == C.TRACK_TYPE_TEXT) {
                textRenderer = i;
            }
        }
        assertTrue(player.getTrackSelector().getParameters().getRendererDisabled(textRenderer));
    }

    @Test
    public void stopsAfterAManifest404Burst() {
        // Limits the player to two manifest 404s; the finally block sets the singleton back to 5
        // so that later tests see that value.
        ExoDorisConfig.getInstance().setMaxDashManifest404Count(2);
        overrides.put("/dash/manifest.mpd", new MockResponse().setResponseCode(404));
        try {
            player.load(new SourceBuilder().setUrl(url("/dash/manifest.mpd")).build());
            TestMedia.runUntil(() -> server.getRequestCount() >= 2);
            TestMedia.runUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_IDLE);

            // After the two 404s the player goes idle without an ERROR event and makes no further
            // request.
            assertNull(last(DorisPlayerEvent.Event.ERROR));
            assertEquals(2, server.getRequestCount());
        } finally {
            ExoDorisConfig.getInstance().setMaxDashManifest404Count(5);
        }
    }

    @Test
    public void reportsA401AsUnauthorized() {
        overrides.put("/dash/manifest.mpd", new MockResponse().setResponseCode(401));

        player.load(new SourceBuilder().setUrl(url("/dash/manifest.mpd")).build());
        TestMedia.runUntil(() -> last(DorisPlayerEvent.Event.ERROR) != null);

        // The ERROR event carries the PlaybackException, which DorisExceptionUtil classifies as
        // unauthorized and as a source error.
        PlaybackException error = (PlaybackException) last(DorisPlayerEvent.Event.ERROR).details.error;
        assertTrue(DorisExceptionUtil.isUnauthorizedException(error));
        assertEquals(DorisExceptionUtil.ERROR_TYPE_SOURCE, DorisExceptionUtil.getErrorType(error));
    }

    @Test
    public void recoversFromFallingBehindTheLiveWindow() throws Exception {
        player.load(local("audio.mp4"));
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.PLAYING) >= 0);
        player.seekTo(2000);
        // The plugin is built directly around the running player and fed a behind-live-window
        // error, so recovery is tested without a real live stream.
        DorisPlayerOutputPlugin plugin = new DorisPlayerOutputPlugin(player, null, null);
        plugin.setDorisPlayerOutput(new DorisPlayerOutput() {
            @Override
            public void onPlayerEvent(DorisPlayerEvent playerEvent) {
                events.add(playerEvent);
            }
        });

        plugin.onPlayerError(ExoPlaybackException.createForSource(new BehindLiveWindowException(),
                PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));

        // This error is not reported as ERROR; the player prepares again and becomes ready at a
        // position before the earlier 2000 ms seek.
        assertNull(last(DorisPlayerEvent.Event.ERROR));
        TestMedia.runUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        assertTrue(player.getCurrentPosition() < 2000);
    }

    @Test
    public void playsADownloadFromTheDownloadCache() throws Exception {
        // A simulated Wi-Fi connection is set up before the download is added and resumed.
        TestMedia.connectNetwork(context, NetworkCapabilities.TRANSPORT_WIFI);
        DownloadManager downloadManager = DlmWrapper.getInstance(context).getDownloadManager();
        downloadManager.addDownload(new DownloadRequest.Builder("audio", Uri.parse(url("/audio.mp4"))).build());
        downloadManager.resumeDownloads();
        TestMedia.runUntil(() -> {
            Download download = downloadManager.getDownloadIndex().getDownload("audio");
            return download != null && download.state == Download.STATE_COMPLETED;
        });
        // With the server shut down, the later load can only succeed from the download cache.
        server.shutdown();

        player.load(new SourceBuilder().setUrl(url("/audio.mp4")).setShouldPlayOffline(true).build());
        // Waiting for either ENDED or ERROR means a failed load ends the wait as well, and the
        // assertion then reports it.
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.ENDED) >= 0 || last(DorisPlayerEvent.Event.ERROR) != null);

        assertNull(last(DorisPlayerEvent.Event.ERROR));
    }

    @Test
    public void reportsStatsVersionAndMediaSession() throws Exception {
        player.load(local("audio.mp4"));
        TestMedia.runUntil(() -> indexOf(DorisPlayerEvent.State.PLAYING) >= 0);

        PlaybackStats stats = player.requestPlaybackStats();
        assertTrue(stats.getUri().endsWith("audio.mp4"));
        assertEquals("audio/mp4a-latm", stats.getAudioFormat().sampleMimeType);
        assertTrue(stats.getLoadedTimeMs() > 0);
        assertEquals("1.0.0", new ExoDorisLibraryInfo(context).getVersion());

        // mediaSession is private, so reflection is used to read it and observe activate and
        // deactivate directly.
        Field field = ExoDoris.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSessionCompat mediaSession = (MediaSessionCompat) field.get(player);
        assertTrue(mediaSession.isActive());
        player.deactivateMediaSession();
        assertFalse(mediaSession.isActive());
        player.activateMediaSession();
        assertTrue(mediaSession.isActive());
    }
}
