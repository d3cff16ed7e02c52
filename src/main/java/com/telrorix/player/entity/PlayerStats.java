/*
 * Holds a snapshot of playback metrics: stream uri, positions, surface and video sizes, load
 * amounts, bitrate, dropped frames and a session id. Values come in through the constructor or
 * through fromMap and fromJson, where Gson fills the fields by their serialized names. The class
 * has only getters, so nothing in it changes a snapshot after creation, and toJson writes it out
 * with indentation and line breaks.
 */
package com.telrorix.player.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class PlayerStats {
    @SerializedName("uri")
    private String uri;
    @SerializedName("currentPlaybackPositionMs")
    private long currentPlaybackPositionMs;
    @SerializedName("totalBufferedDurationMs")
    private long totalBufferedDurationMs;
    @SerializedName("surfaceWidth")
    private int surfaceWidth;
    @SerializedName("surfaceHeight")
    private int surfaceHeight;
    @SerializedName("videoWidth")
    private int videoWidth;
    @SerializedName("videoHeight")
    private int videoHeight;
    @SerializedName("loadedTimeMs")
    private long loadedTimeMs;
    // the total number of bytes that have been loaded.
    @SerializedName("totalBytes")
    private long totalBytes;
    // Latest bandwidth estimate.
    @SerializedName("bitrateEstimate")
    private long bitrateEstimate;
    // number of dropped frames
    @SerializedName("droppedFrames")
    private int droppedFrames;
    // the current playback time
    @SerializedName("playbackTime")
    private int playbackTime;
    //The time at which the last event was processed
    @SerializedName("lastEventTimeMs")
    private long lastEventTimeMs;
    @SerializedName("streamSessionId")
    private String streamSessionId;

    /**
     * The parameter order differs from the field order: playbackTime and lastEventTimeMs come
     * before totalBytes, bitrateEstimate and droppedFrames. Several neighbouring parameters share
     * a type, so misplaced arguments still compile.
     */
    public PlayerStats(final String uri, final long currentPlaybackPositionMs, final long totalBufferedDurationMs,
                       final int surfaceWidth, final int surfaceHeight, final int videoWidth, final int videoHeight,
                       final long loadedTimeMs, final int playbackTime, final long lastEventTimeMs, final long totalBytes,
                       final long bitrateEstimate, final int droppedFrames, final String streamSessionId) {
        this.uri = uri;
        this.currentPlaybackPositionMs = currentPlaybackPositionMs;
        this.totalBufferedDurationMs = totalBufferedDurationMs;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.loadedTimeMs = loadedTimeMs;
        this.totalBytes = totalBytes;
        this.bitrateEstimate = bitrateEstimate;
        this.droppedFrames = droppedFrames;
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

    public long getLoadedTimeMs() {
        return loadedTimeMs;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBitrateEstimate() {
        return bitrateEstimate;
    }

    public int getDroppedFrames() {
        return droppedFrames;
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

    /**
     * Uses pretty printing, unlike the compact toJson of PlayListItem.
     */
    public String toJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    /**
     * The map is written as JSON so Gson does the field mapping; keys must match the serialized
     * names. A whole-number double such as 1500.0 parses into a long field, but 1500.5 fails to
     * parse.
     */
    public static PlayerStats fromMap(Map map) {
        return fromJson(new Gson().toJson(map));
    }

    /**
     * A null json string gives a null result; malformed JSON makes Gson throw.
     */
    public static PlayerStats fromJson(final String json) {
        return new Gson().fromJson(json, PlayerStats.class);
    }
}
