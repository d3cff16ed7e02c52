/*
 * Holds the settings for an IMA DAI stream: an asset key, content source and video ids,
 * credentials, a fallback uri and a language. Alongside them sit ad tag parameters and a validity
 * window that setters can replace later. The constructor is package-private, so instances are made
 * within this package. equals and hashCode cover all ten fields, including the mutable ones.
 * Replacing the ad tag parameters therefore changes equality and the hash.
 */
package com.alletec.doris.entity;

import android.net.Uri;

import com.google.android.exoplayer2.util.Util;

public class ImaDaiProperties {
    private final String assetKey;
    private final String contentSourceId;
    private final String videoId;
    private final String authToken;
    private final String apiKey;
    private final Uri fallbackUri;
    private final String language;

    /**
     * These three fields are the only mutable state. Changing them while an instance sits in a
     * hash-based collection changes its hash.
     */
    private AdTagParameters adTagParameters;
    private long adTagParametersValidFrom;
    private long adTagParametersValidUntil;

    ImaDaiProperties(String assetKey,
                     String contentSourceId,
                     String videoId,
                     String authToken,
                     String apiKey,
                     Uri fallbackUri,
                     String language,
                     AdTagParameters adTagParameters,
                     long adTagParametersValidFrom,
                     long adTagParametersValidUntil) {

        this.assetKey = assetKey;
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.authToken = authToken;
        this.apiKey = apiKey;
        this.fallbackUri = fallbackUri;
        this.language = language;
        this.adTagParameters = adTagParameters;
        this.adTagParametersValidFrom = adTagParametersValidFrom;
        this.adTagParametersValidUntil = adTagParametersValidUntil;
    }

    public String getAssetKey() {
        return assetKey;
    }

    public String getContentSourceId() {
        return contentSourceId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Uri getFallbackUri() {
        return fallbackUri;
    }

    /**
     * Decides VOD purely from a missing asset key. Any non-null asset key counts as live, whatever
     * ids are set. With all fields null, the result is still true.
     */
    public boolean isVod() {
        return assetKey == null;
    }

    public String getLanguage() {
        return language;
    }

    public AdTagParameters getAdTagParameters() {
        return adTagParameters;
    }

    public void setAdTagParameters(AdTagParameters adTagParameters) {
        this.adTagParameters = adTagParameters;
    }

    public long getAdTagParametersValidFrom() {
        return adTagParametersValidFrom;
    }

    public void setAdTagParametersValidFrom(long adTagParametersValidFrom) {
        this.adTagParametersValidFrom = adTagParametersValidFrom;
    }

    public long getAdTagParametersValidUntil() {
        return adTagParametersValidUntil;
    }

    public void setAdTagParametersValidUntil(long adTagParametersValidUntil) {
        this.adTagParametersValidUntil = adTagParametersValidUntil;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity shortcut before comparing fields one by one.
        if (this == obj) {
            return true;
        }
        // The instanceof test also rejects null.
        if (!(obj instanceof ImaDaiProperties)) {
            return false;
        }
        ImaDaiProperties that = (ImaDaiProperties) obj;
        // Util.areEqual treats two nulls as equal, so unset optional fields match each other.
        return Util.areEqual(this.assetKey, that.assetKey)
                && Util.areEqual(this.contentSourceId, that.contentSourceId)
                && Util.areEqual(this.videoId, that.videoId)
                && Util.areEqual(this.authToken, that.authToken)
                && Util.areEqual(this.apiKey, that.apiKey)
                && Util.areEqual(this.fallbackUri, that.fallbackUri)
                && Util.areEqual(this.language, that.language)
                && Util.areEqual(this.adTagParameters, that.adTagParameters)
                && this.adTagParametersValidFrom == that.adTagParametersValidFrom
                && this.adTagParametersValidUntil == that.adTagParametersValidUntil;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over the same fields equals uses; a null field contributes
        // 0.
        int result = (assetKey != null ? assetKey.hashCode() : 0);
        result = 31 * result + (contentSourceId != null ? contentSourceId.hashCode() : 0);
        result = 31 * result + (videoId != null ? videoId.hashCode() : 0);
        result = 31 * result + (authToken != null ? authToken.hashCode() : 0);
        result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
        result = 31 * result + (fallbackUri != null ? fallbackUri.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (adTagParameters != null ? adTagParameters.hashCode() : 0);
        // Folds each 64-bit long into an int by XORing its upper and lower halves, as
        // Long.hashCode does.
        result = 31 * result + (int) (adTagParametersValidFrom ^ (adTagParametersValidFrom >>> 32));
        result = 31 * result + (int) (adTagParametersValidUntil ^ (adTagParametersValidUntil >>> 32));
        return result;
    }
}
