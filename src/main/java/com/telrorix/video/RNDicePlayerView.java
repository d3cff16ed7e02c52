/*
 * Embeds the video player as a native view inside the host app's React context. It builds a
 * DicePlayerView, creates or borrows an ExoDoris player, loads the source passed to setSrc, and
 * reports playback, ad, track and error events through RNDiceVideoEventEmitter. A new source goes
 * from setSrc to initializePlayer, either directly or after the AudioService binds, and then to
 * player.load. After that, the Player and ad listeners drive retries, resume seeks, up-next
 * playlist advance, beacon polling and the two progress loops. Mutable fields such as src, player,
 * type, resumePosition and playlistPosition tie these paths together. Host lifecycle,
 * picture-in-picture and window-detach callbacks pause, resume or tear the whole setup down.
 */
package com.telrorix.video;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;

import com.telrorix.player.DicePlayerView;
import com.telrorix.player.PreviewLoader;
import com.alletec.doris.internal.preview.BIFReader;
import com.telrorix.player.entity.Annotation;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.player.entity.PlayerError;
import com.telrorix.player.entity.SubtitleTrack;
import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.entity.VideoType;
import com.telrorix.player.entity.Watermark;
import com.telrorix.player.statistics.DicePlayerAnalytics;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.widget.DcePlayListWidget;
import com.telrorix.player.widget.DceResumeOverlay;
import com.telrorix.player.widget.DceUpNextOverlay;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.tvxray.DiceTvxManager;
import com.telrorix.tvxray.common.IDiceTvxPlayerView;
import com.telrorix.util.LanguageUtils;
import com.telrorix.video.beacon.BeaconRequester;
import com.telrorix.video.beacon.entity.BeaconConfig;
import com.telrorix.video.beacon.entity.BeaconError;
import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.ImaDaiProperties;
import com.alletec.doris.entity.ImaDaiPropertiesBuilder;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.ext.audioonly.AudioService;
import com.alletec.doris.util.DorisExceptionUtil;
import com.facebook.react.bridge.LifecycleEventListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Implements LifecycleEventListener so host pause and resume can stop and restart playback.
 * Implements IDiceTvxPlayerView so DiceTvxManager can drive the overlay, full-screen, back and
 * next-source calls declared further down.
 */
public class RNDicePlayerView extends FrameLayout implements LifecycleEventListener, IDiceTvxPlayerView {

    private static final String TAG = RNDicePlayerView.class.getSimpleName();

    /**
     * Message codes for the two progress Handlers. Each handler acts only on its own code, and
     * releaseBeacon removes both kinds of message.
     */
    private static final int SHOW_JS_PROGRESS = 1;
    private static final int SHOW_NATIVE_PROGRESS = 2;

    /**
     * Tick of the native progress loop in milliseconds, rounded with Math.round when posted. On
     * live IMA DAI streams each tick checks whether the ad parameters still cover the playhead.
     */
    private static final float NATIVE_PROGRESS_UPDATE_INTERVAL = 250;
    /**
     * Keys read from the map given to replaceAdTagParameters.
     */
    private static final String KEY_AD_TAG_PARAMETERS = "adTagParameters";
    private static final String KEY_START_DATE = "startDate";
    private static final String KEY_END_DATE = "endDate";

    /**
     * Kept apart from -1, which getSeekPosition returns when a live position cannot be checked
     * yet. trySeekToResumePosition drops a pending resume on -2 but keeps it on -1, so the next
     * buffering or ready state tries again.
     */
    private static final long SEEK_POSITION_INVALID = -2L;

    private RNDiceVideoEventEmitter eventEmitter;
    private RNExoDorisFactory exoDorisFactory;
    private ExoDoris player;
    private DicePlayerView playerView;
    private DicePlayerAnalytics analytics;
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private Choreographer.FrameCallback frameCallback;
    private BeaconRequester beacon;
    private BIFReader previewLoader;

    private RNDiceAppContext themedReactContext;

    /**
     * Allows a single automatic reload after a source-type playback error. It is cleared when
     * playback reaches STATE_READY.
     */
    private boolean didRetryOnce = false;
    /**
     * True while the player belongs to the bound AudioService. In that case initializePlayer
     * adopts the service's player, and releasePlayer unbinds the service instead of releasing the
     * player.
     */
    private boolean isAudioServiceBound = false;
    /**
     * Makes sure src.selectedAudioTrack is applied only on the first ready state per player.
     * releasePlayer resets it.
     */
    private boolean hasInitialAudioTrackBeenSelected = false;
    /**
     * Set by onHostPause and cleared by onHostResume. While it is true, the frame callback still
     * lays out children but skips the global-layout dispatch.
     */
    private boolean isInBackground = false;
    /**
     * Milliseconds to wait for setSrc after a next-source request before the timeout handler shows
     * an error. A value of zero or less disables the timeout.
     */
    private long loadingTimeout = 30000L;
    /**
     * Pending position to seek to once the player can accept it. It is in milliseconds for VOD and
     * is an epoch timestamp for live; -1 means none is pending.
     */
    private long resumePosition = -1L;

    /**
     * Decides playWhenReady when a source loads: DEFAULT starts playing, while UP_NEXT and RESUME
     * load paused.
     */
    private StartType type;
    private PlayListData playListData;
    // position of a playlist card that is currently played
    private int playlistPosition = -1;

    /**
     * Playlist item last requested. handleSourceError falls back on it while src is null between a
     * playlist request and the matching setSrc.
     */
    private PlayListItem playNextItem;
    private boolean isLoadingNext;
    private AudioService audioService;
    /**
     * Size from the last onSizeChanged. An IMA DAI stream is not loaded while either dimension is
     * still zero.
     */
    private int playerViewWidth = 0;
    private int playerViewHeight = 0;

    private RNSource src;
    /**
     * Allows one re-request of the current source after an unauthorized error, from either
     * playback or IMA DAI. It is cleared on STATE_READY.
     */
    private boolean hasReloadedCurrentSource = false;

    /**
     * Regenerated on every setSrc and handed to the mux properties and the beacon, so both carry
     * the same session id.
     */
    private UUID uuid;
    private Boolean isAnnotationsOn;
    private Boolean isStatsOpen;

    /**
     * Makes sure videoStart is emitted once per setSrc.
     */
    private boolean videoStartEmitted = false;

    /**
     * Records in onHostPause whether playback was running, so onHostResume restarts only what the
     * pause stopped.
     */
    private boolean needResume = false;

    /**
     * JS progress interval in milliseconds. setSrc sets it from seconds, while
     * setProgressUpdateInterval takes milliseconds as given.
     */
    private float jsProgressUpdateInterval = 6000;

    private RNImaDaiSource imaDaiSrc;
    private boolean isImaDaiStream;
    /**
     * True once the DAI stream has been handed to the player. It stops onSizeChanged and
     * initializePlayer from loading the same stream twice.
     */
    private boolean isImaDaiStreamLoaded;
    private boolean isImaCsaiStream;
    private AdTagParameters adTagParameters;
    /**
     * Last Source built by initializePlayer. loadImaDaiStream edits its ImaDaiProperties in place
     * before loading it.
     */
    private Source source;
    private PictureInPictureController pictureInPictureController;

