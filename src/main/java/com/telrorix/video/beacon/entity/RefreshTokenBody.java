/*
 * Wraps a refresh token as the single JSON field refreshToken for Gson serialization.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenBody {

   @SerializedName("refreshToken")
   private String refreshToken;

   public RefreshTokenBody(final String refreshToken) {
      this.refreshToken = refreshToken;
   }
}
