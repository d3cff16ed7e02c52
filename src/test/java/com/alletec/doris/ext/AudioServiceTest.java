/*
 * Drives AudioService under Robolectric. The first test creates the service, reaches it through
 * its binder, loads a local audio source with a title, and waits for playback and then a
 * foreground notification. Destroying the service must then leave the player idle with no
 * notification active. The second test feeds the shadow ActivityManager a running-service list and
 * checks that isServiceRunning matches on the AudioService component.
 */
package com.alletec.doris.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.audioonly.AudioService;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.ixvotro.testing.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The Robolectric application context, used for the intent, the test media file and system
     * services.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void boundServicePlaysASourceWithItsNotification() throws Exception {
        TestMedia.registerDecoders();
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // The result of onBind is cast to AudioServiceBinder, whose getService hands back the
        // service that the test then drives.
        AudioService service = ((AudioService.AudioServiceBinder) controller.get().onBind(new Intent(context, AudioService.class))).getService();

        service.load(new SourceBuilder().setUri(Uri.fromFile(TestMedia.file(context, "audio.mp4")))
                .setAudioTitle("Radio match").build());
        ExoPlayer player = service.getPlayerInstance().getExoPlayer();
        TestMedia.runUntil(player::isPlaying);
        // The foreground notification is waited for on its own after playback starts, and only
        // then read.
        TestMedia.runUntil(() -> shadowOf(service).getLastForegroundNotification() != null);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification title is the audio title given to the source.
        assertEquals("Radio match", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Destroying through the controller runs the service's teardown; the player reference kept
        // above is checked afterwards.
        controller.destroy();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(context.getSystemService(NotificationManager.class).getActiveNotifications().length == 0);
    }

    @Test
    public void isServiceRunningLooksForTheAudioService() {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, "com.example.OtherService");
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        // A list holding only some other component must report the service as not running.
        assertFalse(AudioService.isServiceRunning(context));

        // The info object already in the shadow's list is reused, with only its component changed
        // to AudioService.
        running.service = new ComponentName(context, AudioService.class);
        assertTrue(AudioService.isServiceRunning(context));
    }
}
