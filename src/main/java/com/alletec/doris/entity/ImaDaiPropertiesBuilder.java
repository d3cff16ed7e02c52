package com.alletec.doris.entity;

import android.net.Uri;

import com.google.android.exoplayer2.util.Assertions;

/**
 * Single-use builder: each setter and build throw IllegalStateException once build has been
 * called. Fields left unset stay null, or 0 for the validity timestamps.
 */
public final class ImaDaiPropertiesBuilder {

    private String assetKey;
    private String contentSourceId;
    private String videoId;
    private String authToken;
    private String apiKey;
    private Uri fallbackUri;
    private String language;
    private AdTagParameters adTagParameters;
    private long adTagParametersValidFrom;
    private long adTagParametersValidUntil;

    /*
     * Indicates whether {@link #build()} has been called.
     * */
    private boolean buildCalled;

    /* Sets the asset key in order to configure the IMA DAI SDK for a livestream. */
    public ImaDaiPropertiesBuilder setAssetKey(String assetKey) {
        Assertions.checkState(!buildCalled);
        this.assetKey = assetKey;
        return this;
    }

    /* Sets the content source id in order to configure the IMA DAI SDK for a VOD stream. */
    public ImaDaiPropertiesBuilder setContentSourceId(String contentSourceId) {
        Assertions.checkState(!buildCalled);
        this.contentSourceId = contentSourceId;
        return this;
    }

    /* Sets the video id in order to configure the IMA DAI SDK for a VOD stream. */
    public ImaDaiPropertiesBuilder setVideoId(String videoId) {
        Assertions.checkState(!buildCalled);
        this.videoId = videoId;
        return this;
    }

    /* Sets the auth token. */
    public ImaDaiPropertiesBuilder setAuthToken(String authToken) {
        Assertions.checkState(!buildCalled);
        this.authToken = authToken;
        return this;
    }

    /* Sets the api key. */
    public ImaDaiPropertiesBuilder setApiKey(String apiKey) {
        Assertions.checkState(!buildCalled);
        this.apiKey = apiKey;
        return this;
    }

    /**
     * <p>
     * Sets the fallback url of the stream; {@code null} clears it.
     * </p>
     */
    public ImaDaiPropertiesBuilder setFallbackUrl(String fallbackUrl) {
        Assertions.checkState(!buildCalled);
        // The text is parsed with Uri.parse only when it is not null, so null leaves no fallback
        // uri at all.
        this.fallbackUri = fallbackUrl == null ? null : Uri.parse(fallbackUrl);
        return this;
    }

    /* Sets the language for ads localisation. */
    public ImaDaiPropertiesBuilder setLanguage(String language) {
        Assertions.checkState(!buildCalled);
        this.language = language;
        return this;
    }

    /* Sets the ad tag parameters. */

    public ImaDaiPropertiesBuilder setAdTagParameters(AdTagParameters adTagParameters) {
        Assertions.checkState(!buildCalled);
        this.adTagParameters = adTagParameters;
        return this;
    }

    /* Sets the timestamp from which an ad tag parameter is considered valid. */
    public ImaDaiPropertiesBuilder setAdTagParametersValidFrom(long adTagParametersValidFrom) {
        Assertions.checkState(!buildCalled);
        this.adTagParametersValidFrom = adTagParametersValidFrom;
        return this;
    }

    /**
     * Sets the timestamp until which the ad tag parameters are considered valid.
     */
    public ImaDaiPropertiesBuilder setAdTagParametersValidUntil(long adTagParametersValidUntil) {
        Assertions.checkState(!buildCalled);
        this.adTagParametersValidUntil = adTagParametersValidUntil;
        return this;
    }

    public ImaDaiProperties build() {
        // Disallow re-use of the builder.
        Assertions.checkState(!buildCalled);
        // Set before constructing, so any later call on this builder fails its state check.
        buildCalled = true;
        return new ImaDaiProperties(assetKey,
                contentSourceId, videoId, authToken, apiKey, fallbackUri, language,
                adTagParameters, adTagParametersValidFrom, adTagParametersValidUntil);
    }
}
