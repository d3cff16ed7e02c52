package com.telrorix.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.SourceBuilder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.ixvotro.testing.TestMedia;
import com.telrorix.video.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DicePlayerViewTest {
    private Activity activity;
    private MockWebServer server;
    private ExoDoris player;
    private DicePlayerView view;

    @Before
    public void setUp() throws Exception {
        TestMedia.registerDecoders();
        server = TestMedia.serve();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Fresco.initialize(activity, ImagePipelineConfig.newBuilder(activity).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        view = new DicePlayerView(new ContextThemeWrapper(activity, R.style.DicePlayerTheme));
        activity.setContentView(view, new ViewGroup.LayoutParams(1280, 720));
        player = new ExoDorisBuilder(activity).build();
        view.setPlayer(player.getExoPlayer(), player.getTrackSelector());
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        server.shutdown();
    }

    @Test
    public void playPause() {
        player.load(new SourceBuilder().setMediaItemBuilder(new MediaItem.Builder().setUri(server.url("/audio.mp4").toString())).setId("1").build(), true);
        TestMedia.runUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        View play = view.findViewById(R.id.dce_play_pause);
        play.performClick();
        assertEquals(false, player.getExoPlayer().getPlayWhenReady());
    }
}
