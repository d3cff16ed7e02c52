/*
 * Describes one playable item: an ExoPlayer MediaItem plus ad, analytics, offline, preview, audio,
 * resume and seek-limit settings, all fixed at construction. The package-private constructor
 * resolves a content type of -1 from the item's uri and mime type, and exposes the preview list
 * read-only. Static helpers build a source from a bare uri through SourceBuilder. Others turn text
 * track data into ExoPlayer subtitle configurations, with a mime type chosen from the file name.
 * isImaSsai and isImaCsai classify ad insertion, with server-side IMA properties taking precedence
 * over a client-side ads configuration.
 */
package com.alletec.doris.entity;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alletec.doris.analytics.MuxData;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.List;

/**
 * The media to be played by the player.
 * Consists of MediaItem instance and player configuration.
 * <p>
 * Use {@link SourceBuilder} to instantiate.
 */
public class Source {

    private final String id;
    private final String extension;

    /**
     * media item to be played
     */
    private final MediaItem mediaItem;

    /**
     * ima properties
     */
    private final ImaDaiProperties imaDaiProperties;
    /**
     * Null when no Mux analytics settings were given.
     */
    private final MuxProperties muxProperties;

    /**
     * How the media should be interpreted. Inferred from the media item's uri and mime type
     * when passed as -1.
     */
    private final int contentType;

    private final boolean shouldPlayOffline;

    private final String offlineLicense;

    /**
     * Optional preview image sources: one BIF uri and any number of VTT track uris.
     */
    private final Uri previewBIFUri;
    private final List<Uri> previewVttTrackUris;

    private final Uri audioThumbnailUri;
    private final String audioTitle;

    /**
     * -1 means no resume position, as hasResumePosition checks.
     */
    private final long resumePosition;
    private final LimitedSeekRange limitedSeekRange;

    /**
     * Server-side insertion is decided solely by the presence of DAI properties.
     */
    public static boolean isImaSsai(Source source) {
        return source != null && source.getImaDaiProperties() != null;
    }

    /**
     * A source with DAI properties is never client-side, even if its media item also has an ads
     * configuration. Otherwise the ads configuration must be non-null. This reads
     * localConfiguration directly, so the media item is expected to carry one.
     */
    public static boolean isImaCsai(Source source) {
        return source != null && !isImaSsai(source) &&
                source.getMediaItem().localConfiguration.adsConfiguration != null;
    }

    /**
     * Builds a source with only the media item set; every other field takes whatever SourceBuilder
     * applies by default.
     */
    public static Source fromUri(String url) {
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(url)
                .build();
        return new SourceBuilder().setMediaItem(mediaItem).build();
    }

    public static Source fromUri(Uri uri) {
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .build();
        return new SourceBuilder().setMediaItem(mediaItem).build();
    }

    /**
     * Delegates to the uri overload with the track's uri, name and ISO code.
     */
    public static MediaItem.SubtitleConfiguration buildSubtitle(TextTrack subtitle) {
        return buildSubtitle(subtitle.getUri(), subtitle.getName(), subtitle.getIsoCode());
    }

    /**
     * Picks the mime type from the last path segment's ending, ignoring case. For example,
     * "subs/EN.SRT" gives SubRip and "captions.ttml" gives TTML. Anything else, including a uri
     * with no path, falls back to WebVTT. The match has no dot, so a segment ending in "xsrt" also
     * counts as SubRip.
     */
    public static MediaItem.SubtitleConfiguration buildSubtitle(Uri uri, String name, String isoCode) {
        MediaItem.SubtitleConfiguration.Builder builder = new MediaItem.SubtitleConfiguration.Builder(uri);
        String lastPath = uri.getLastPathSegment();
        final String mime;
        if (lastPath != null) {
            if (lastPath.toLowerCase().endsWith("srt")) {
                mime = MimeTypes.APPLICATION_SUBRIP;
            } else if (lastPath.toLowerCase().endsWith("ttml")) {
                mime = MimeTypes.APPLICATION_TTML;
            } else {
                mime = MimeTypes.TEXT_VTT;
            }
        } else {
            mime = MimeTypes.TEXT_VTT;
        }
        // Zero selection and role flags keep the track from being marked default, forced or with
        // any role. The ISO code becomes the language and the name becomes the label.
        return builder
                .setMimeType(mime)
                .setLanguage(isoCode)
                .setSelectionFlags(0)
                .setRoleFlags(0)
                .setLabel(name)
                .build();
    }

