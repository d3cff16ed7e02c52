/*
 * Holds an immutable description of one playback source, covering its URL, identity, media type,
 * live and audio-only flags, request headers, analytics and beacon settings, subtitle tracks,
 * preview and thumbnail URLs, offline flag, selected audio track, ad tag and seek range. The
 * constructor sets every field once.
 */
package com.telrorix.video;

import com.telrorix.player.entity.SubtitleTrack;
import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.entity.VideoType;
import com.telrorix.video.beacon.entity.BeaconConfig;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;

import java.util.ArrayList;
import java.util.Map;

class RNSource {
    public final String url;
    public final String id;
    public final String extension;
    public final String title;
    public final VideoType type;
    public final Map<String, Object> muxData;
    public final boolean isLive;
    public final boolean isAudioOnly;
    public final Map<String, String> headers;
    public final BeaconConfig beaconConfig;
    public final VideoInformation videoInfo;
    /**
     * The list and maps passed in are stored by reference, so changes the caller makes later are
     * visible through these fields.
     */
    public final ArrayList<SubtitleTrack> textTracks;
    public final String previewUrl;

    public final String thumbnailUrl;
    public final boolean shouldPlayOffline;

    public final String selectedAudioTrack;

    public final String adTagUrl;
    public final LimitedSeekRange limitedSeekRange;

    /**
     * Arguments bind by position, and several neighbours share a type, such as thumbnailUrl and
     * selectedAudioTrack, so swapped arguments still compile; headers also comes before muxData
     * here, unlike the field order.
     */
    RNSource(String url, String id, String extension, String title, VideoType type, boolean isLive, boolean isAudioOnly, final ArrayList<SubtitleTrack> textTracks, String previewUrl, final Map<String, String> headers, final Map<String, Object> muxData, BeaconConfig beaconConfig, VideoInformation videoInfo, String thumbnailUrl, boolean shouldPlayOffline, String selectedAudioTrack, String adTagUrl, LimitedSeekRange limitedSeekRange) {
        this.url = url;
        this.id = id;
        this.extension = extension;
        this.title = title;
        this.type = type;
        this.isLive = isLive;
        this.isAudioOnly = isAudioOnly;
        this.headers = headers;
        this.muxData = muxData;
        this.beaconConfig = beaconConfig;
        this.videoInfo = videoInfo;
        this.textTracks = textTracks;
        this.previewUrl = previewUrl;

        this.thumbnailUrl = thumbnailUrl;
        this.shouldPlayOffline = shouldPlayOffline;

        this.selectedAudioTrack = selectedAudioTrack;

        this.adTagUrl = adTagUrl;
        this.limitedSeekRange = limitedSeekRange;
    }
}
