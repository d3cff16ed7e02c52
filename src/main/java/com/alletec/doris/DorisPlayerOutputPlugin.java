/*
 * Bridges the player's callbacks to the DorisPlayerOutput listener and the plugin list, turning
 * playback, track, size, cue and error callbacks into DorisPlayerEvent objects. onPreparing arms
 * two flags so that the next track change reports PREPARED and the next start of playback reports
 * STARTED_PLAYING, each once per preparation. While playing, one Runnable on a Handler calls
 * emitPosition every second. That call sends POSITION_CHANGED, gives plugins the position and lets
 * the seek limiter pause playback. Timeline, discontinuity, load and error callbacks also go to
 * the owning ExoDoris's resume, ad, seek-limit and error handlers.
 */
package com.alletec.doris;

import android.os.Handler;

import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Track;
import com.alletec.doris.plugin.Plugin;
import com.alletec.doris.util.DorisExceptionUtil;
import com.alletec.doris.util.TrackUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to player events and passes them on to the {@link DorisPlayerOutput} and all the plugins
 */
public class DorisPlayerOutputPlugin implements Player.Listener, AnalyticsListener {

    private final ExoDoris player;
    private final List<Plugin> plugins;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * position updates run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Never null after construction, because setDorisPlayerOutput swaps null for a dummy output;
     * event code can call it without checks.
     */
    private DorisPlayerOutput output;

    /**
     * True from onPreparing until the first onTracksChanged, which uses it to send PREPARED only
     * once.
     */
    private boolean isPreparing;
    /**
     * True from onPreparing until playback first starts, which sends STARTED_PLAYING once.
     */
    private boolean isPlayingFirstTime;

    public DorisPlayerOutputPlugin(ExoDoris player, DorisPlayerOutput output, List<Plugin> plugins) {
        this.player = player;
        // A null plugin list becomes an empty list, so the plugin loops need no null checks.
        this.plugins = plugins == null ? new ArrayList<>() : plugins;
        setDorisPlayerOutput(output);
    }

    public void setDorisPlayerOutput(DorisPlayerOutput output) {
        this.output = output == null ? ExoDoris.DUMMY_PLAYER_OUTPUT : output;
    }

    /**
     * Call this before preparing new content; otherwise PREPARED and STARTED_PLAYING are not sent
     * for it.
     */
    public void onPreparing() {
        isPreparing = true;
        isPlayingFirstTime = true;
    }

    public void onRelease() {
        isPreparing = false;
        // Cancels the pending position runnable before plugins are told of the release, so no
        // update follows released().
        stopEmittingPosition();
        for (Plugin plugin : plugins) {
            plugin.released();
        }
    }

    // Player.Listener implementation

    @Override
    public void onRenderedFirstFrame() {
        output.onPlayerEvent(DorisPlayerEvent.of(DorisPlayerEvent.Event.RENDERED_FIRST_FRAME));
    }

    @Override
    public void onCues(List<Cue> cues) {
        DorisPlayerEvent dorisEvent = DorisPlayerEvent.of(DorisPlayerEvent.Event.CUE_CHANGED);
        dorisEvent.details.cues = cues;
        output.onPlayerEvent(dorisEvent);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Width is scaled by the pixel ratio, e.g. 1920 × 1.0 / 1080 ≈ 1.78; a zero width or
        // height gives 1 instead of dividing by zero or reporting 0.
        float aspectRatio = videoSize.height == 0 || videoSize.width == 0 ? 1 : videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;

        DorisPlayerEvent aspectRatioEvent = DorisPlayerEvent.of(DorisPlayerEvent.Event.ASPECT_RATIO_CHANGED);
        aspectRatioEvent.details.aspectRatio = aspectRatio;

        output.onPlayerEvent(aspectRatioEvent);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The resume handler sees each state change before positions are emitted.
        player.resumeHandler.onPlaybackStateChanged(playbackState);

        switch (playbackState) {
            case Player.STATE_READY:
                // On READY one position snapshot is sent, so listeners get duration and position
                // even before playback starts.
                emitPosition();
            default:
                break;
        }

    }