    Source(@NonNull String id,
                  @NonNull String extension,
                  @NonNull MediaItem mediaItem,
                  @Nullable ImaDaiProperties imaDaiProperties,
                  @Nullable MuxProperties muxProperties,
                  int contentType,
                  boolean shouldPlayOffline,
                  @Nullable String offlineLicense,
                  @Nullable Uri previewBIFUri,
                  @NonNull List<Uri> previewVttTrackUris,
                  @Nullable Uri audioThumbnailUri,
                  @Nullable String audioTitle,
                  long resumePosition,
                  @Nullable LimitedSeekRange limitedSeekRange) {
        this.id = id;
        this.extension = extension;
        this.mediaItem = mediaItem;
        this.imaDaiProperties = imaDaiProperties;
        this.muxProperties = muxProperties;
        // -1 means infer: for example, a uri ending in .m3u8 resolves to HLS through ExoPlayer's
        // Util. Any other value is kept as given.
        this.contentType = contentType == -1 ? Util.inferContentTypeForUriAndMimeType(
                mediaItem.localConfiguration.uri, mediaItem.localConfiguration.mimeType)
                : contentType;
        this.shouldPlayOffline = shouldPlayOffline;
        this.offlineLicense = offlineLicense;
        this.previewBIFUri = previewBIFUri;
        // Collections.unmodifiableList wraps rather than copies, so callers cannot modify it
        // through this source. Later changes to the list passed in still show through.
        this.previewVttTrackUris = Collections.unmodifiableList(previewVttTrackUris);
        this.audioThumbnailUri = audioThumbnailUri;
        this.audioTitle = audioTitle;
        this.resumePosition = resumePosition;
        this.limitedSeekRange = limitedSeekRange;
    }

    /**
     * To get media's id.
     *
     * @return String with media id.
     */
    public String getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * To get media's url.
     *
     * @return String with media url.
     */
    public String getUrl() {
        // Both uri accessors read the media item's local configuration, so they need an item built
        // with a uri.
        return getMediaItem().localConfiguration.uri.toString();
    }

    public Uri getUri() {
        return getMediaItem().localConfiguration.uri;
    }


    @NonNull
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Nullable
    public ImaDaiProperties getImaDaiProperties() {
        return imaDaiProperties;
    }

    @Nullable
    public MuxProperties getMuxProperties() {
        return muxProperties;
    }

    public int getContentType() {
        return contentType;
    }

    /**
     * Returns if the media should be played offline.
     *
     * @return A {@code boolean}.
     */
    public boolean shouldPlayOffline() {
        return shouldPlayOffline;
    }

    @Nullable
    public String getOfflineLicense() {
        return offlineLicense;
    }

    @Nullable
    public Uri getPreviewBIFUri() {
        return previewBIFUri;
    }

    @NonNull
    public List<Uri> getPreviewVttTrackUris() {
        return previewVttTrackUris;
    }

    /**
     * To get audio thumbnail image Uri.
     *
     * @return audio's thumbnail uri
     */
    @Nullable
    public Uri getAudioThumbnailUri() {
        return audioThumbnailUri;
    }

    /**
     * To get audio title.
     *
     * @return String audio's title
     */
    @Nullable
    public String getAudioTitle() {
        return audioTitle;
    }

    /**
     * To get previous playback position.
     *
     * @return long position
     */
    public long getResumePosition() {
        return resumePosition;
    }

