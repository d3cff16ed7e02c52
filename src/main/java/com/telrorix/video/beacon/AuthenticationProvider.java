/*
 * Reads the stored auth and refresh tokens through Storage and hands out the auth token,
 * refreshing it on request. getToken fails with BeaconException unless both tokens are present.
 * With forceRefresh it calls the refresh endpoint using the stored realm and apiKey, then stores
 * the new token next to the unchanged refresh token. A 401 or 404 from refresh deletes both tokens
 * and still fails, and a 429 keeps the current token.
 */
package com.telrorix.video.beacon;

import android.util.Pair;

import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.beacon.api.AuthenticationAPI;
import com.telrorix.video.beacon.entity.RefreshTokenBody;
import com.telrorix.video.beacon.entity.RefreshTokenResponse;
import com.telrorix.video.beacon.entity.StoreKeys;
import com.telrorix.video.beacon.entity.VOID;

import io.reactivex.Observable;

import java.util.Arrays;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuthenticationProvider {
    private static final String TAG = AuthenticationProvider.class.getSimpleName();

    private final Storage storage;
    private final String appHeader = "dice";

    private final String baseUrl;

    public AuthenticationProvider(RNDiceAppContext context, String authServiceUrl) {
        baseUrl = authServiceUrl;
        storage = new Storage(context);
    }

    /**
     * A new OkHttp and Retrofit client is built on every call, and its logging interceptor is set
     * to NONE, so it records nothing; the "/" is appended because Retrofit resolves endpoint paths
     * relative to a base URL ending in a slash.
     */
    private AuthenticationAPI getAuthAPI() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl + "/")
                .client(client)
                .build()
                .create(AuthenticationAPI.class);
    }

    /**
     * Example: with both tokens stored, getToken(false) emits the stored auth token without any
     * network call, while getToken(true) emits whatever refreshToken produces.
     */
    public Observable<String> getToken(boolean forceRefresh) {
        return getTokens().flatMap(tokens -> {
            String authorizationToken = tokens != null ? tokens.first : null;
            String refreshToken = tokens != null ? tokens.second : null;
            // Both tokens must be present; if either is missing the stream errors, and nothing is
            // fetched or refreshed.
            if (authorizationToken != null && refreshToken != null) {
                if (forceRefresh) {
                    return refreshToken(authorizationToken, refreshToken);
                } else {
                    return Observable.just(authorizationToken);
                }
            } else {
                return Observable.error(new BeaconException("Authentication error"));
            }
        });
    }

    /**
     * Keys absent from storage come back as null map lookups, so either side of the Pair may be
     * null.
     */
    private Observable<Pair<String, String>> getTokens() {
        return storage.getKeys(Arrays.asList(StoreKeys.authToken.name(), StoreKeys.refresh.name()))
                .map(keys -> new Pair<>(keys.get(StoreKeys.authToken.name()),
                                        keys.get(StoreKeys.refresh.name())));
    }

    private Observable<VOID> removeTokensFromDefaults() {
        return storage.removeKeys(Arrays.asList(StoreKeys.authToken.name(), StoreKeys.refresh.name()));
    }

    /**
     * Both keys are written in one multiSet call, so the auth and refresh tokens are always stored
     * together.
     */
    private Observable<VOID> storeTokens(String authorizationToken, String refreshToken) {
        HashMap<String, String> tokens = new HashMap<>();
        tokens.put(StoreKeys.authToken.name(), authorizationToken);
        tokens.put(StoreKeys.refresh.name(), refreshToken);
        return storage.storeKeys(tokens);
    }

    /**
     * realm and apiKey are read again from storage on each refresh. The auth token is sent with a
     * "Bearer " prefix, while any "Bearer " prefix on the refresh token is stripped before it goes
     * into the body.
     */
    private Observable<String> refreshToken(String authorizationToken, String refreshToken) {
        return storage.getKeys(Arrays.asList(StoreKeys.realm.name(), StoreKeys.apiKey.name()))
                .flatMap(keys -> {
                    String realm = keys.get(StoreKeys.realm.name());
                    String apiKey = keys.get(StoreKeys.apiKey.name());
                    return getAuthAPI().refreshToken("Bearer " + authorizationToken, realm,
                            apiKey, appHeader, new RefreshTokenBody(refreshToken.replace("Bearer ", "")))
                            .map(RefreshTokenResponse::getToken)
                            .onErrorResumeNext(throwable -> {
                                if (throwable instanceof HttpException) {
                                    HttpException exception = (HttpException) throwable;
                                    // Only client errors are examined here; 5xx responses fall
                                    // through to the plain rethrow below.
                                    if (exception.code() >= 400 && exception.code() < 500) {
                                        // For 401 or 404 the tokens are removed first and the
                                        // original error is emitted afterwards. Later getToken
                                        // calls then fail with BeaconException until new tokens
                                        // are stored.
                                        if (exception.code() == 401 || exception.code() == 404) {
                                            return removeTokensFromDefaults()
                                                    .flatMap(v -> Observable.error(throwable));
                                        } else if (exception.code() == 429) {
                                            // Rate limited: keep using the current token
                                            return Observable.just(authorizationToken);
                                        }
                                    }
                                }
                                // Any other failure, including non-HTTP errors and other 4xx
                                // codes, propagates unchanged and the stored tokens are left as
                                // they were.
                                return Observable.error(throwable);
                            }).flatMap(token -> storeTokens(token, refreshToken).map(v -> token));
                });
    }
}