    @Override
    public void onTracksChanged(Tracks tracksInfo) {
        if (isPreparing) {
            DorisPlayerEvent playerEvent = DorisPlayerEvent.ofState(DorisPlayerEvent.State.PREPARED);
            playerEvent.details.limitedSeekRange = player.getLimitedSeekRange();
            output.onPlayerEvent(playerEvent);
            for (Plugin plugin : plugins) {
                plugin.videoLoaded(player.getCurrentVideoType());
            }
            isPreparing = false;
        }
        List<Track> tracks = new ArrayList<>();
        // Only audio and text groups are listed; the first format of each group supplies the
        // language.
        for (Tracks.Group groupInfo : tracksInfo.getGroups()) {
            @C.TrackType int trackType = groupInfo.getType();
            if (!(trackType == C.TRACK_TYPE_AUDIO || trackType == C.TRACK_TYPE_TEXT)) {
                continue;
            }
            boolean isSelected = groupInfo.isSelected();
            TrackGroup group = groupInfo.getMediaTrackGroup();
            Format format = group.getFormat(0);
            String trackName = TrackUtils.getTrackName(group, trackType);
            String language = format.language;
            tracks.add(new Track(trackType, trackName, language, isSelected));
        }
        DorisPlayerEvent trackInfoChanged = DorisPlayerEvent.of(DorisPlayerEvent.Event.TRACK_INFO_CHANGED);
        trackInfoChanged.details.tracks = tracks;
        output.onPlayerEvent(trackInfoChanged);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Stays UNKNOWN, and is still sent, when playback stops in a state other than buffering,
        // ready or ended.
        DorisPlayerEvent playerEvent = DorisPlayerEvent.of(DorisPlayerEvent.Event.UNKNOWN);
        if (isPlaying) {
            if (isPlayingFirstTime) {
                DorisPlayerEvent firstPlayEvent = DorisPlayerEvent.ofState(DorisPlayerEvent.State.STARTED_PLAYING);
                firstPlayEvent.details.limitedSeekRange = player.getLimitedSeekRange();
                output.onPlayerEvent(firstPlayEvent);
                isPlayingFirstTime = false;
            }
            playerEvent = DorisPlayerEvent.ofState(DorisPlayerEvent.State.PLAYING);
            for (Plugin plugin : plugins) {
                plugin.playing();
            }
            // Starts the one-second position loop while playing.
            startEmittingPosition();
        } else {
            stopEmittingPosition();
            switch (player.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    playerEvent = DorisPlayerEvent.ofState(DorisPlayerEvent.State.BUFFERING);
                    break;
                case Player.STATE_READY:
                    playerEvent = DorisPlayerEvent.ofState(DorisPlayerEvent.State.PAUSED);
                    for (Plugin plugin : plugins) {
                        plugin.paused();
                    }
                    // A paused player gets one final position update, since the loop was just
                    // stopped.
                    emitPosition();
                    break;
                case Player.STATE_ENDED:
                    playerEvent = DorisPlayerEvent.ofState(DorisPlayerEvent.State.ENDED);
                    for (Plugin plugin : plugins) {
                        plugin.videoEnded();
                    }
                    break;
                default:
                    break;
            }

        }
        output.onPlayerEvent(playerEvent);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // The ad and seek-limit handlers get the new timeline before a resume seek is tried
        // against it.
        player.imaAdHandler.onTimelineChanged(timeline);
        player.limitSeekHandler.onTimelineChanged(timeline);
        player.resumeHandler.maybeSeekToResume();
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        player.resumeHandler.onPositionDiscontinuity(reason);
    }

    private void startEmittingPosition() {
        // Removing any queued run first keeps at most one position runnable pending.
        stopEmittingPosition();
        if (player == null) {
            return;
        }

        handler.post(positionRunnable);
    }

    private void stopEmittingPosition() {
        handler.removeCallbacks(positionRunnable);
    }

    private void emitPosition() {
        stopEmittingPosition();
        if (player == null) {
            return;
        }

        long localPosition = player.getCurrentPosition();
        long localBufferedPosition = player.getBufferedPosition();
        long localDuration = player.getDuration();

        long epochTime;
        // For live content the epoch time is window start plus position, e.g. 1_000_000 + 5_000 =
        // 1_005_000; non-live content passes -1.
        if (player.getCurrentVideoType().isLive()) {
            final long windowStartTime = player.getWindowStartTime();
            epochTime = windowStartTime + localPosition;
        } else {
            epochTime = -1L;
        }

        DorisPlayerEvent positionEvent = DorisPlayerEvent.of(DorisPlayerEvent.Event.POSITION_CHANGED);
        positionEvent.details.currentPosition = localPosition;
        positionEvent.details.bufferedPosition = localBufferedPosition;
        positionEvent.details.duration = localDuration;
        output.onPlayerEvent(positionEvent);

        for (Plugin plugin : plugins) {
            plugin.currentPlaybackTimeChanged(epochTime, localPosition, localBufferedPosition, localDuration);
        }
        // The seek limiter returns true when playback has reached its allowed end, and the player
        // is then paused.
        if (player.limitSeekHandler.onProgressUpdate(localPosition, localDuration)) {
            player.pause();
        }

        // Runs again in one second while playing; stopEmittingPosition cancels it.
        if (player.getExoPlayer().isPlaying()) {
            handler.postDelayed(positionRunnable, 1000);
        }
    }

    /**
     * One shared instance, so removeCallbacks cancels exactly what post and postDelayed queued.
     */
    private final Runnable positionRunnable = this::emitPosition;

    @Override
    public void onPlayerError(PlaybackException error) {
        player.errorHandler.onPlayerError(error);
        // Falling behind the live window is handled by jumping to the default position and
        // preparing again, with no ERROR event; other errors go to the output.
        if (DorisExceptionUtil.isBehindLiveWindow(error)) {
            player.seekToDefaultPosition();
            player.prepare();
        } else {
            DorisPlayerEvent errorEvent = DorisPlayerEvent.of(DorisPlayerEvent.Event.ERROR);
            errorEvent.details.error = error;
            output.onPlayerEvent(errorEvent);
        }
    }

    // ------ AnalyticsListener Implementation ---------------------

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Load results go only to the error handler and raise no event.
        player.errorHandler.onLoadCompleted(loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Load errors are recorded by the error handler and raise no event here.
        player.errorHandler.onLoadError(loadEventInfo, mediaLoadData,error);
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        // DRM errors are both recorded and sent to the output as an ERROR event.
        player.errorHandler.onDrmSessionManagerError(error);
        DorisPlayerEvent errorEvent = DorisPlayerEvent.of(DorisPlayerEvent.Event.ERROR);
        errorEvent.details.error = error;
        output.onPlayerEvent(errorEvent);
    }
}