    /**
     * Is resume position specified.
     *
     * @return boolean when it's true then position needs to be get through
     * {@link #getResumePosition()}
     */
    public boolean hasResumePosition() {
        // Any value other than the -1 sentinel counts as set, including 0.
        return resumePosition != -1L;
    }

    /**
     * Returns the seek limit of the content, or {@code null} if not limited.
     *
     * @return limited seek range.
     */
    @Nullable
    public LimitedSeekRange getLimitedSeekRange() {
        return limitedSeekRange;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Source)) {
            return false;
        }
        Source that = (Source) obj;
        // Compares every field; the media item and DAI properties use their own equals, and null
        // optional fields match each other.
        return Util.areEqual(this.id, that.id)
                && Util.areEqual(this.extension, that.extension)
                && Util.areEqual(this.mediaItem, that.mediaItem)
                && Util.areEqual(this.imaDaiProperties, that.imaDaiProperties)
                && Util.areEqual(this.muxProperties, that.muxProperties)
                && this.contentType == that.contentType
                && this.shouldPlayOffline == that.shouldPlayOffline
                && Util.areEqual(this.offlineLicense, that.offlineLicense)
                && Util.areEqual(this.previewBIFUri, that.previewBIFUri)
                && Util.areEqual(this.previewVttTrackUris, that.previewVttTrackUris)
                && Util.areEqual(this.audioThumbnailUri, that.audioThumbnailUri)
                && Util.areEqual(this.audioTitle, that.audioTitle)
                && this.resumePosition == that.resumePosition
                && Util.areEqual(this.limitedSeekRange, that.limitedSeekRange);

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (extension != null ? extension.hashCode() : 0);
        // The media item and preview list are hashed without null checks, since the constructor
        // takes both as non-null.
        result = 31 * result + mediaItem.hashCode();
        result = 31 * result + (imaDaiProperties != null ? imaDaiProperties.hashCode() : 0);
        result = 31 * result + (muxProperties != null ? muxProperties.hashCode() : 0);
        result = 31 * result + contentType;
        result = 31 * result + (shouldPlayOffline ? 1 : 0);
        result = 31 * result + (offlineLicense != null ? offlineLicense.hashCode() : 0);
        result = 31 * result + (previewBIFUri != null ? previewBIFUri.hashCode() : 0);
        result = 31 * result + previewVttTrackUris.hashCode();
        result = 31 * result + (audioThumbnailUri != null ? audioThumbnailUri.hashCode() : 0);
        result = 31 * result + (audioTitle != null ? audioTitle.hashCode() : 0);
        result = 31 * result + (int) (resumePosition ^ (resumePosition >>> 32));
        result = 31 * result + (limitedSeekRange != null ? limitedSeekRange.hashCode() : 0);
        return result;
    }

    /**
     * Groups Mux analytics data with an id string and the view playback renders into.
     */
    public static final class MuxProperties {
        private final MuxData muxData;
        private final String uuid;
        private final View videoSurfaceView;

        public MuxProperties(MuxData muxData, String uuid, View videoSurfaceView) {
            this.muxData = muxData;
            this.uuid = uuid;
            this.videoSurfaceView = videoSurfaceView;
        }

        public MuxData getMuxData() {
            return muxData;
        }

        public String getUuid() {
            return uuid;
        }

        public View getVideoSurfaceView() {
            return videoSurfaceView;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof MuxProperties)) {
                return false;
            }
            MuxProperties that = (MuxProperties) obj;
            // The view is compared by identity, not equals, while the data and uuid compare by
            // value.
            return Util.areEqual(this.muxData, that.muxData)
                    && this.videoSurfaceView == that.videoSurfaceView
                    && Util.areEqual(this.uuid, that.uuid);
        }

        @Override
        public int hashCode() {
            // muxData and videoSurfaceView must be non-null here, while a null uuid contributes 0.
            int result = this.muxData.hashCode();
            result = 31 * result + (this.uuid != null ? this.uuid.hashCode() : 0);
            result = 31 * result + this.videoSurfaceView.hashCode();
            return result;
        }
    }
}
