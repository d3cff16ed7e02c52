/*
 * A Retrofit interface: refreshToken returns an RxJava Observable that, once subscribed, POSTs the
 * body to the refresh path relative to Retrofit's base URL, sends the authorization, realm, API
 * key and X-App values as headers, and emits the parsed response.
 */
package com.telrorix.video.beacon.api;

import com.telrorix.video.beacon.entity.RefreshTokenBody;
import com.telrorix.video.beacon.entity.RefreshTokenResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Renews the user's token with the refresh token.
 */
public interface AuthenticationAPI {

    @POST("api/v2/token/refresh")
    Observable<RefreshTokenResponse> refreshToken(@Header("Authorization") String authorization,
                                                  @Header("Realm") String realm,
                                                  @Header("x-api-key") String apiKey,
                                                  @Header("X-App") String app,
                                                  @Body RefreshTokenBody body);
}
