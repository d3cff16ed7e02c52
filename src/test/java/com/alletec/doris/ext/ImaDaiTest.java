/*
 * Exercises ExoDorisImaDaiPlayer against a MockWebServer from TestMedia. Each test sets the stream
 * URL and cue point system properties, or neither, loads a Source built from ImaDaiProperties, and
 * waits on the player. The listener set in setUp records every ad event in order and keeps each
 * AD_MARKERS_CHANGED event with its details. The tests cover a resolved stream with an ad break
 * and stale ad tag parameters, a plain source loaded after a DAI one, and a failed stream request
 * that falls back to a given URL.
 */
package com.alletec.doris.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.entity.AdTagParametersBuilder;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.ImaDaiProperties;
import com.alletec.doris.entity.ImaDaiPropertiesBuilder;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.imadai.ExoDorisImaDaiBuilder;
import com.alletec.doris.ext.imadai.ExoDorisImaDaiPlayer;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.android.exoplayer2.Player;
import com.ixvotro.testing.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ImaDaiTest {
    /**
     * Every ad event kind in arrival order, so tests can compare first occurrences with indexOf.
     */
    private final List<DorisAdEvent.Event> adEvents = new ArrayList<>();
    /**
     * Only the marker events, whose details carry ad group times and played flags; tests read the
     * first and last entries.
     */
    private final List<DorisAdEvent> markers = new ArrayList<>();
    private MockWebServer server;
    private ExoDorisImaDaiPlayer player;

    @Before
    public void setUp() throws Exception {
        TestMedia.registerDecoders();
        server = TestMedia.serve();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout adContainer = new FrameLayout(activity);
        player = new ExoDorisImaDaiBuilder(activity).setAdViewProvider(() -> adContainer).build();
        player.setDorisListener(new DorisPlayerOutput() {
            @Override
            public void onAdEvent(DorisAdEvent adEvent) {
                // Every event is recorded, marker events included, before markers are filtered out
                // below.
                adEvents.add(adEvent.event);
                if (adEvent.event == DorisAdEvent.Event.AD_MARKERS_CHANGED) {
                    markers.add(adEvent);
                }
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        server.shutdown();
        // The properties are process-wide, so clearing them keeps one test's stream URL and cue
        // points from reaching the next; the fallback test sets neither.
        System.clearProperty(ImaSdkFactory.STREAM_URL_PROPERTY);
        System.clearProperty(ImaSdkFactory.CUE_POINTS_PROPERTY);
    }

    @Test
    public void daiSourcePlaysTheResolvedStreamWithItsAdBreaks() {
        System.setProperty(ImaSdkFactory.STREAM_URL_PROPERTY, server.url("/hls/media.m3u8").toString());
        // The first number of "1000-2000" shows up below as the first ad group time, 1000 ms.
        System.setProperty(ImaSdkFactory.CUE_POINTS_PROPERTY, "1000-2000");
        ImaDaiProperties dai = new ImaDaiPropertiesBuilder().setContentSourceId("cms").setVideoId("video")
                .setLanguage("fr")
                .setAdTagParameters(new AdTagParametersBuilder().setCustParams("team=a").build())
                .setAdTagParametersValidUntil(System.currentTimeMillis() / 1000 - 60)
                .build();

        player.load(new SourceBuilder().setImaDaiProperties(dai).build());
        TestMedia.runUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_ENDED);

        // The played item's URI must equal the stream URL set above, so the stream request
        // resolved to the mock server's playlist.
        assertEquals(server.url("/hls/media.m3u8").toString(), player.getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(1000L, markers.get(0).details.adMarkers.adGroupTimesMs[0]);
        int breakStarted = adEvents.indexOf(DorisAdEvent.Event.AD_BREAK_STARTED);
        assertTrue(breakStarted >= 0);
        // Order checks on first occurrences: the break starts before the ad, and the ad ends
        // before the break does.
        assertTrue(adEvents.indexOf(DorisAdEvent.Event.AD_STARTED) > breakStarted);
        assertTrue(adEvents.indexOf(DorisAdEvent.Event.AD_BREAK_ENDED) > adEvents.indexOf(DorisAdEvent.Event.AD_ENDED));
        // The last marker event must flag the first ad group as played.
        assertTrue(markers.get(markers.size() - 1).details.adMarkers.playedAdGroups[0]);
        // The parameters were out of date: new ones were asked for once.
        assertEquals(1, adEvents.stream().filter(e -> e == DorisAdEvent.Event.REQUIRE_AD_TAG_PARAMETERS).count());
        // Answers the request with empty parameters that stay valid until a minute from now.
        player.replaceAdTagParameters(new AdTagParametersBuilder().build(), 0, System.currentTimeMillis() / 1000 + 60);
    }

    @Test
    public void plainSourceAfterADaiSourceSeeksWhereAsked() {
        System.setProperty(ImaSdkFactory.STREAM_URL_PROPERTY, server.url("/hls/media.m3u8").toString());
        System.setProperty(ImaSdkFactory.CUE_POINTS_PROPERTY, "1000-2000");
        player.load(new SourceBuilder().setImaDaiProperties(new ImaDaiPropertiesBuilder().setContentSourceId("cms").setVideoId("video").build()).build());
        // Waiting for markers means the DAI stream was set up before the second load replaces it.
        TestMedia.runUntil(() -> !markers.isEmpty());

        player.load(new SourceBuilder().setUrl(server.url("/hls/media.m3u8").toString()).build());
        TestMedia.runUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        // 1500 lies between 1000 and 2000, the cue point numbers given for the previous DAI
        // source, yet the position must read exactly 1500.
        player.seekTo(1500);
        assertEquals(1500, player.getExoPlayer().getCurrentPosition());
    }

    @Test
    public void failedStreamRequestPlaysTheFallback() {
        String fallback = server.url("/hls/media.m3u8").toString();
        // An asset key with no stream URL property set; the fallback URL points at the mock
        // server's playlist.
        ImaDaiProperties dai = new ImaDaiPropertiesBuilder().setAssetKey("live").setFallbackUrl(fallback).build();

        player.load(new SourceBuilder().setImaDaiProperties(dai).build());
        TestMedia.runUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_ENDED);

        // The failure surfaces as an ERROR ad event, yet playback still runs to the end on the
        // fallback URL.
        assertTrue(adEvents.contains(DorisAdEvent.Event.ERROR));
        assertEquals(fallback, player.getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }
}
