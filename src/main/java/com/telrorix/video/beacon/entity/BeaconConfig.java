/*
 * Holds endpoint settings read from the JSON keys url, authUrl and headers, and converts them to
 * and from JSON with Gson. fromMap first turns any map into such JSON.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class BeaconConfig {
   @SerializedName("url")
   private String url;

   @SerializedName("authUrl")
   private String authUrl;

   @SerializedName("headers")
   private Map<String, String> headers;

   public String getUrl() {
      return url;
   }

   public String getAuthUrl() {
      return authUrl;
   }

   public Map<String, String> getHeaders() {
      return headers;
   }

   public String toJson() {
      return new Gson().toJson(this);
   }

   /**
    * Round-trips through JSON, so map keys bind to fields by their SerializedName names and absent
    * keys leave fields null.
    */
   public static BeaconConfig fromMap(Map map) {
      return fromJson(new Gson().toJson(map));
   }

   public static BeaconConfig fromJson(String json) {
      return new Gson().fromJson(json, BeaconConfig.class);
   }
}
