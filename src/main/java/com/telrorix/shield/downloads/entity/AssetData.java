/*
 * Holds the persisted record for one downloaded asset, stored in Realm and converted to and from
 * JSON with Gson. Download state is kept as the enum's name string, which Realm can store, with
 * the enum value cached in an ignored field. Images and subtitles are kept as JSON strings and
 * parsed on demand into cached maps. The typed setters update both the stored string and the cache
 * together, so reads stay consistent as long as changes go through them.
 */
package com.telrorix.shield.downloads.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AssetData extends RealmObject {
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    @SerializedName("language")
    private String language;

    @SerializedName("quality")
    private String quality;

    @SerializedName("localFileUri")
    private String localFileUri;

    @SerializedName("progress")
    private Double downloadProgress;

    @SerializedName("downloadId")
    private String downloadId;

    @SerializedName("downloadState")
    private String downloadState;

    @Ignore
    private transient DownloadState downloadStateEnum;

    @SerializedName("offlineLicenseId")
    private String offlineLicense;

    @SerializedName("expiryDate")
    private Long expiryDate;

    @SerializedName("playTime")
    private Long playTime;

    @SerializedName("extraData")
    private String extraData;

    @SerializedName("images")
    private String images;

    /**
     * Parsed form of images, excluded from Realm and rebuilt from the JSON string on demand.
     */
    @Ignore
    private Map<String, String> imagesMap;

    @SerializedName("subtitles")
    private String subtitles;

    @Ignore
    private Map<String, String> subtitlesMap;

    public AssetData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getLocalFileUri() {
        return localFileUri;
    }

    public void setLocalFileUri(String localFileUri) {
        this.localFileUri = localFileUri;
    }

    public Double getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(Double downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public DownloadState getDownloadState() {
        // Rebuilds the cache lazily, for example after Realm or Gson loaded only the string.
        // valueOf throws IllegalArgumentException if the stored name matches no DownloadState
        // constant.
        if (downloadStateEnum == null && downloadState != null)
            downloadStateEnum = DownloadState.valueOf(downloadState);
        return downloadStateEnum;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadStateEnum = downloadState;
        // Writes the constant's name so the persisted string and the cached enum stay in step;
        // null clears both.
        this.downloadState = downloadState != null ? downloadState.name() : null;
    }

    public String getOfflineLicense() {
        return offlineLicense;
    }

    public void setOfflineLicense(String offlineLicense) {
        this.offlineLicense = offlineLicense;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setPlayTime(Long playTime) {
        this.playTime = playTime;
    }

    public Long getPlayTime() {
        return playTime;
    }

    public void setExtra(String extraData) {
        this.extraData = extraData;
    }

    public String getExtra() {
        return extraData;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getImages() {
        return images;
    }

    public Map<String, String> getImagesMap() {
        // The cache is filled once for each setImages. If images is changed later by something
        // else, the old map is still returned.
        if (images != null && imagesMap == null) {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            // A JSON object such as {"k":"v"} yields a one-entry map, while a malformed string
            // throws JsonSyntaxException.
            imagesMap = new Gson().fromJson(images, type);
        }
        return imagesMap;
    }

    public void setImages(String images) {
        this.images = images;
        // Parses right away so a malformed JSON string fails here.
        imagesMap = null;
        getImagesMap();
    }

    public Map<String, String> getSubtitlesMap() {
        if (subtitles != null && subtitlesMap == null) {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            subtitlesMap = new Gson().fromJson(subtitles, type);
        }
        return subtitlesMap;
    }

    public void setSubtitles(String subtitles) {
        this.subtitles = subtitles;
        // Clearing the cache first forces getSubtitlesMap to reparse the new string instead of
        // returning the old map; a null string leaves the map null.
        subtitlesMap = null;
        getSubtitlesMap();
    }

    /**
     * Convert this instance to a JSON string.
     * @return {@link String} - AssetData serialized to JSON
     */
    public String toJson() {
        // A managed object reads its values through Realm rather than from its own fields, so it
        // is first copied into a detached instance that Gson can read field by field.
        if (isManaged()) {
            return getRealm().copyFromRealm(this).toJson();
        }
        return new Gson().toJson(this);
    }

    public static AssetData fromJson(String json) {
        // Produces an unmanaged instance; downloadStateEnum stays null until getDownloadState
        // derives it from the downloadState string.
        return new Gson().fromJson(json, AssetData.class);
    }
}
