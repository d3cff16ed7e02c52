/*
 * Immutable snapshot of one moment of playback: the source URI, position and buffered duration,
 * surface and video dimensions, selected video and audio formats with their dropped-frame counts,
 * load totals, a bandwidth estimate and a session id. Every field is final and set once in the
 * constructor, and each getter simply returns its field. Nothing is computed or validated here, so
 * the values are exactly what the caller measured.
 */
package com.alletec.doris.analytics;

import com.google.android.exoplayer2.Format;

public class PlaybackStats {

    private final String uri;
    private final long currentPlaybackPositionMs;
    private final long totalBufferedDurationMs;

    /**
     * The surface pair gives the size of the output view, while the video pair below gives the
     * decoded picture size; the two pairs can differ.
     */
    private final int surfaceWidth;
    private final int surfaceHeight;
    private final int videoWidth;
    private final int videoHeight;
    private final Format videoFormat;
    private final int videoDroppedFrames;

    private final Format audioFormat;
    private final int audioDroppedFrames;

    private final long loadedTimeMs;
    private final long totalBytes;
    private final long bitrateEstimate;

    /**
     * Unlike the other time values this is an int with no Ms suffix, and its unit is not stated
     * here.
     */
    private final int playbackTime;
    private final long lastEventTimeMs;

    private final String streamSessionId;

    /**
     * The argument order differs from the field order: loadedTimeMs is followed by playbackTime
     * and lastEventTimeMs, and only then come totalBytes and bitrateEstimate. Positional callers
     * must follow this signature, not the field list, because swapping same-typed neighbours such
     * as the width and height ints, or totalBytes and lastEventTimeMs, still compiles.
     */
    public PlaybackStats(String uri, long currentPlaybackPositionMs, long totalBufferedDurationMs, int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight, Format videoFormat, int videoDroppedFrames, Format audioFormat, int audioDroppedFrames, long loadedTimeMs, int playbackTime, long lastEventTimeMs, long totalBytes, long bitrateEstimate, String streamSessionId) {
        this.uri = uri;
        this.currentPlaybackPositionMs = currentPlaybackPositionMs;
        this.totalBufferedDurationMs = totalBufferedDurationMs;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFormat = videoFormat;
        this.videoDroppedFrames = videoDroppedFrames;
        this.audioFormat = audioFormat;
        this.audioDroppedFrames = audioDroppedFrames;
        this.loadedTimeMs = loadedTimeMs;
        this.totalBytes = totalBytes;
        this.bitrateEstimate = bitrateEstimate;
        this.playbackTime = playbackTime;
        this.lastEventTimeMs = lastEventTimeMs;
        this.streamSessionId = streamSessionId;
    }

    public String getUri() {
        return uri;
    }

    public long getCurrentPlaybackPositionMs() {
        return currentPlaybackPositionMs;
    }

    public long getTotalBufferedDurationMs() {
        return totalBufferedDurationMs;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public Format getVideoFormat() {
        return videoFormat;
    }

    public int getVideoDroppedFrames() {
        return videoDroppedFrames;
    }

    public Format getAudioFormat() {
        return audioFormat;
    }

    public int getAudioDroppedFrames() {
        return audioDroppedFrames;
    }

    public long getLoadedTimeMs() {
        return loadedTimeMs;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBitrateEstimate() {
        return bitrateEstimate;
    }

    public int getPlaybackTime() {
        return playbackTime;
    }

    public long getLastEventTimeMs() {
        return lastEventTimeMs;
    }

    public String getStreamSessionId() {
        return streamSessionId;
    }
}
