/*
 * A bound lifecycle service that plays audio-only sources in the background through an ExoDoris
 * player and shows them in a media session and a playback notification. onCreate builds the launch
 * PendingIntent, player, media session, session connector and notification manager in that order,
 * because each later step uses objects made earlier; onDestroy tears them down. Clients bind, get
 * the service from AudioServiceBinder and call load. The notification listener keeps the service
 * in the foreground while the notification is ongoing and stops it when the notification is
 * cancelled. Artwork is fetched asynchronously with Picasso and cached in currentBitmap, which
 * feeds both the notification icon and the session's media description.
 */
package com.alletec.doris.ext.audioonly;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleService;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.Source;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.util.Log;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class AudioService extends LifecycleService {

    private static final String TAG = "AudioService";

    private final String PLAYBACK_CHANNEL_ID = "com.alletec.doris.playback_channel";
    private final int PLAYBACK_NOTIFICATION_ID = 45881;
    private final String MEDIA_SESSION_TAG = "com.alletec.doris.audio";

    private PendingIntent sessionActivityPendingIntent;

    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager notificationManager;
    /**
     * URL of the artwork last requested; compared with the source's thumbnail URL to decide
     * whether currentBitmap can be reused.
     */
    private String currentThumbnailUrl = "";

    /**
     * Null until a thumbnail has loaded; shared by the notification large icon and the queue
     * navigator's description.
     */
    @Nullable
    private Bitmap currentBitmap;
    /**
     * Picasso holds its targets weakly: the artwork's target is kept here until it is loaded.
     */
    @Nullable
    private Target currentTarget;

    /**
     * The last source passed to load; the title and thumbnail shown in the session and
     * notification are read from it.
     */
    @Nullable
    private Source source;

    @Nullable
    private ExoDoris player;

    private final IBinder binder = new AudioServiceBinder();

    /**
     * Passed with handleAudioFocus=true at player setup, so the player requests and responds to
     * audio focus itself.
     */
    private final AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_SPEECH)
            .build();

    @Override
    public void onCreate() {
        super.onCreate();
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        int sessionFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The session and the notification both point at this intent, so tapping them opens the
        // app's launch activity.
        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        sessionActivityPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, sessionFlags);
        // The player must exist before the connector and notification manager, which both call
        // player.getExoPlayer(), and the session must exist before the connector and the session
        // token are used.
        initializePlayer();
        createMediaSession();
        createMediaSessionConnector();
        createNotificationManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Calling super lets LifecycleService advance its lifecycle for the bind event before the
        // binder is returned.
        super.onBind(intent);
        return binder;
    }

    @Override
    public void onDestroy() {
        // Connector and notification manager are detached from the player before the session and
        // the player are released.
        releaseMediaSessionConnector();
        releaseMediaSession();
        releaseNotificationManager();
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Builds a new player when none exists, for example after releasePlayer has run.
     */
    @Nullable
    public ExoDoris getPlayerInstance() {
        if (player == null) {
            initializePlayer();
        }
        return player;
    }

    @Nullable
    public Source getSource() {
        return source;
    }

    public void load(@NonNull Source source) {
        load(source, true);
    }

    /**
     * The source is stored even without a player, so titles and artwork still come from it;
     * resetPosition is passed on to the player, and the one-argument form uses true.
     */
    public void load(@NonNull Source source, boolean resetPosition) {
        this.source = source;
        if (player != null) {
            player.load(source, resetPosition);
        }
    }

    private void initializePlayer() {
        // Releasing first means a repeated call never leaves an older player alive.
        releasePlayer();
        player = new ExoDorisBuilder(this).build();
        player.getExoPlayer().setAudioAttributes(audioAttributes, true);
        // Makes the player pause when audio output becomes noisy, such as when headphones are
        // unplugged.
        player.getExoPlayer().setHandleAudioBecomingNoisy(true);
    }

    private void createMediaSession() {
        releaseMediaSession();
        mediaSession = new MediaSessionCompat(getApplicationContext(), MEDIA_SESSION_TAG);
        mediaSession.setSessionActivity(sessionActivityPendingIntent);
        // The session is marked active so that media controllers and the system can see it.
        mediaSession.setActive(true);
    }

    private void createMediaSessionConnector() {
        releaseMediaSessionConnector();
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setQueueNavigator(createQueueNavigator());
        mediaSessionConnector.setPlayer(player.getExoPlayer());
    }

    private TimelineQueueNavigator createQueueNavigator() {
        return new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                Bundle extras = new Bundle();
                extras.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentBitmap);
                extras.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, currentBitmap);

                String title = source != null ? source.getAudioTitle() : null;
                return new MediaDescriptionCompat.Builder()
                        .setIconBitmap(currentBitmap)
                        .setTitle(title)
                        .setExtras(extras)
                        .build();
            }
        };
    }

    private void createNotificationManager() {
        releaseNotificationManager();
        notificationManager = ExoDorisNotificationManager.createWithNotificationChannel(
                getApplicationContext(),
                PLAYBACK_CHANNEL_ID,
                R.string.notification_channel_name,
                R.string.notification_channel_description,
                PLAYBACK_NOTIFICATION_ID,
                createMediaDescriptionAdapter(),
                createNotificationListener()
        );
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        // Hides next, previous, fast-forward and rewind in the notification while showing a stop
        // action.
        notificationManager.setUseNextAction(false);
        notificationManager.setUsePreviousAction(false);
        notificationManager.setUseStopAction(true);
        notificationManager.setUseFastForwardAction(false);
        notificationManager.setUseRewindAction(false);
        notificationManager.setPlayer(player.getExoPlayer());
    }

    private PlayerNotificationManager.MediaDescriptionAdapter createMediaDescriptionAdapter() {
        return new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Override
            public String getCurrentContentTitle(Player player) {
                return source != null ? source.getAudioTitle() : null;
            }

            @Nullable
            @Override
            public String getCurrentContentText(Player player) {
                return null;
            }

            @Nullable
            @Override
            public PendingIntent createCurrentContentIntent(Player player) {
                return sessionActivityPendingIntent;
            }

            @Nullable
            @Override
            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                if (source != null && source.getAudioThumbnailUri() != null) {
                    String imageUrl = source.getAudioThumbnailUri().toString();
                    if (currentThumbnailUrl.equals(imageUrl) && currentBitmap != null) {
                        return currentBitmap;
                    } else {
                        currentThumbnailUrl = imageUrl;
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                currentBitmap = bitmap;
                                callback.onBitmap(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                Log.e(TAG, "Thumbnail load failed", e);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };
                        // Replaces the previous target, so only the newest request is kept alive.
                        currentTarget = target;
                        resolveUrlAsBitmap(imageUrl, target);
                    }
                }
                return null;
            }
        };
    }

    private PlayerNotificationManager.NotificationListener createNotificationListener() {
        return new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                // An ongoing notification promotes the service to the foreground; otherwise the
                // service leaves the foreground but keeps the notification on screen.
                if (ongoing) {
                    AudioService.this.startForeground(notificationId, notification);
                } else {
                    AudioService.this.stopForeground(false);
                }
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                // Cancelling the notification removes it and ends the service.
                AudioService.this.stopForeground(true);
                AudioService.this.stopSelf();
            }
        };
    }

    private void resolveUrlAsBitmap(String url, Target target) {
        Picasso.get().load(url).into(target);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    private void releaseMediaSessionConnector() {
        if (mediaSessionConnector != null) {
            mediaSessionConnector.setPlayer(null);
            mediaSessionConnector = null;
        }
    }

    private void releaseNotificationManager() {
        if (notificationManager != null) {
            notificationManager.setPlayer(null);
            notificationManager = null;
        }
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks for a running service whose class name matches this class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AudioService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands bound clients this service instance directly, so they call its methods in the same
     * process.
     */
    public class AudioServiceBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

}