    /**
     * Only calls super. The player view, emitter and PiP controller are set up by the
     * RNDiceAppContext constructor alone.
     */
    public RNDicePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RNDicePlayerView(final RNDiceAppContext context) {
        super(context);
        this.themedReactContext = context;
        // Registers this view for onHostResume, onHostPause and onHostDestroy. The teardown branch
        // of onDetachedFromWindow unregisters it.
        themedReactContext.addLifecycleEventListener(this);

        eventEmitter = new RNDiceVideoEventEmitter(context);
        exoDorisFactory = new RNExoDorisFactory();

        // The controller is a shared instance, so setting the listener replaces the listener of
        // any earlier view. onHostDestroy clears it.
        pictureInPictureController = PictureInPictureController.getInstance();
        pictureInPictureController.setEventListener(new PictureInPictureController.EventListener() {

            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
                // Entering PiP hides the controls, dialogs, watermark and watch-from widget.
                // Leaving PiP only shows the watermark again.
                if (isInPictureInPictureMode) {
                    playerView.hideController();
                    playerView.hideDialogs();
                    playerView.hideWatermark();
                    playerView.hideWatchFromWidget();
                } else {
                    playerView.showWatermark();
                }

                DiceTvxManager.getInstance().setIsInPipMode(isInPictureInPictureMode);
            }

            @Override
            public boolean isPlaying() {
                // PiP can query the state before a player exists or after releasePlayer has nulled
                // it, so both cases report not playing.
                if (player == null || player.getExoPlayer() == null) {
                    return false;
                }
                return player.getExoPlayer().isPlaying();
            }

        });

