/*
 * Gathers playback statistics from ExoPlayer analytics callbacks and returns them as a PlayerStats
 * snapshot on request. Every handled callback goes through onEvent, which keeps the latest
 * EventTime and the wall-clock time it arrived. Bandwidth, frame, and size callbacks also update
 * running counters. onPlaybackStateChanged records the first time the player becomes ready and
 * accumulates time spent in STATE_READY. onPrepareMedia resets the per-media values for a new URL.
 */
package com.telrorix.player.statistics;

import android.graphics.Rect;

import com.telrorix.player.common.Logger;
import com.telrorix.player.entity.PlayerStats;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.Tracks;

public class DicePlayerAnalytics implements AnalyticsListener, StatsProvider {
    private static final String TAG = "DicePlayerAnalytics";
    private String url;
    private long lastEventTime;
    private EventTime eventTime;
    private Rect surfaceSize;
    private Rect videoSize;
    /**
     * Wall-clock ms of the first STATE_READY since the last reset; 0 means not yet loaded.
     */
    private long videoLoadTime;
    /**
     * True while the last reported state was STATE_READY.
     */
    private boolean isPlaying;
    private long playbackStartTime;
    /**
     * Milliseconds of completed READY stretches; a stretch still in progress is added only in
     * getPlayerStats.
     */
    private int playbackTotalTime;
    private long totalBytes;
    private long bitrateEstimate;
    private int droppedFrames;
    private String streamSessionId;

    public void onPrepareMedia(String url) {
        this.url = url;
        // Passing null clears eventTime, so position and buffered duration read -1 until the next
        // callback.
        onEvent(null);
        surfaceSize = null;
        videoSize = null;
        videoLoadTime = 0;
        totalBytes = 0;
        bitrateEstimate = 0;
        droppedFrames = 0;
        playbackTotalTime = 0;
        streamSessionId = "";
    }

    public void onStreamSessionId(String streamSessionId) {
        // A null ID is stored as an empty string.
        this.streamSessionId = streamSessionId != null ? streamSessionId : "";
    }

    private void onEvent(EventTime eventTime) {
        this.eventTime = eventTime;
        this.lastEventTime = System.currentTimeMillis();
    }

    @Override
    public void onBandwidthEstimate(
            EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        onEvent(eventTime);
        // Bytes from each report are summed, while the bitrate keeps only the latest estimate.
        totalBytes += totalBytesLoaded;
        this.bitrateEstimate = bitrateEstimate;
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        onEvent(eventTime);
        this.droppedFrames += droppedFrames;
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, int width, int height,
                                   int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        onEvent(eventTime);
        this.videoSize = new Rect(0, 0, width, height);
    }

    @Override
    public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
        onEvent(eventTime);
        this.surfaceSize = new Rect(0, 0, width, height);
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        Logger.d(TAG, "onPlaybackStateChanged() state = " + state);
        onEvent(eventTime);

        // Going idle clears load and playback timing, so the next READY counts as a fresh load.
        if (state == Player.STATE_IDLE) {
            videoLoadTime = 0;
            playbackTotalTime = 0;
            playbackStartTime = 0;
        }
        // The first READY after a reset stamps the load time and starts the stopwatch.
        if (videoLoadTime == 0 && state == Player.STATE_READY) {
            videoLoadTime = System.currentTimeMillis();
            playbackTotalTime = 0;
            playbackStartTime = System.currentTimeMillis();
        }

        // Example: READY at 1000 sets the start to 1000. BUFFERING at 4000 adds 3000 to the total.
        // READY again at 6000 restarts the stopwatch at 6000.
        boolean isPlaying = state == Player.STATE_READY;
        if (videoLoadTime > 0 && isPlaying != this.isPlaying) {
            if (isPlaying) {
                playbackStartTime = System.currentTimeMillis();
            } else {
                playbackTotalTime += System.currentTimeMillis() - playbackStartTime;
            }
        }

        this.isPlaying = isPlaying;
        Logger.d(TAG, "onPlayerStateChanged() isPlaying = " + isPlaying);
    }

    @Override
    public void onIsLoadingChanged( EventTime eventTime, boolean isLoading) {
        onEvent(eventTime);
    }

    @Override
    public void onTimelineChanged( EventTime eventTime, int reason) {
        onEvent(eventTime);
    }

    @Override
    public void onSeekStarted(EventTime eventTime) {
        onEvent(eventTime);
    }

    @Override
    public void onPositionDiscontinuity( EventTime eventTime, int reason) {
        onEvent(eventTime);
    }

    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {
        onEvent(eventTime);
    }

    @Override
    public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
        onEvent(eventTime);
    }

    @Override
    public PlayerStats getPlayerStats() {
        // Missing event or size data is reported as -1. While READY the running stretch is added,
        // so with a total of 3000, a start of 6000 and a current time of 8000, playback time is
        // 5000.
        return new PlayerStats(
                url,
                eventTime != null ? eventTime.currentPlaybackPositionMs : -1,
                eventTime != null ? eventTime.totalBufferedDurationMs : -1,
                surfaceSize != null ? surfaceSize.width() : -1,
                surfaceSize != null ? surfaceSize.height() : -1,
                videoSize != null ? videoSize.width() : -1,
                videoSize != null ? videoSize.height() : -1,
                videoLoadTime,
                isPlaying ? (playbackTotalTime + (int)(System.currentTimeMillis() - playbackStartTime)) : playbackTotalTime,
                lastEventTime,
                totalBytes,
                bitrateEstimate,
                droppedFrames,
                streamSessionId
        );
    }
}
