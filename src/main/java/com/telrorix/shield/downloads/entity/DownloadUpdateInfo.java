/*
 * Carries one progress or state change for a downloaded asset, with an optional expiry date and
 * error, and converts to and from JSON with Gson, where the asset ID is written under the key id.
 */
package com.telrorix.shield.downloads.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Download progress and state update for an asset.
 *
 */
public class DownloadUpdateInfo {
    @SerializedName("id")
    private String assetId;

    @SerializedName("progress")
    private Double progress;

    @SerializedName("state")
    private DownloadState state;

    @SerializedName("expiryDate")
    private Long expiryDate;

    /**
     * Has no SerializedName, so Gson uses the field name error for it.
     */
    private Throwable error;

    public DownloadUpdateInfo(String assetId, Double progress, DownloadState state) {
        this(assetId, progress, state, null, null);
    }

    public DownloadUpdateInfo(String assetId, Double progress, DownloadState state, Long expiryDate) {
        this(assetId, progress, state, expiryDate, null);
    }

    /**
     * The shorter constructors delegate here with a null expiry date and error, so either may be
     * null on any instance. Progress is a nullable Double as well.
     */
    public DownloadUpdateInfo(String assetId, Double progress, DownloadState state, Long expiryDate, Throwable error) {
        this.assetId = assetId;
        this.progress = progress;
        this.state = state;
        this.expiryDate = expiryDate;
        this.error = error;
    }

    public String getAssetId() {
        return assetId;
    }

    public Double getProgress() {
        return progress;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public DownloadState getState() {
        return state;
    }

    public Throwable getError() {
        return error;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static DownloadUpdateInfo fromJson(String json) {
        return new Gson().fromJson(json, DownloadUpdateInfo.class);
    }
}
