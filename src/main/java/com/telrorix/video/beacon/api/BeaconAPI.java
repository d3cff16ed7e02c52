/*
 * A Retrofit interface whose heartbeat Observable, once subscribed, POSTs the request body to the
 * heartbeat path under the base URL with the same four headers as the token refresh and emits the
 * parsed BeaconResponse.
 */
package com.telrorix.video.beacon.api;

import com.telrorix.video.beacon.entity.BeaconRequestBody;
import com.telrorix.video.beacon.entity.BeaconResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The playback heartbeat of the beacon service.
 */
public interface BeaconAPI {

    @POST("api/v2/beacon/heartbeat")
    Observable<BeaconResponse> heartbeat(@Header("Authorization") String authorization,
                                         @Header("Realm") String realm,
                                         @Header("x-api-key") String apiKey,
                                         @Header("X-App") String app,
                                         @Body BeaconRequestBody body);
}
