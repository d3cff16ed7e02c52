/*
 * Carries the fields of a beacon request, which Gson serializes under the keys action, startedAt,
 * progress, video and cid.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

public class BeaconRequestBody {

   @SerializedName("action")
   private int action;

   @SerializedName("startedAt")
   private long startedAt;

   /**
    * Boxed so it can be null; with Gson's default settings a null progress is then left out of the
    * JSON.
    */
   @SerializedName("progress")
   private Integer progressSeconds;

   @SerializedName("video")
   private int videoId;

   @SerializedName("cid")
   private String cid;

   public BeaconRequestBody(final int action, final long startedAt, final int videoId, final String cid, final Integer progressSeconds) {
      this.action = action;
      this.startedAt = startedAt;
      this.progressSeconds = progressSeconds;
      this.videoId = videoId;
      this.cid = cid;
   }
}
