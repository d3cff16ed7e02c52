/*
 * Loads content that carries an IMA ad tag into an ExoDorisImaCsaiPlayer and checks that it plays
 * to the end. The player is built with an ad view provider over a plain FrameLayout. The source
 * comes from a MediaItem builder that holds a local audio file and an ads configuration.
 */
package com.alletec.doris.ext;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;

import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.imacsai.ExoDorisImaCsaiBuilder;
import com.alletec.doris.ext.imacsai.ExoDorisImaCsaiPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.ixvotro.testing.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImaCsaiTest {

    @Test
    public void csaiSourcePlaysItsContent() throws Exception {
        TestMedia.registerDecoders();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout adContainer = new FrameLayout(activity);
        // The provider returns the same container on every call.
        AdViewProvider adViewProvider = () -> adContainer;
        ExoDorisImaCsaiPlayer player = new ExoDorisImaCsaiBuilder(activity).setAdViewProvider(adViewProvider).build();
        MediaItem.Builder mediaItem = new MediaItem.Builder()
                .setUri(Uri.fromFile(TestMedia.file(activity, "audio.mp4")))
                .setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse("https://ads.test/vast.xml")).build());
        Source source = new SourceBuilder().setMediaItemBuilder(mediaItem).build();
        // The ads configuration on the media item is what separates this source from a plain URI,
        // and isImaCsai must report true for it.
        assertTrue(Source.isImaCsai(source));

        player.load(source);
        // Reaching STATE_ENDED is the only check after loading; release then frees the player
        // before the test returns.
        TestMedia.runUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_ENDED);
        player.release();
    }
}
