/*
 * Gson fills the single field from the JSON key heartbeatInterval; a missing key leaves it 0.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

public class BeaconResponse {
   /**
    * Seconds until the next heartbeat.
    */
   @SerializedName("heartbeatInterval")
   private int heartbeatInterval;

   public int getHeartbeatInterval() {
      return heartbeatInterval;
   }
}