        // One media session exists per view. activateMediaSession and deactivateMediaSession
        // attach and detach the player, and releaseMediaSession is called only in the detach
        // teardown.
        mediaSession = new MediaSessionCompat(context.getApplicationContext(), context.getPackageName());
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        playerView = new DicePlayerView(getContext());
        playerView.setControlsListener(new DicePlayerView.ControlsListener() {
            @Override
            public void onBackClicked() {
                // A minimisable player also hides its controls on back. The emitter is notified
                // either way.
                if (canMinimise) {
                    playerView.hideController();
                }

                eventEmitter.backPressed();
            }

            @Override
            public void onRetryClicked(long position) {
                // Retry clears the error and forces DEFAULT so the reloaded source starts playing.
                // It then re-requests the current source, or the pending playlist item if there is
                // no current source.
                playerView.setCustomErrorMessage(null);
                type = StartType.DEFAULT;
                handleSourceError();
            }

            @Override
            public void onFullScreenClicked(final boolean currentValue) {
                eventEmitter.fullScreenPressed(currentValue);
            }

            @Override
            public void onAnnotationsSwitchClicked(boolean currentValue) {
                eventEmitter.annotationsSwitchToggled(currentValue);
            }

            @Override
            public void onInfoButtonClicked() {
                eventEmitter.infoPressed();
            }

            @Override
            public void onFavButtonClicked() {
                eventEmitter.favouritePressed();
            }

            @Override
            public void onStatsButtonClicked() {
                eventEmitter.statsPressed();
            }

            @Override
            public void onZoomClicked() {
                // Toggles between ZOOM and FIT. Any mode other than ZOOM, for example FILL,
                // switches to ZOOM.
                int resizeMode = playerView.getResizeMode();
                boolean isFill = resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                playerView.setResizeMode(isFill ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            }

            @Override
            public void onTvxButtonClicked() {
                eventEmitter.tvxPressed();
            }
        });
        // playerView is the only child added here. manuallyLayoutChildren sizes it to this view on
        // every frame.
        addView(playerView);

        // The view re-measures and lays out its children every frame, because layout requests from
        // the embedding host do not reach them. The callback reposts itself until the view is
        // released.
        frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                manuallyLayoutChildren();
                // The global-layout dispatch is skipped while the host is in the background.
                // Children are still measured and laid out.
                if(!isInBackground)
                    getViewTreeObserver().dispatchOnGlobalLayout();
                // The callback re-arms itself on every frame. It stops only when
                // onDetachedFromWindow removes it during teardown.
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /**
     * Bound when setSrc plays audio-only content. On connect it stores the service and calls
     * initializePlayer, which sees isAudioServiceBound and adopts the service's player instead of
     * creating one.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioService.AudioServiceBinder binder = (AudioService.AudioServiceBinder) service;
            audioService = binder.getService();
            isAudioServiceBound = true;
            initializePlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag. The player field keeps pointing at the service's instance.
            isAudioServiceBound = false;
        }
    };

    /**
     * Matches the class name of each running service against AudioService. getRunningServices
     * still reports the calling app's own services, which is all this check needs.
     */
    public static boolean isAudioServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AudioService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * setSrc resets the flag, so videoStart fires once for each new source even if the player
     * passes through ready several times.
     */
    private void emitVideoStartEvent() {
        if (videoStartEmitted) {
            return;
        }

        videoStartEmitted = true;
        eventEmitter.videoStart();
    }

    /**
     * Chosen by setSrc (DEFAULT or RESUME), by the auto-advance path (UP_NEXT) and by retries
     * (DEFAULT).
     */
    enum StartType {
        DEFAULT, // normal mode
        UP_NEXT, // play end card
        RESUME // play resume overlay
    }

    /**
     * Turns ad events from the player into controller changes and emitter calls. Only IMA_DAI
     * events feed the stream id, the parameter requests and the unauthorized-reload path.
     */
    private final DorisPlayerOutput dorisListener = new DorisPlayerOutput() {
        @Override
        public void onAdEvent(DorisAdEvent event) {
            Log.d(TAG, "onAdEvent: " + event);

            switch (event.event) {
                case AD_BREAK_STARTED:
                    // Controls are hidden for the whole ad break and shown again when
                    // AD_BREAK_ENDED arrives.
                    playerView.hideController();
                    eventEmitter.adBreakStarted();
                    break;
                case AD_BREAK_ENDED:
                    playerView.showController();
                    eventEmitter.adBreakEnded();
                    break;
                case AD_PAUSED:
                    eventEmitter.adPaused();
                    break;
                case AD_RESUMED:
                    eventEmitter.adResumed();
                    break;
                case AD_MARKERS_CHANGED:
                    final DorisAdEvent.AdMarkers adMarkers = event.details.adMarkers;
                    playerView.setExtraAdGroupMarkers(adMarkers.adGroupTimesMs, adMarkers.playedAdGroups);

                    // Only IMA_DAI marker events carry a stream id, which is handed to analytics
                    // for this player.
                    if (event.details.adType.equals(DorisAdEvent.AdType.IMA_DAI.name())) {
                        String streamId = event.details.streamId;
                        analytics.onStreamSessionId(streamId);
                        Log.d(TAG, "IMA Stream ID = " + streamId);
                    }
                    break;
                case REQUIRE_AD_TAG_PARAMETERS: {
                    if (event.details.adType.equals(DorisAdEvent.AdType.IMA_DAI.name())) {
                        // The true flag marks a request raised by the ad layer. The native
                        // progress loop sends the same request with false when the playhead leaves
                        // the valid window.
                        eventEmitter.requireAdParameters(event.details.positionMs, true);
                    }
                    break;
                }
                case ERROR: {
                    boolean handled = false;

                    if (event.details.adType.equals(DorisAdEvent.AdType.IMA_DAI.name())) {
                        Exception e = event.details.error;

                        playerView.showRequestLoading(false);
                        // The first 403 from the DAI stream re-requests the same source instead of
                        // reporting an error. A second 403 before the next ready state is
                        // reported.
                        if (!hasReloadedCurrentSource && isUnauthorizedAdError(e)) {
                            hasReloadedCurrentSource = true;
                            eventEmitter.requestPlayNextSource(src.id, src.type);
                            handled = true;
                        }

                        // Any DAI error clears the DAI state. A player initialised before the next
                        // setSrc is then created without the IMA_DAI ad type.
                        imaDaiSrc = null;
                        isImaDaiStream = false;
                    }

                    if (!handled) {
                        eventEmitter.error("Ad exception", event.details.error);
                    }
                    break;
                }
            }
        }

        // Recognises the unauthorized case only by finding this text in the exception message.
        private boolean isUnauthorizedAdError(Exception error) {
            return error != null && error.getMessage() != null && error.getMessage().contains("HTTP status code: 403");
        }
    };

    /**
     * Reacts to ExoPlayer state changes. It emits paused, ended and track events, retries or
     * reloads failed sources, applies pending resume seeks and advances the playlist when an item
     * ends.
     */
    private Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {

            // Reaching ready clears both one-shot flags, so a later failure gets a fresh retry and
            // a fresh reload.
            if (playbackState == Player.STATE_READY) {
                didRetryOnce = false;
                hasReloadedCurrentSource = false;

                playerView.showRequestLoading(false);
                playerView.setImage(null);
                startProgressHandler();
                emitVideoStartEvent();

                // if source has audio track specified, set it to player view
                if(src.selectedAudioTrack != null && !hasInitialAudioTrackBeenSelected) {
                    hasInitialAudioTrackBeenSelected = true;
                    playerView.setAudioTrack(src.selectedAudioTrack);
                }
            }


            // Reported as paused when idle, ended or not set to play. For example, READY with
            // playWhenReady false emits paused true and lets the screen turn off.
            if (playbackState == Player.STATE_IDLE
                    || playbackState == Player.STATE_ENDED
                    || !player.getExoPlayer().getPlayWhenReady()) {
                playerView.setKeepScreenOn(false);
                eventEmitter.videoPaused(true);
            } else {
                playerView.setKeepScreenOn(true);
                eventEmitter.videoPaused(false);
            }

            // Resume seeks are attempted here because, for live sources, getSeekPosition returns
            // -1 until the timeline and window start are known.
            if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
                trySeekToResumePosition();
            }

            if (playbackState == Player.STATE_ENDED) {
                eventEmitter.videoEnded();
            }

            // automatically play the next item, happens only if the playlist is provided
            if (playbackState == Player.STATE_ENDED && playListData != null
                    && playListData.getSize() > 0 && playlistPosition + 1 < playListData.getSize()) {
                // Advances the index before the overlay opens. For example, if index 2 of a
                // six-item list ends, index 3 is offered and indexes 4 and 5 become the two cards.
                // Starting or choosing a card plays from there, and cancelling steps back to 2.
                playlistPosition++;
                type = StartType.UP_NEXT;
                final PlayListItem current = playListData.getElement(playlistPosition);
                final PlayListItem next = playListData.getElement(playlistPosition + 1);
                final PlayListItem afterNext = playListData.getElement(playlistPosition + 2);
                List<PlayListItem> upNextItems = new ArrayList<>();
                upNextItems.add(next);
                upNextItems.add(afterNext);
                playerView.setImage(current.getImageUri());
                playerView.showUpNext(current.getTitle(), 5000, new DceUpNextOverlay.UpNextListener() {
                    @Override
                    public void onStartPlayback() {
                        // playlistPosition was already incremented above, so this plays the
                        // offered item and scrolls the list to it.
                        requestPlayNextSource(playlistPosition);
                        playListData.scrollListToPosition(playlistPosition);
                    }

                    @Override
                    public void onCancel() {
                        type = StartType.DEFAULT;
                        // Undoes the increment so the item that just ended stays current.
                        playlistPosition--;
                        playerView.setImage(null);
                        playerView.showDefault();

                    }

                    @Override
                    public void onCardPlayback(int position) {
                        // The cards are the two items after the offered one. From index 3, card 0
                        // plays index 4 and card 1 plays index 5.
                        if (position == 0) {
                            playlistPosition++;
                            requestPlayNextSource(playlistPosition);
                            playListData.scrollListToPosition(playlistPosition);
                        } else if (position == 1) {
                            playlistPosition += 2;
                            requestPlayNextSource(playlistPosition);
                            playListData.scrollListToPosition(playlistPosition);
                        }
                    }
                }, upNextItems);

            }

            // On each callback in which the player is ready and set to play, the TVX manager is
            // set up and the beacon started. Any other state stops the beacon.
            if (playbackState == Player.STATE_READY && player.getExoPlayer().getPlayWhenReady()) {
                DiceTvxManager.getInstance().setup(playerView, playerView.getLifecycle(), themedReactContext);

                if (beacon != null) {
                    beacon.start(new BeaconRequester.BeaconListener() {
                        @Override
                        public void onBeaconOk() {
                        }

                        @Override
                        public void onBeaconError(BeaconError error) {
                            RNDicePlayerView.this.onBeaconError(error);
                        }
                    });
                }
            } else {
                if (beacon != null) {
                    beacon.stop();
                }
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // The paused state follows playWhenReady as well as the playback state.
            onPlaybackStateChanged(player.getExoPlayer().getPlaybackState());
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // The PiP controller is told about every playing change, together with the current
            // activity.
            pictureInPictureController.onIsPlayingChanged(themedReactContext.getCurrentActivity(), isPlaying);

            // Active playback.
            if (isPlaying) {
                // Restarts both progress loops. Each loop stops re-posting itself once the player
                // is no longer ready and set to play.
                startProgressHandler();
            }
        }

        @Override
        public void onPlayerError(final PlaybackException error) {
            // Read before the branches run, so a retry granted in this callback sets didRetryOnce
            // only after the reload request.
            boolean shouldRetry = !didRetryOnce;
            // Falling behind the live window jumps to the live edge and prepares again. It drops
            // any pending resume and uses up neither the retry nor the reload.
            if (DorisExceptionUtil.isBehindLiveWindow(error)) {
                ExoPlayer exoPlayer = player == null ? null : player.getExoPlayer();
                if (exoPlayer != null) {
                    resumePosition = -1L;
                    exoPlayer.seekToDefaultPosition();
                    exoPlayer.prepare();
                }
            } else if (!hasReloadedCurrentSource && DorisExceptionUtil.isUnauthorizedException(error)) {
                hasReloadedCurrentSource = true;
                eventEmitter.requestPlayNextSource(src.id, src.type);
            } else if (shouldRetry && DorisExceptionUtil.getErrorType(error) == DorisExceptionUtil.ERROR_TYPE_SOURCE) {
                // Only source errors are retried; a failure of any other type reaches the error
                // branch.
                playerView.setCustomErrorMessage(null);
                type = StartType.DEFAULT;
                handleSourceError();
                // Set after the request, so a second source error before STATE_READY falls through
                // to the error branch.
                didRetryOnce = true;
            } else {
                // All remaining failures stop the loading spinner, show the localized generic
                // error and report it.
                playerView.showRequestLoading(false);
                playerView.setCustomErrorMessage(new PlayerError(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_error_message), null));
                eventEmitter.error("Playback exception", error);
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, @Player.DiscontinuityReason int reason) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                // Reset the resume position after any seek.
                resumePosition = -1L;
            }
            // After an automatic transition, such as an ad ending, the pending resume is tried
            // again, because trySeekToResumePosition does nothing while an ad plays.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                trySeekToResumePosition();
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // For each selected group, the language of its first format is converted with
            // LanguageUtils.toISO3Language and reported. Audio and text groups each emit their own
            // event.
            for (Tracks.Group trackGroupInfo : tracks.getGroups()) {
                if (!trackGroupInfo.isSelected()) {
                    continue;
                }
                int trackType = trackGroupInfo.getType();
                Format format = trackGroupInfo.getMediaTrackGroup().getFormat(0);

                if (trackType == C.TRACK_TYPE_AUDIO) {
                    eventEmitter.audioTrackChanged(LanguageUtils.toISO3Language(format.language));

                } else if (trackType == C.TRACK_TYPE_TEXT) {
                    eventEmitter.subtitleTrackChanged(LanguageUtils.toISO3Language(format.language));
                }
            }
        }
    };

    /**
     * Does nothing if no resume is pending or an ad is playing. A result of -2 discards the
     * resume, -1 keeps it for the next buffering, ready or transition callback, and any other
     * value is seeked to and then cleared.
     */
    private void trySeekToResumePosition() {
        if (resumePosition == -1L || player == null || player.getExoPlayer().isPlayingAd()) {
            return;
        }

        long position = getSeekPosition(resumePosition);

        if (position == SEEK_POSITION_INVALID) {
            resumePosition = -1L;
        } else if (position != -1L) {
            playerSeekTo(position);
            resumePosition = -1L;
        }
    }

    /**
     * Seeks within media item 0, since a single source is loaded per player.
     */
    public void playerSeekTo(long position) {
        if (player != null) {
            player.getExoPlayer().seekTo(0, position);
        }
    }

    /**
     * A timestamp that cannot be parsed yields -1 and causes no seek. Live positions outside the
     * window yield -2 and are ignored as well.
     */
    public void playerSeekTo(String timestamp) {
        // Parse and convert the provided timestamp into a unix timestamp.
        long unixTimestamp = parseTimestamp(timestamp);

        // If the provided timestamp was able to be parsed, convert whatever the timestamp is.
        long seekPosition = unixTimestamp == -1L ? -1L : getSeekPosition(unixTimestamp);

        // Don't seek to the position if the provided timestamp isn't valid
        // or the difference between the timestamp is too great.
        if (seekPosition != -1L && seekPosition != SEEK_POSITION_INVALID) {
            playerSeekTo(seekPosition);
        }
    }

    /**
     * Returns epoch milliseconds, or -1 when the string does not match the pattern.
     */
    public long parseTimestamp(String timestamp) {
        Locale currentLocale = getCurrentLocale();
        // The trailing Z is a quoted literal, so the zone is not read from the text. Setting UTC
        // on the formatter makes the parsed time UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", currentLocale);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = dateFormat.parse(timestamp);
            return date.getTime();
        } catch (ParseException e) {
            Log.e(TAG, "Unable to parse provided timestamp, " + timestamp + ". Timestamp should be of the format \"2020-01-01T00:00:00.000Z\".");
            return -1L;
        }
    }

    /**
     * Uses the first locale of the configuration on API 24 and above. Older versions read the
     * single deprecated locale field.
     */
    @SuppressWarnings("deprecation")
    private Locale getCurrentLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0);
        } else {
            // noinspection deprecation
            return getResources().getConfiguration().locale;
        }
    }

    /**
     * Converts the given position into a position to seek to. For live content the position is an epoch
     * timestamp in milliseconds; it must not be before the window start time and its offset from the
     * window start must not be greater than the duration of the content.
     *
     * @return the position to seek to, -1 if it can't be validated yet, or -2 if it can't be seeked to.
     */
    private long getSeekPosition(long desiredStartPosition) {
        // Without a source or a player the position can never be used, so -2 makes callers drop
        // it.
        if (src == null || player == null) {
            return SEEK_POSITION_INVALID;
        }

        // If the provided content isn't live, there's no need to do this validation
        // so return the provided startPosition back to the caller.
        if (!src.isLive || desiredStartPosition == C.TIME_UNSET) {
            // VOD positions and C.TIME_UNSET pass through unchanged. TIME_UNSET reaches seekTo,
            // which ExoPlayer treats as the default position.
            return desiredStartPosition;
        }

        ExoPlayer exoPlayer = player.getExoPlayer();
        Timeline timeline = exoPlayer.getCurrentTimeline();

        // If the timeline is empty, don't seek to the position since the player isn't ready.
        if (timeline.isEmpty()) {
            return -1L;
        }

        // If we can't get the window start time, we can't seek to the position because we don't know if the position is valid.
        long windowStartTimeMs = timeline.getWindow(exoPlayer.getCurrentMediaItemIndex(), new Timeline.Window()).windowStartTimeMs;
        // A live window without a start time cannot anchor an epoch timestamp, so -1 keeps the
        // resume pending.
        if (windowStartTimeMs == C.TIME_UNSET) {
            Log.e(TAG, "HLS playlist doesn't have an EXT-X-PROGRAM-DATE-TIME tag.");
            return -1L;
        }

        // Subtract the windowStartTimeMs from the desiredStartPosition to get the position within the window.
        long seekPosition = desiredStartPosition - windowStartTimeMs;

        // Validate the desiredPosition against the position range of the stream.
        long duration = exoPlayer.getDuration();

        // The epoch value becomes an offset into the window. With a window start of 1,000,000, a
        // desired value of 1,060,000 gives 60,000, which is valid if the duration is 3,600,000. A
        // desired value of 999,000 gives -1,000, and so does an offset of exactly 0; both return
        // -2.
        if (seekPosition <= 0 || seekPosition > duration) {
            String message = "The provided timestamp, " + desiredStartPosition + ", is either before the start of the stream or the difference between the current time and the provided timestamp is greater than the duration of the content.";
            Log.e(TAG, message);
            return SEEK_POSITION_INVALID;
        }

        return seekPosition;
    }

    /**
     * Stops the player without releasing it, so a later source or retry can still use it.
     */
    private void playerStop() {
        if (player != null) {
            player.stop();
        }
    }

    public boolean isLoadingNext() {
        return isLoadingNext;
    }

    /**
     * Plays a playlist index. An index with no element is ignored. Clearing src makes
     * handleSourceError and timeouts fall back on playNextItem until setSrc supplies the new
     * source.
     */
    private void requestPlayNextSource(int newPlaylistPosition) {
        PlayListItem next = playListData.getElement(newPlaylistPosition);
        if (next == null) {
            return;
        }
        playlistPosition = newPlaylistPosition;
        playListData.setCurrent(newPlaylistPosition);
        src = null;
        playNextItem = next;
        playerView.setImage(next.getImageUri());
        requestPlayNextSource(next.getId(), next.getType(), next.getTitle());
    }

    private void requestNextPlaylistPage() {
        eventEmitter.requestPlayListNextPage();
    }

    /**
     * Passes the request straight to the emitter. Unlike the private overloads, it does not
     * release the player or start the timeout.
     */
    public void requestNextPlaylistSource(String id, VideoType type) {
        eventEmitter.requestPlayNextSource(id, type);
    }

    /**
     * Fires once loadingTimeout has passed after a next-source request. setSrc, setSrcError and
     * requestPlayNextSource clear it, and teardown clears it too.
     */
    private Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.e(TAG, "play next request timeout");
            setSrcError(-1, DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_error_message));
            return true;
        }
    });

    /**
     * Re-requests the current source, or the pending playlist item when src is null. With neither
     * present it does nothing.
     */
    private void handleSourceError() {
        if (src != null || playNextItem != null) {
            String title = src != null ? src.title : playNextItem.getTitle();
            String id = src != null ? src.id : playNextItem.getId();
            VideoType type = src != null ? src.type : playNextItem.getType();
            requestPlayNextSource(id, type, title);
        }
    }

    /**
     * Releases the current player and shows the loading state with no error. It then asks the
     * emitter for the source and restarts the timeout; removing old messages first leaves at most
     * one pending timeout.
     */
    private void requestPlayNextSource(String sourceId, VideoType videoType, String title) {
        releasePlayer();
        playerView.setTitle(title);
        playerView.showDefault();
        isLoadingNext = true;
        playerView.showRequestLoading(true);
        playerView.setCustomErrorMessage(null);

        eventEmitter.requestPlayNextSource(sourceId, videoType);
        timeoutHandler.removeCallbacksAndMessages(null);
        if (loadingTimeout > 0) {
            timeoutHandler.sendEmptyMessageDelayed(0, loadingTimeout);
        }
    }

    public void setIsFavourite(boolean isFavourite) {
        playerView.setIsFavourite(isFavourite);
    }

    /**
     * Also gives the emitter the view id, so the events it sends name this view.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        this.eventEmitter.setViewId(id);
    }

    /**
     * Layout all children properly
     */
    private void manuallyLayoutChildren() {
        // Forces each child to exactly this view's measured size at the origin. The frame callback
        // runs this every frame.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // retrieve Child width and height
            view.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    /**
     * Used by the service connection. It reuses the stored resumePosition and never forces a new
     * player.
     */
    private void initializePlayer() {
        initializePlayer(false, resumePosition);
    }

    /**
     * Sets up a player when needed and then builds and loads a Source from src. If no URL is
     * present, or the bound service already holds the same id, it only clears the loading state.
     */
    private void initializePlayer(boolean forceReinitialise, long resumePosition) {
        Log.d(TAG, "initializePlayer()");

        Map<String, Object> muxData = null;
        if (src != null) {
            muxData = src.muxData;
        }

        Context context = getContext();
        ExoPlayer exoPlayer = player == null ? null : player.getExoPlayer();

        // A player is set up when none exists, when forced because the URL changed, or whenever
        // the audio service is bound, in which case the service's instance is adopted.
        if (player == null || forceReinitialise || isAudioServiceBound) {
            if (isAudioServiceBound) {
                player = audioService.getPlayerInstance();
            } else {
                // The old player is released before a new one is created, which also resets the
                // DAI loaded flag and the audio-track flag.
                releasePlayer();

                DorisAdEvent.AdType adType = isImaDaiStream ? DorisAdEvent.AdType.IMA_DAI :
                        (isImaCsaiStream ? DorisAdEvent.AdType.IMA_CSAI : null);
                player = exoDorisFactory.createPlayer(context, adType, playerView.getFastForwardIncrementMs(),
                        playerView.getRewindIncrementMs(), playerView);
                player.setDorisListener(dorisListener);

                if (isImaDaiStream) {
                    playerView.hideController();
                }
                DiceTvxManager.getInstance().init(player.getExoPlayer(), getContext());
            }

            // A fresh listener and analytics object are attached on each setup. releasePlayer
            // detaches both before the player goes away.
            exoPlayer = player.getExoPlayer();
            exoPlayer.addListener(listener);
            analytics = new DicePlayerAnalytics() {
                @Override
                public void onDrmSessionManagerError(AnalyticsListener.EventTime eventTime, Exception e) {
                    handleDrmSessionManagerError(e);
                }
            };
            exoPlayer.addAnalyticsListener(analytics);
            playerView.setPlayer(exoPlayer, player.getTrackSelector());
            playerView.setStatsProvider(analytics);
            activateMediaSession();
            Log.d(TAG, "initializePlayer() new instance");
        }

        // When the service is bound and already has a source with this id, nothing is reloaded, so
        // playback started earlier carries on.
        if (src != null && src.url != null && (!isAudioServiceBound || audioService.getSource() == null || !audioService.getSource().getId().equals(src.id))) {
            boolean haveResumePosition = resumePosition != -1L;
            // Stores the pending resume so the listener can apply it once the player reaches
            // buffering or ready.
            this.resumePosition = resumePosition;
            switch (type) {
                case DEFAULT:
                    exoPlayer.setPlayWhenReady(true);
                    break;
                case UP_NEXT:
                case RESUME:
                    exoPlayer.setPlayWhenReady(false);
                    break;
            }

            // VOD resumes are requested at once. Live resumes wait, because getSeekPosition needs
            // a timeline.
            if (haveResumePosition && !src.isLive) {
                trySeekToResumePosition();
            }

            // An ad tag URL becomes the media item's ads configuration, which is the client-side
            // ad path set by setSrc.
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(src.url);
            if (src.adTagUrl != null) {
                mediaItemBuilder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse(src.adTagUrl)).build());
            }

            SourceBuilder sourceBuilder = new SourceBuilder()
                    .setMediaItemBuilder(mediaItemBuilder)
                    .setId(src.id)
                    .setExtension(src.extension)
                    .setMuxProperties(muxData, String.valueOf(uuid), playerView.getVideoSurfaceView())
                    .setAudioTitle(src.title)
                    .setAudioThumbnailUrl(src.thumbnailUrl)
                    .setShouldPlayOffline(src.shouldPlayOffline)
                    .setDrmParams(actionToken);

            // The DAI validity window is stored as doubles in imaDaiSrc and cast to long here.
            if (isImaDaiStream) {
                sourceBuilder.setImaDaiProperties(new ImaDaiPropertiesBuilder()
                        .setAssetKey(imaDaiSrc.getAssetKey())
                        .setContentSourceId(imaDaiSrc.getContentSourceId())
                        .setVideoId(imaDaiSrc.getVideoId())
                        .setAuthToken(imaDaiSrc.getAuthToken())
                        .setLanguage(imaDaiSrc.getLanguage())
                        .setAdTagParameters(adTagParameters)
                        .setAdTagParametersValidFrom((long) imaDaiSrc.getStartDate())
                        .setAdTagParametersValidUntil((long) imaDaiSrc.getEndDate())
                        .build());
            }

            // Converts each SubtitleTrack to a player TextTrack while keeping their order.
            if (src.textTracks != null && !src.textTracks.isEmpty()) {
                TextTrack[] textTracks = new TextTrack[src.textTracks.size()];
                for (int idx = 0; idx < src.textTracks.size(); idx++) {
                    textTracks[idx] = src.textTracks.get(idx).toTextTrack();
                }
                sourceBuilder.setTextTracks(textTracks);
            }

            // Seek limits apply only to live sources.
            if (src.isLive) {
                sourceBuilder.setLimitedSeekRange(src.limitedSeekRange);
            }

            source = sourceBuilder.build();
            // A DAI stream loads only once a non-zero size is known, because loadImaDaiStream adds
            // the size to the ad parameters. Until then, onSizeChanged starts the load.
            if (isImaDaiStream) {
                if (!isImaDaiStreamLoaded && playerViewWidth != 0 && playerViewHeight != 0) {
                    loadImaDaiStream();
                }
            }
            else {
                if (isAudioServiceBound) {
                    // The second argument is true only when no resume position is pending.
                    audioService.load(source, !haveResumePosition);
                } else {
                    player.load(source, !haveResumePosition);
                }
            }
            Log.d(TAG, "initializePlayer() prepared");
            analytics.onPrepareMedia(src.url);

            // Each source closes the previous preview reader and opens a new one only if a preview
            // URL is given.
            if(previewLoader != null) {
                previewLoader.close();
            }
            previewLoader = src.previewUrl != null ? new BIFReader(src.previewUrl) : null;
            playerView.setPreviewLoader(src.previewUrl != null ? new PreviewLoader() {

                @Override
                public Bitmap getPreviewImage(long positionMs) {
                    // Reads the field at call time, so previews return null once releasePlayer has
                    // closed and nulled the reader.
                    return previewLoader != null ? previewLoader.getImage(positionMs) : null;
                }

            } : null);

            // Any earlier beacon is stopped first. An id made only of digits, such as "123",
            // becomes 123, while an empty or non-numeric id becomes 0.
            releaseBeacon();
            if (src.beaconConfig != null) {
                beacon = new BeaconRequester(themedReactContext, exoPlayer,
                        !TextUtils.isEmpty(src.id) && TextUtils.isDigitsOnly(src.id) ? Integer.valueOf(src.id) : 0,
                        src.isLive ? BeaconRequester.PlaybackType.LIVE : BeaconRequester.PlaybackType.VOD,
                        src.beaconConfig.getUrl(), src.beaconConfig.getAuthUrl(), src.beaconConfig.getHeaders(), uuid);
            }
        } else {
            // Reached when there is nothing to load, or when the bound service already plays this
            // source. In both cases the spinner and placeholder image are cleared.
            playerView.showRequestLoading(false);
            playerView.setImage(null);
        }
    }

    /**
     * Marks the stream loaded first, so a later onSizeChanged does not load it again. Parameters
     * are built from the source map, and the current size is appended; a 1920 by 1080 view adds
     * "&pw=1920&ph=1080".
     */
    private void loadImaDaiStream() {
        isImaDaiStreamLoaded = true;
        adTagParameters = AdTagParametersHelper.createAdTagParameters(getContext(), imaDaiSrc.getAdTagParametersMap());
        adTagParameters.setCustParams(adTagParameters.getCustParams() + "&pw=" + getWidth() +  "&ph=" + getHeight());
        ImaDaiProperties imaDaiProperties = source.getImaDaiProperties();
        imaDaiProperties.setAdTagParameters(adTagParameters);
        imaDaiProperties.setAdTagParametersValidFrom((long) imaDaiSrc.getStartDate());
        imaDaiProperties.setAdTagParametersValidUntil((long) imaDaiSrc.getEndDate());

        // Show the controller for VOD streams.
        if (source.getImaDaiProperties().isVod()) {
            playerView.showController();
        }

        // Only RESUME loads paused. UP_NEXT, unlike the non-DAI path, starts playing.
        boolean playWhenReady = type != StartType.RESUME;
        player.load(source, playWhenReady);
    }

    /**
     * Shows the localized generic error with the exception message as detail, and reports it as a
     * DRM error.
     */
    private void handleDrmSessionManagerError(Exception e) {
        String message = DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_error_message);
        String errorMessage = e == null ? null : e.getMessage();
        playerView.setCustomErrorMessage(new PlayerError(message, errorMessage));
        eventEmitter.error("DRM exception", e);
    }

    /**
     * Attaches the current player to the media session. The session's play and pause callbacks
     * control the ExoPlayer instance captured here.
     */
    private void activateMediaSession() {
        if (player == null) {
            return;
        }

        Log.d(TAG, "activateMediaSession()");
        ExoPlayer exoPlayer = player.getExoPlayer();

        mediaSessionConnector.setPlayer(exoPlayer);
        mediaSession.setActive(true);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                Log.d(TAG, "MediaSession onPlay()");
                exoPlayer.play();
            }

            @Override
            public void onPause() {
                super.onPause();
                Log.d(TAG, "MediaSession onPause()");
                exoPlayer.pause();
            }
        });
    }

    /**
     * Detaches the player and marks the session inactive. The session object stays usable for the
     * next activation.
     */
    private void deactivateMediaSession() {
        Log.d(TAG, "deactivateMediaSession()");
        mediaSessionConnector.setPlayer(null);
        mediaSession.setActive(false);
    }

    /**
     * Called only during detach teardown, after which the session is not activated again.
     */
    private void releaseMediaSession() {
        Log.d(TAG, "releaseMediaSession()");
        mediaSession.release();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * The first detach while minimisable or in PiP only marks the view minimised and leaves
     * playback running. A later detach, or any detach when neither applies, tears everything down
     * and resets the flag.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        boolean isInPipMode = PictureInPictureController.getInstance().isInPictureInPictureMode();
        if ((canMinimise || isInPipMode) && !isMinimised) {
            isMinimised = true;
        } else {
            releasePlayer();
            releaseMediaSession();
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            DiceTvxManager.getInstance().dispose();
            timeoutHandler.removeCallbacksAndMessages(null);
            themedReactContext.removeLifecycleEventListener(this);
            isMinimised = false;
        }
    }

    /**
     * Stops the beacon and progress loops and detaches the media session. It resets the per-player
     * flags, detaches the listeners and closes the preview reader.
     */
    private void releasePlayer() {
        releaseBeacon();
        deactivateMediaSession();

        adTagParameters = null;
        isImaDaiStreamLoaded = false;
        hasInitialAudioTrackBeenSelected = false;

        if (player != null) {
            player.getExoPlayer().removeListener(listener);
            player.getExoPlayer().removeAnalyticsListener(analytics);
            analytics = null;

            // A service-owned player is not released. Unbinding leaves the player field set, so
            // initializePlayer will not treat it as missing.
            if (isAudioServiceBound) {
                themedReactContext.unbindService(serviceConnection);
                isAudioServiceBound = false;
            } else {
                player.release();
                player = null;
            }
        }

        if(previewLoader != null) {
            previewLoader.close();
            previewLoader = null;
        }
    }

    /**
     * Also cancels both progress loops, so nothing polls a player that is being replaced.
     */
    private void releaseBeacon() {
        if (beacon != null) {
            beacon.stop();
            beacon = null;
        }
        jsProgressHandler.removeMessages(SHOW_JS_PROGRESS);
        nativeProgressHandler.removeMessages(SHOW_NATIVE_PROGRESS);
    }

    /**
     * canMinimise decides whether detaching keeps the player alive. isMinimised records that one
     * such detach has already happened.
     */
    private Boolean canMinimise = false;
    private Boolean isMinimised = false;

    /**
     * Replaces the current source. It resets the per-source state, chooses the start type from
     * resumePosition, and sets up either the audio service or the local player. Finally it
     * configures the view chrome, and the resume overlay when a resume position was given.
     */
    public void setSrc(
            String uri,
            String id,
            String extension,
            String title,
            VideoType type,
            boolean isAudioOnly,
            Map<String, Object> videoInfo,
            long delay,
            long resumePosition,
            boolean shouldPlayOffline,
            ArrayList<SubtitleTrack> textTracks,
            String previewUrl,
            ActionToken actionToken,
            Map<String, String> headers,
            Map<String, Object> muxData,
            BeaconConfig beaconConfig,
            String thumbnailUrl,
            String selectedAudioTrack,
            Map<String, Object> ima,
            String adTagUrl,
            Watermark watermark,
            LimitedSeekRange limitedSeekRange,
            boolean tempShowStatIconInsteadOfCalendar,
            int progressInterval) {
        uuid = UUID.randomUUID();
        boolean isLive = type == VideoType.LIVE;
        // The interval arrives in seconds, so 10 becomes 10000 ms. Zero or a negative value keeps
        // the previous interval.
        if(progressInterval > 0)
            jsProgressUpdateInterval = progressInterval * 1000;

        isLoadingNext = false;
        // A source has arrived, so the pending next-source timeout is cancelled.
        timeoutHandler.removeCallbacksAndMessages(null);

        videoStartEmitted = false;
        // Any resume position other than -1 opens the resume overlay and loads paused.
        this.type = (resumePosition == -1L ? StartType.DEFAULT : StartType.RESUME);

        // With a null URI only the resets above take effect, and the current player keeps running.
        if (uri != null) {
            // A new player is forced only when an earlier source had a URL and this URL differs
            // from it.
            boolean isSourceEqual = uri.equals(src != null ? src.url : null);
            boolean hasPreviousSource = src != null && src.url != null;

            isImaDaiStream = false;
            isImaCsaiStream = false;
            isImaDaiStreamLoaded = false;
            // A non-empty IMA map wins over an ad tag URL. When both are given, only DAI is used.
            if(ima != null && !ima.isEmpty()) {
               isImaDaiStream = true;
               imaDaiSrc = new RNImaDaiSource(ima);
            }
            else if(adTagUrl != null) {
                isImaCsaiStream = true;
            }

            VideoInformation videoInfoObj = null;
            if (videoInfo != null) {
                // Converts the loose map to VideoInformation by writing it to JSON and reading it
                // back.
                String json = new Gson().toJson(videoInfo);
                videoInfoObj = new Gson().fromJson(json, VideoInformation.class);
            }

            src = new RNSource(uri, id, extension, title, type, isLive, isAudioOnly, textTracks, previewUrl, headers, muxData, beaconConfig, videoInfoObj, thumbnailUrl, shouldPlayOffline, selectedAudioTrack, adTagUrl, limitedSeekRange);
            this.actionToken = actionToken;

            // Audio-only sources play through AudioService. The service is started as a foreground
            // service if it is not already running, so it keeps running after unbinding.
            if (isAudioOnly) {
                Intent intent = new Intent(themedReactContext, AudioService.class);
                if (!isAudioServiceRunning(themedReactContext)) {
                    // before binding to the service, we need to start it as foreground service
                    Util.startForegroundService(themedReactContext, intent);
                }
                // bind the audio service; a bound one is not connected again, so it loads the source now
                if (isAudioServiceBound) {
                    initializePlayer();
                } else {
                    themedReactContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            } else {
                // Video sources stop a running AudioService and use a player owned by this view.
                if (isAudioServiceRunning(themedReactContext)) {
                    Intent intent = new Intent(themedReactContext, AudioService.class);
                    themedReactContext.stopService(intent);
                }
                initializePlayer(hasPreviousSource && !isSourceEqual, resumePosition);
            }

            playerView.setStatIconInsteadOfCalendar(tempShowStatIconInsteadOfCalendar);
            playerView.setTitle(this.src.title);
            playerView.setLive(this.src.isLive);
            playerView.setAudioOnly(this.src.isAudioOnly);
            playerView.setCustomErrorMessage(null);
            playerView.setVideoInfo(this.src.videoInfo);
            playerView.setWatermark(watermark);
            playerView.showWatermark();
            // The player may still be null here when the audio service has not connected yet.
            if (player != null) {
                playerView.setLimitedSeekRange(player.getLimitedSeekRange());
            }

            // Here type is only ever DEFAULT or RESUME. UP_NEXT is set elsewhere, by the
            // end-of-item path.
            switch (this.type) {
                case DEFAULT:
                    playerView.showDefault();
                    break;
                case RESUME:
                    playerView.showResume(resumePosition, delay, new DceResumeOverlay.Listener() {
                        @Override
                        public void onResume(long position) {
                            // Resumes only if the pending position has not already been used or
                            // cleared by a seek.
                            if (RNDicePlayerView.this.resumePosition != -1L) {
                                RNDicePlayerView.this.resumePosition = position;
                                trySeekToResumePosition();
                            }
                        }

                        @Override
                        public void onRestart() {
                            // Restart uses TIME_UNSET for live, which reaches seekTo as the
                            // default position, and 0 for VOD.
                            long position = isLive ? C.TIME_UNSET : 0L;
                            RNDicePlayerView.this.resumePosition = position;
                            trySeekToResumePosition();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Stops playback without releasing it, cancels the next-source timeout, and shows the message
     * with the controller visible. The code and message are joined as "code: message" in the
     * reported exception.
     */
    public void setSrcError(int code, String message) {
        playerStop();
        timeoutHandler.removeCallbacksAndMessages(null);
        playerView.showRequestLoading(false);
        playerView.setCustomErrorMessage(new PlayerError(message, null));
        playerView.showController();
        eventEmitter.error("Source exception", new Exception(code + ": " + message));
    }

    /**
     * Takes milliseconds directly, unlike the seconds passed to setSrc.
     */
    public void setProgressUpdateInterval(final float newInterval) {
        jsProgressUpdateInterval = newInterval;
    }

    /**
     * Kicks both loops immediately. Each loop then re-posts itself while playback continues.
     */
    private void startProgressHandler() {
        jsProgressHandler.sendEmptyMessage(SHOW_JS_PROGRESS);
        nativeProgressHandler.sendEmptyMessage(SHOW_NATIVE_PROGRESS);
    }

    /**
     * Sends progress to the emitter every jsProgressUpdateInterval while the player is ready and
     * set to play. Once that stops being true, the loop ends until startProgressHandler runs
     * again.
     */
    private Handler jsProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_JS_PROGRESS) {
                ExoPlayer exoPlayer = player == null ? null : player.getExoPlayer();
                if (exoPlayer != null
                        && exoPlayer.getPlaybackState() == Player.STATE_READY
                        && exoPlayer.getPlayWhenReady()) {
                    long position = player.getCurrentPosition();
                    long windowStart = -1;
                    // For live, windowStart becomes the absolute playhead time; VOD keeps -1.
                    if (src.isLive)
                        windowStart = player.getWindowStartTime() + player.getCurrentPosition();
                    long bufferedDuration = player.getBufferedPosition();
                    long duration = player.getDuration();

                    if (!src.isLive) {
                        // With a duration of 600000 and a position of 592000, 8000 ms remain, so
                        // aboutToEnd is true.
                        boolean aboutToEnd = (duration - position) <= 10000;
                        eventEmitter.videoAboutToEnd(aboutToEnd);
                    }

                    eventEmitter.progressChanged(windowStart, position, bufferedDuration, duration);
                    // Removing queued messages before re-posting stops repeated
                    // startProgressHandler calls from stacking extra loops.
                    jsProgressHandler.removeMessages(SHOW_JS_PROGRESS);
                    sendMessageDelayed(obtainMessage(SHOW_JS_PROGRESS), Math.round(jsProgressUpdateInterval));
                }
            }
        }
    };

    /**
     * Runs every 250 ms while ready and set to play. On live DAI streams it asks for new ad
     * parameters once the playhead leaves the current validity window.
     */
    private Handler nativeProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_NATIVE_PROGRESS) {
                ExoPlayer exoPlayer = player == null ? null : player.getExoPlayer();
                if (exoPlayer != null
                        && exoPlayer.getPlaybackState() == Player.STATE_READY
                        && exoPlayer.getPlayWhenReady()) {

                    if(src.isLive && isImaDaiStream) { // check if stream is Imadai
                        long windowStartTime = player.getWindowStartTime();
                        if (windowStartTime != C.TIME_UNSET) {
                            long position = windowStartTime + player.getCurrentPosition();
                            // Converts the absolute playhead to whole seconds, for example 5500 ms
                            // to 5.0, matching the second-based start and end dates.
                            double positionSeconds = position / 1000;
                            if(positionSeconds < imaDaiSrc.getStartDate() || positionSeconds > imaDaiSrc.getEndDate()) {
                                eventEmitter.requireAdParameters(positionSeconds, false);
                            }
                        }
                    }

                    // Removes queued messages before re-posting, for the same reason as the JS
                    // loop.
                    nativeProgressHandler.removeMessages(SHOW_NATIVE_PROGRESS);
                    sendMessageDelayed(obtainMessage(SHOW_NATIVE_PROGRESS), Math.round(NATIVE_PROGRESS_UPDATE_INTERVAL));
                }
            }
        }
    };

    /**
     * Stops playback and shows a title: the translation for the error when one exists, otherwise
     * the generic message. The code and description are reported through the emitter.
     */
    private void onBeaconError(BeaconError error) {
        playerStop();
        DiceLocalizedStrings localeStrings = DiceLocalizedStrings.getInstance();
        BeaconError.Info information = error.getInfo();
        // 1. Check if we already have translation for error
        String title = localeStrings.string(information.getTranslation());
        // 2. If we don't have translation - use general string.
        if (TextUtils.isEmpty(title)) {
            title = localeStrings.string(DiceLocalizedStrings.StringId.player_error_message);
        }

        String code = Integer.toString(information.getCode());
        eventEmitter.error("Beacon exception", new Exception(code + ": " + information.getDescription()));
        playerView.setCustomErrorMessage(new PlayerError(title, information.getDescription()));
    }

    private ActionToken actionToken;

    /**
     * Applies to the next request. A value of zero or less disables the timeout.
     */
    public void setLoadingNextTimeout(long timeout) {
        this.loadingTimeout = timeout;
    }

    public void setIsAnnotationsOn(boolean isAnnotationsOn) {
        this.isAnnotationsOn = isAnnotationsOn;
        playerView.setAnnotationsEnabled(isAnnotationsOn);
    }

    public void setIsStatsOpen(boolean isStatsOpen) {
        this.isStatsOpen = isStatsOpen;
        playerView.setIsStatsOpen(isStatsOpen);
    }

    @Override
    public void setIsJSOverlayShown(boolean isShown) {
        playerView.setIsOverlayShown(isShown);
    }

    @Override
    public void requestNextPlaylistSource(String id) {
        // Ids requested through this interface are always requested with the LIVE type.
        requestNextPlaylistSource(id, VideoType.LIVE);
    }

    public void setCanMinimise(boolean canMinimise) {
        this.canMinimise = canMinimise;
        playerView.setCanMinimise(canMinimise);
    }

    /**
     * Replaces the playlist and makes headIndex current. Tapping an item plays that index, and
     * reaching the end of the list asks for the next page.
     */
    public void setPlaylist(final long delay, final List<PlayListItem> items, int headIndex, boolean hasNext) {
        playListData = new PlayListData(items, headIndex, hasNext);
        playlistPosition = headIndex;
        playerView.setPlaylist(playListData, new DcePlayListWidget.DcePlayListListener() {
            @Override
            public void onItemClicked(int position) {
                requestPlayNextSource(position);
            }

            @Override
            public void onMoreItemsRequired() {
                requestNextPlaylistPage();
            }
        });
    }

    public void setAnnotations(List<Annotation> annotations) {
        this.playerView.setAnnotations(annotations);
    }

    /**
     * Shows the title and image with the spinner while the full source is still pending.
     */
    public void setPartialVideoInformation(String title, String imageUrl) {
        this.playerView.setTitle(title);
        this.playerView.setImage(imageUrl);
        this.playerView.showRequestLoading(true);
    }

    private PlayerButtonsVisibility buttonsVisibility;

    public void setButtonsVisibility(PlayerButtonsVisibility visibility) {
        this.buttonsVisibility = visibility;
        this.handleButtonsVisibilityChange();
    }

    /**
     * A view whose ratio is exactly 16:9 in float division, such as 1920 by 1080, passes a new
     * PlayerButtonsVisibility built from the same seven flags. Any other size, a zero height, or
     * null visibility passes the stored object unchanged.
     */
    private void handleButtonsVisibilityChange() {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        boolean is16by9 = height > 0 ? (float) width / height == 16f / 9f : false;
        if (is16by9) {
            if (this.buttonsVisibility != null) {
                this.playerView.setButtonsVisibility(new PlayerButtonsVisibility(this.buttonsVisibility.isBackEnabled(), this.buttonsVisibility.isInfoEnabled(), this.buttonsVisibility.isFullScreenEnabled(), this.buttonsVisibility.isFavouriteEnabled(), this.buttonsVisibility.isSettingsEnabled(), this.buttonsVisibility.isZoomEnabled(), this.buttonsVisibility.isStatsEnabled()));
                return;
            }
        }
        this.playerView.setButtonsVisibility(this.buttonsVisibility);
    }

    /**
     * Stored on the shared PiP controller, so the setting is not tied to this view alone.
     */
    public void setIsPictureInPictureEnabled(boolean isEnabled) {
        pictureInPictureController.setPictureInPictureEnabled(isEnabled);
    }

    /**
     * Applies only to live sources with a player. The view is updated from the range the player
     * reports back.
     */
    public void setLimitedSeekRange(LimitedSeekRange limitedSeekRange) {
        if (src != null && src.isLive && player != null) {
            player.limitSeekRange(limitedSeekRange);
            playerView.setLimitedSeekRange(player.getLimitedSeekRange());
        }
    }

    public void applyTranslations() {
        this.playerView.applyTranslations();
    }

    @Override
    public void setIsFullScreen(boolean isFullScreen, boolean withCallback) {
        // Adds or clears the immersive flags on the player view's current system UI flags. The
        // emitter is notified only when withCallback is true.
        playerView.setIsFullScreen(isFullScreen);
        int visibility = playerView.getSystemUiVisibility();
        if (isFullScreen) {
            hideSystemUI(visibility);
        } else {
            showSystemUI(visibility);
        }

        if (withCallback) {
            eventEmitter.fullScreenPressed(isFullScreen);
        }
    }

    @Override
    public void onBackClicked() {
        // Routes back presses to whichever listener was set last, which may be one given through
        // setBackListener.
        if (this.playerView.getControlsListener() != null) {
            this.playerView.getControlsListener().onBackClicked();
        }
    }

    /**
     * Acts only while playing. The explicit paused event is sent only once an audio service has
     * connected.
     */
    public void pause() {
        ExoPlayer exoPlayer = player == null ? null : player.getExoPlayer();
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            exoPlayer.pause();
            if (audioService != null) {
                eventEmitter.videoPaused(true);
            }
        }
    }

    /**
     * Acts only while not playing. As with pause, the event is emitted only once an audio service
     * has connected.
     */
    public void play() {
        ExoPlayer exoPlayer = player == null ? null : player.getExoPlayer();
        if (exoPlayer != null && !exoPlayer.isPlaying()) {
            exoPlayer.play();
            if (audioService != null) {
                eventEmitter.videoPaused(false);
            }
        }
    }

    /**
     * Missing start or end dates default to Long.MIN_VALUE or Long.MAX_VALUE as doubles. New
     * parameters are built and sent to the player only when the window differs from the one stored
     * in imaDaiSrc, which must already be set.
     */
    public void replaceAdTagParameters(Map<String, Object> adTagParametersMap) {
        if (adTagParametersMap != null && player != null) {
            double newStartDate = adTagParametersMap.get(KEY_START_DATE) != null ?
                    (double) adTagParametersMap.get(KEY_START_DATE) : (double) Long.MIN_VALUE;
            double newEndDate = adTagParametersMap.get(KEY_END_DATE) != null ?
                    (double) adTagParametersMap.get(KEY_END_DATE) : (double) Long.MAX_VALUE;

            if (imaDaiSrc.getStartDate() != newStartDate || imaDaiSrc.getEndDate() != newEndDate) {
                Map<String, Object> entry = (Map<String, Object>) adTagParametersMap.get(KEY_AD_TAG_PARAMETERS);
                AdTagParameters newParameters = AdTagParametersHelper.createAdTagParameters(getContext(), entry);
                // The current view size is appended, as in loadImaDaiStream, so refreshed
                // parameters carry the same size fields.
                newParameters.setCustParams(newParameters.getCustParams() + "&pw=" + getWidth() + "&ph=" + getHeight());

                imaDaiSrc.replaceAdTagParameters(entry, newStartDate, newEndDate);
                player.replaceAdTagParameters(newParameters, (long) newStartDate, (long) newEndDate);
            }
        }
    }

    /**
     * Replaces the constructor's controls listener, so the built-in back, retry and zoom handling
     * no longer runs.
     */
    public void setBackListener(DicePlayerView.ControlsListener listener) {
        playerView.setControlsListener(listener);
    }

    /**
     * Re-binds the video surface after each layout pass, so a surface that the player view
     * recreated stays attached.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (player != null) {
            player.setVideoSurfaceView(playerView.getVideoSurfaceView());
        }
    }

    /**
     * Records the size that IMA DAI loading waits for, and starts the load if it was deferred. It
     * also re-evaluates the button layout for the new aspect ratio.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged()" + w + " " + h);

        playerViewWidth = w;
        playerViewHeight = h;

        if(isImaDaiStream && !isImaDaiStreamLoaded && player != null) {
            loadImaDaiStream();
        }

        handleButtonsVisibilityChange();
    }


    /**
     * Runs only if onHostPause actually backgrounded the view. It reactivates the session, resumes
     * the view, and restarts playback only if it was running at pause.
     */
    @Override
    public void onHostResume() {
        if (isInBackground && !isAudioServiceBound) {
            isInBackground = false;

            activateMediaSession();

            if (playerView != null) {
                playerView.onResume();
            }

            if (needResume) {
                play();
            }
        }
    }

    /**
     * Bound audio playback and PiP keep playing when the host pauses. Otherwise the view records
     * whether playback was running, detaches the session and pauses.
     */
    @Override
    public void onHostPause() {
        boolean isInPipMode = PictureInPictureController.getInstance().isInPictureInPictureMode();
        if (!isAudioServiceBound && !isInPipMode) {
            isInBackground = true;

            needResume = player != null && player.getExoPlayer().isPlaying();
            deactivateMediaSession();

            if (playerView != null) {
                playerView.onPause();
            }

            pause();
        }
    }

    /**
     * Drops the PiP listener so the shared controller no longer calls into this view.
     */
    @Override
    public void onHostDestroy() {
        PictureInPictureController.getInstance().setEventListener(null);
    }

    // This snippet hides the system bars.
    private void hideSystemUI(int visibility) {
        // Set the IMMERSIVE flag.
        int flags = visibility
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        // ORs the immersive and hide-bars flags onto the current flags, so unrelated flags are
        // kept.
        playerView.setSystemUiVisibility(flags);
    }

    // This snippet shows the system bars by clearing the flags set in hideSystemUI.
    private void showSystemUI(int visibility) {
        int flags = visibility & ~View.SYSTEM_UI_FLAG_LOW_PROFILE
                & ~View.SYSTEM_UI_FLAG_FULLSCREEN
                & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                & ~View.SYSTEM_UI_FLAG_IMMERSIVE
                & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Clears exactly the flags that hideSystemUI sets and keeps all the others.
        playerView.setSystemUiVisibility(flags);
    }

}
