/*
 * Immutable holder for one video tile: a thumbnail URL, a title, a subtitle and a map of
 * related-video data. The constructor keeps the given map reference, so the getter returns that
 * same map without copying it.
 */
package com.alletec.doris.ui.entity;

import java.util.Map;

public class VideoTile {

  private final String thumbnailUrl;
  private final String title;
  private final String subtitle;
  private final Map<String, Object> relatedVideo;

  public VideoTile(
      String thumbnailUrl, String title, String subtitle, Map<String, Object> relatedVideo) {
    this.thumbnailUrl = thumbnailUrl;
    this.title = title;
    this.subtitle = subtitle;
    this.relatedVideo = relatedVideo;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  public String getTitle() {
    return title;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public Map<String, Object> getRelatedVideo() {
    return relatedVideo;
  }
}
