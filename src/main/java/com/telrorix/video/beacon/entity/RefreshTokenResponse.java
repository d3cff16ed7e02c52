/*
 * Gson reads the JSON key authorisationToken into token; when it is absent, getToken returns null.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenResponse {
   @SerializedName("authorisationToken")
   private String token;

   public String getToken() {
      return token;
   }
}
