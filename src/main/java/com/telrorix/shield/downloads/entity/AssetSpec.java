/*
 * Describes an asset to be downloaded, carrying its identity, source URL, display data and an
 * ActionToken, and round-trips through JSON with Gson. Unlike AssetData, images and subtitles are
 * kept here as maps, so they serialize as nested JSON objects rather than as strings.
 */
package com.telrorix.shield.downloads.entity;

import com.telrorix.shield.drm.entity.ActionToken;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Specification / Meta information of media asset.
 *
 */
public class AssetSpec {

  @SerializedName("id")
  private String id;

  @SerializedName("title")
  private String title;

  @SerializedName("url")
  private String url;

  @SerializedName("extraData")
  private String extraData;

  @SerializedName("images")
  private Map<String, String> images;

  @SerializedName("subtitles")
  private Map<String, String> subtitles;

  @SerializedName("actionToken")
  private ActionToken actionToken;

  /**
   * The argument order puts url before title, unlike the field order, so swapping them still
   * compiles but stores each value in the other's field.
   */
  public AssetSpec(String id, String url, String title, String extra, Map<String, String> images, Map<String, String> subtitles, ActionToken actionToken) {
    this.id = id;
    this.title = title;
    this.url = url;
    this.extraData = extra;
    this.images = images;
    this.subtitles = subtitles;
    this.actionToken = actionToken;
  }

  public String getUrl() {
    return url;
  }

  public String getTitle() {
    return title;
  }

  public String getId() {
    return id;
  }

  public String getExtraData() {
    return extraData;
  }

  public Map<String, String> getImages() {
    return images;
  }

  public Map<String, String> getSubtitles() {
    return subtitles;
  }

  public ActionToken getActionToken() {
    return actionToken;
  }

  public String toJson() {
    return new Gson().toJson(this);
  }

  public static AssetSpec fromJson(String json) {
    return new Gson().fromJson(json, AssetSpec.class);
  }
}
