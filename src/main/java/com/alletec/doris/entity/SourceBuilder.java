/*
 * Collects the settings for one Source and turns them into it with a single call to build(). Every
 * setter checks that build() has not run yet and returns the builder for chaining, so a builder
 * that has already built throws IllegalStateException on reuse. Data that belongs to the ExoPlayer
 * media item (URI, DRM, subtitles) goes into a MediaItem.Builder created on first use, while the
 * other fields are held here and passed straight to the Source constructor. The second constructor
 * seeds every field from an existing Source so that it can be edited and rebuilt. At build time,
 * IMA DAI properties replace any URI that was set.
 */
package com.alletec.doris.entity;

import android.net.Uri;
import android.view.View;

import androidx.annotation.Nullable;

import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.drm.utils.Utils;
import com.alletec.doris.analytics.MuxData;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SourceBuilder {

    /**
     * URI prefix used for IMA DAI streams.
     */
    public static final String SCHEME_DAI = "imadai:";

    private String id;
    private String extension;
    private Source.MuxProperties muxProperties;
    private MediaItem.Builder mediaItemBuilder;
    private ImaDaiProperties imaDaiProperties;
    /**
     * -1 marks "not set"; setExtension fills it in for HLS and DASH extensions, and setContentType
     * sets it directly.
     */
    private int contentType;
    private boolean shouldPlayOffline;
    private String offlineLicense;
    private Uri previewBIFUri;
    /**
     * Starts as an immutable empty list; setPreviewVttTrackUrls replaces the whole list only when
     * it is given at least one URL.
     */
    private List<Uri> previewVttTrackUris;
    private Uri audioThumbnailUri;
    private String audioTitle;
    /**
     * -1 marks "no resume position" in a fresh builder.
     */
    private long resumePosition;
    private LimitedSeekRange limitedSeekRange;
    /**
     * Set by build(); after that, every setter and a second build() fail their state check.
     */
    private boolean buildCalled;

    /**
     * Sets the sentinels for unset content type and resume position and an empty preview list;
     * every other field stays null or false.
     */
    public SourceBuilder() {
        contentType = -1;
        previewVttTrackUris = Collections.emptyList();
        resumePosition = -1L;
    }

    public SourceBuilder(Source source) {
        this.id = source.getId();
        this.extension = source.getExtension();
        this.mediaItemBuilder = source.getMediaItem().buildUpon();
        // When the media ID is just the URI string, the ID is cleared so that a URI changed later
        // through setUrl or setUri is not left paired with an ID copied from the old URI. This
        // line reads localConfiguration, which build() requires to be non-null.
        if (source.getMediaItem().localConfiguration.uri.toString().equals(source.getMediaItem().mediaId)) {
            this.mediaItemBuilder.setMediaId(null);
        }
        this.imaDaiProperties = source.getImaDaiProperties();
        this.muxProperties = source.getMuxProperties();
        this.contentType = source.getContentType();
        this.shouldPlayOffline = source.shouldPlayOffline();
        this.offlineLicense = source.getOfflineLicense();
        this.previewBIFUri = source.getPreviewBIFUri();
        // Non-empty lists are copied, so this builder does not share a list object with the
        // source; empty ones become the shared immutable empty list.
        this.previewVttTrackUris = source.getPreviewVttTrackUris().isEmpty() ?
                Collections.emptyList() : new ArrayList<>(source.getPreviewVttTrackUris());
        this.audioThumbnailUri = source.getAudioThumbnailUri();
        this.audioTitle = source.getAudioTitle();
        this.resumePosition = source.getResumePosition();
        this.limitedSeekRange = source.getLimitedSeekRange();
        this.buildCalled = false;
    }

    public SourceBuilder setId(@Nullable String id) {
        Assertions.checkState(!buildCalled);
        this.id = id;
        return this;
    }

    /**
     * Matching ignores case, so "M3U8" gives C.TYPE_HLS and "MPD" gives C.TYPE_DASH. Any other
     * extension, or null, leaves contentType unchanged. Whichever of setExtension or
     * setContentType runs last decides the type.
     */
    public SourceBuilder setExtension(@Nullable String extension) {
        Assertions.checkState(!buildCalled);
        this.extension = extension;
        if (this.extension != null) {
            if (this.extension.equalsIgnoreCase("m3u8")) {
                setContentType(C.TYPE_HLS);
            } else if (this.extension.equalsIgnoreCase("mpd")) {
                setContentType(C.TYPE_DASH);
            }
        }
        return this;
    }

    /**
     * setUrl and setUri write the same media item URI, so the last call wins; build() still
     * replaces it when IMA DAI properties are present.
     */
    public SourceBuilder setUrl(@Nullable String url) {
        Assertions.checkState(!buildCalled);
        getMediaItemBuilder().setUri(url);
        return this;
    }

    public SourceBuilder setUri(@Nullable Uri uri) {
        Assertions.checkState(!buildCalled);
        getMediaItemBuilder().setUri(uri);
        return this;
    }

    /**
     * A null token changes nothing and leaves any earlier DRM configuration in place. Otherwise
     * the scheme is mapped to its UUID and the licence URI and request headers come from the
     * token, all in one DRM configuration.
     */
    public SourceBuilder setDrmParams(@Nullable ActionToken actionToken) {
        Assertions.checkState(!buildCalled);
        if (actionToken != null) {
            MediaItem.DrmConfiguration.Builder builder = new MediaItem.DrmConfiguration.Builder(Util.getDrmUuid(actionToken.getDrmScheme()));
            builder.setLicenseUri(actionToken.getLicensingServerUrl());
            Map<String, String> params = Utils.getParams(actionToken);
            // The extra header is added only to a parameter map that exists and already has
            // entries.
            if (params != null && !params.isEmpty()) {
                params.put("X-DRM-INFO", Utils.createXDrmInfoHeader(Utils.getSystem(C.WIDEVINE_UUID), null));
            }
            builder.setLicenseRequestHeaders(params);
            builder.setMultiSession(false);
            getMediaItemBuilder().setDrmConfiguration(builder.build());
            // Also overwrites any offline licence set earlier, so a call to setOfflineLicense must
            // come after this one to take effect.
            setOfflineLicense(actionToken.getOfflineLicense());
        }
        return this;
    }

    /**
     * A null or empty array keeps the current subtitles. Otherwise the subtitle list is replaced
     * with one configuration per track, in array order.
     */
    public SourceBuilder setTextTracks(@Nullable TextTrack[] textTracks) {
        Assertions.checkState(!buildCalled);
        if (textTracks != null && textTracks.length > 0) {
            List<MediaItem.SubtitleConfiguration> subs = new ArrayList<>();
            for (TextTrack textTrack : textTracks) {
                subs.add(Source.buildSubtitle(textTrack));
            }
            getMediaItemBuilder().setSubtitleConfigurations(subs);
        }
        return this;
    }

    public SourceBuilder setMediaItem(@Nullable MediaItem mediaItem) {
        // Only allowed before any media item builder exists. A call to setUrl, setUri,
        // setDrmParams or setTextTracks creates one, and so does the copy constructor, after which
        // this check fails. A null argument leaves the builder unset.
        Assertions.checkState(!buildCalled && this.mediaItemBuilder == null);
        if (mediaItem != null) {
            this.mediaItemBuilder = mediaItem.buildUpon();
        }
        return this;
    }

    public SourceBuilder setMediaItemBuilder(@Nullable MediaItem.Builder mediaItemBuilder) {
        // Same precondition as setMediaItem. The caller's builder object is stored, not copied, so
        // later changes the caller makes to it reach this Source.
        Assertions.checkState(!buildCalled && this.mediaItemBuilder == null);
        if (mediaItemBuilder != null) {
            this.mediaItemBuilder = mediaItemBuilder;
        }
        return this;
    }

    public SourceBuilder setImaDaiProperties(@Nullable ImaDaiProperties imaDaiProperties) {
        Assertions.checkState(!buildCalled);
        this.imaDaiProperties = imaDaiProperties;
        return this;
    }

    /**
     * Properties are created only when all three arguments are non-null; otherwise any earlier
     * value is kept, not cleared.
     */
    public SourceBuilder setMuxProperties(@Nullable Map<String, Object> mediaMetadata, @Nullable String environmentKey, @Nullable View videoSurfaceView) {
        Assertions.checkState(!buildCalled);
        if (mediaMetadata != null && environmentKey != null && videoSurfaceView != null) {
            this.muxProperties = new Source.MuxProperties(new MuxData(mediaMetadata), environmentKey, videoSurfaceView);
        }
        return this;
    }

    public SourceBuilder setContentType(int contentType) {
        Assertions.checkState(!buildCalled);
        this.contentType = contentType;
        return this;
    }

    public SourceBuilder setShouldPlayOffline(boolean shouldPlayOffline) {
        Assertions.checkState(!buildCalled);
        this.shouldPlayOffline = shouldPlayOffline;
        return this;
    }

    public SourceBuilder setOfflineLicense(String offlineLicense) {
        Assertions.checkState(!buildCalled);
        this.offlineLicense = offlineLicense;
        return this;
    }

    public SourceBuilder setPreviewBIFUrl(@Nullable String previewBIFUrl) {
        Assertions.checkState(!buildCalled);
        // Null clears the preview URI; any other string is parsed as it stands.
        this.previewBIFUri = previewBIFUrl == null ? null : Uri.parse(previewBIFUrl);
        return this;
    }

    /**
     * Null or an empty array keeps the previous list. Otherwise each URL is parsed in order into a
     * new list.
     */
    public SourceBuilder setPreviewVttTrackUrls(@Nullable String[] previewVttTrackUrls) {
        Assertions.checkState(!buildCalled);
        int count = (previewVttTrackUrls == null) ? 0 : previewVttTrackUrls.length;
        if (count > 0) {
            List<Uri> list = new ArrayList<>(count);
            for (String previewVttTrackUrl : previewVttTrackUrls) {
                list.add(Uri.parse(previewVttTrackUrl));
            }
            this.previewVttTrackUris = list;
        }
        return this;
    }

    public SourceBuilder setAudioThumbnailUrl(@Nullable String audioThumbnailUrl) {
        Assertions.checkState(!buildCalled);
        this.audioThumbnailUri = audioThumbnailUrl == null ? null : Uri.parse(audioThumbnailUrl);
        return this;
    }

    public SourceBuilder setAudioTitle(String audioTitle) {
        Assertions.checkState(!buildCalled);
        this.audioTitle = audioTitle;
        return this;
    }

    public SourceBuilder setResumePosition(long resumePosition) {
        Assertions.checkState(!buildCalled);
        this.resumePosition = resumePosition;
        return this;
    }

    public SourceBuilder setLimitedSeekRange(LimitedSeekRange limitedSeekRange) {
        Assertions.checkState(!buildCalled);
        this.limitedSeekRange = limitedSeekRange;
        return this;
    }

    public Source build() {
        // The media item builder is updated and built before the state check, so the DAI URI
        // rewrite happens even on a call that then throws. The check also requires that a URI was
        // set, because without one the built item has no localConfiguration.
        MediaItem mediaItem = updateMediaItemBuilder().build();
        Assertions.checkState(!buildCalled && mediaItem.localConfiguration != null);
        buildCalled = true;
        return new Source(id, extension, mediaItem, imaDaiProperties, muxProperties,
                contentType, shouldPlayOffline, offlineLicense, previewBIFUri, previewVttTrackUris,
                audioThumbnailUri, audioTitle, resumePosition, limitedSeekRange);
    }

    private MediaItem.Builder updateMediaItemBuilder() {
        if (imaDaiProperties != null) {
            // VOD streams use the content source ID and live streams use the asset key. For
            // example, VOD with content source ID "123" gives the URI "imadai:123". A null key
            // fails the check and overrides any URI set earlier.
            String assetKey = imaDaiProperties.isVod() ? imaDaiProperties.getContentSourceId() : imaDaiProperties.getAssetKey();
            Assertions.checkState(assetKey != null);
            getMediaItemBuilder().setUri(SCHEME_DAI + assetKey);
        }
        return getMediaItemBuilder();
    }

    /**
     * Creating the builder here on first use is what later makes setMediaItem and
     * setMediaItemBuilder fail their precondition.
     */
    private MediaItem.Builder getMediaItemBuilder() {
        if (mediaItemBuilder == null) {
            mediaItemBuilder = new MediaItem.Builder();
        }
        return mediaItemBuilder;
    }
}
