/*
 * Sends heartbeat requests for a player at a server-chosen interval and reports each outcome to a
 * listener. start sets the listener and runs makeCall. Each run reads realm and apiKey, gets an
 * auth token and posts a body built from the player state; success schedules the next run through
 * a Handler message. A 401 triggers one forced token refresh and a retry. Selected HTTP codes or a
 * BeaconException report an error and stop, and other failures retry after the last interval.
 */
package com.telrorix.video.beacon;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.telrorix.player.common.Logger;
import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.beacon.api.BeaconAPI;
import com.telrorix.video.beacon.entity.BeaconError;
import com.telrorix.video.beacon.entity.BeaconRequestBody;
import com.telrorix.video.beacon.entity.StoreKeys;
import com.google.android.exoplayer2.ExoPlayer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class BeaconRequester {
    private static final String TAG = BeaconRequester.class.getSimpleName();

    /**
     * Used as the heartbeat delay until the first successful response replaces it.
     */
    private static final long DEFAULT_BEACON_INTERVAL_MS = 5000;

    public enum PlaybackType {
        VOD, LIVE
    }

    private final ExoPlayer player;
    private final PlaybackType playbackType;
    private final String beaconServiceUrl;
    private final String authServiceUrl;

    private final Storage storage;
    private final AuthenticationProvider authProvider;
    private final String appHeader = "dice";

    /**
     * Updated from each successful response and reused as the retry delay after non-fatal
     * failures.
     */
    private long beaconIntervalMs = DEFAULT_BEACON_INTERVAL_MS;

    /**
     * Non-null and not disposed means a heartbeat is in flight; makeCall checks this so runs never
     * overlap.
     */
    private Disposable subscription;
    private final Handler handler;

    private BeaconAPI endpoint;

    private final Map<String, String> headers;

    private final Integer contentId;

    private final UUID cid;

    private BeaconListener listener;

    public BeaconRequester(RNDiceAppContext context,
                           ExoPlayer player,
                           Integer contentId,
                           PlaybackType playbackType,
                           String beaconServiceUrl,
                           String authServiceUrl,
                           Map<String, String> headers,
                           UUID cid) {
        this.player = player;
        this.contentId = contentId;
        this.playbackType = playbackType;
        this.beaconServiceUrl = beaconServiceUrl;
        this.authServiceUrl = authServiceUrl;
        this.headers = headers;
        authProvider = new AuthenticationProvider(context, authServiceUrl);
        storage = new Storage(context);
        endpoint = createBeaconEndpoint();
        this.cid = cid;
        // Handler(Callback) binds to the Looper of the constructing thread, so construction needs
        // a thread with a Looper. Every message, whatever its contents, just triggers makeCall.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                makeCall();
                return false;
            }
        });
    }

    /**
     * The "/" is appended because Retrofit resolves endpoint paths against a base URL ending in a
     * slash; the logging interceptor at NONE records nothing.
     */
    private BeaconAPI createBeaconEndpoint() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        Retrofit retrofitBeacon = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(beaconServiceUrl + "/")
                .client(client)
                .build();
        return retrofitBeacon.create(BeaconAPI.class);
    }

    public void start(BeaconListener listener) {
        this.listener = listener;
        makeCall();
    }

    private void makeCall() {
        Logger.d(TAG, "makeCall()");
        // A run already in flight wins, and this call is dropped rather than queued.
        if (subscription != null && !subscription.isDisposed()) {
            return;
        }
        // Playback position in seconds, only sent for VOD
        final Integer position = playbackType == PlaybackType.VOD
                ? (int) (player.getCurrentPosition() / 1000) : null;
        // Clears any pending scheduled run, so the only next run is the one this call's outcome
        // schedules.
        handler.removeCallbacksAndMessages(null);

        subscription = getKeys()
                .subscribeOn(Schedulers.io())
                .flatMap(keys -> authProvider.getToken(false).flatMap(authToken -> {
                    // The first field is 2 for VOD and 3 for LIVE. The timestamp is taken when the
                    // token arrives, while position was captured earlier. Example: 65,432 ms of
                    // playback gives position 65.
                    BeaconRequestBody body = new BeaconRequestBody(playbackType == PlaybackType.VOD ? 2 : 3,
                            System.currentTimeMillis(), contentId, cid.toString(), position);
                    // keys.first is realm and keys.second is apiKey, as paired in getKeys.
                    return endpoint.heartbeat("Bearer " + authToken, keys.first, keys.second,
                            appHeader, body)
                            .onErrorResumeNext(throwable -> {
                                // Only a 401 gets one forced refresh and a second heartbeat; an
                                // error from the retry or the refresh goes straight to the error
                                // handler below.
                                if (throwable instanceof HttpException
                                        && ((HttpException)throwable).code() == 401) {
                                    Logger.d(TAG, "makeCall() refreshing token");
                                    return authProvider.getToken(true).flatMap(renewedAuthToken -> {
                                        Logger.d(TAG, "makeCall() token refreshed");
                                        return endpoint.heartbeat("Bearer " + renewedAuthToken, keys.first,
                                                keys.second, appHeader, body);
                                    });
                                }
                                return Observable.error(throwable);
                            });
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(beaconResponse -> {
                            // The server interval is in seconds, so 10 becomes 10000 ms before the
                            // next run is scheduled.
                            beaconIntervalMs = beaconResponse.getHeartbeatInterval() * 1000;
                            handler.sendEmptyMessageDelayed(0, beaconIntervalMs);
                            if (listener != null) {
                                listener.onBeaconOk();
                            }
                        }, throwable -> {
                            Logger.w(TAG, "makeCall() ", throwable);
                            // Clearing the subscription lets the next scheduled makeCall pass its
                            // in-flight guard.
                            if (subscription != null) {
                                subscription.dispose();
                                subscription = null;
                            }
                            boolean isError = false;
                            if (throwable instanceof HttpException) {
                                HttpException exception = (HttpException) throwable;
                                // Only these codes are treated as fatal; any other HTTP code is
                                // retried.
                                isError = exception.code() == BeaconError.VIDEO_FORBIDDEN_ACCESS
                                        || exception.code() == BeaconError.VIDEO_FORBIDDEN_TERRITORY
                                        || exception.code() == BeaconError.REFRESH_TOKEN_EXPIRED
                                        || exception.code() == BeaconError.CONFLICT;
                            } else if (throwable instanceof BeaconException) {
                                isError = true;
                            }
                            if (isError) {
                                if (listener != null) {
                                    // The cast is reached only for an HttpException, because
                                    // isError is set just in the HttpException and BeaconException
                                    // branches. A BeaconException is mapped to VIDEO_ERROR.
                                    listener.onBeaconError(BeaconError.error(throwable instanceof BeaconException ? BeaconError.VIDEO_ERROR :
                                            ((HttpException) throwable).code()));
                                }
                                // The listener is notified before stop, because stop nulls it.
                                stop();
                            } else {
                                // For example, a network failure or a 500 repeats the heartbeat
                                // after the current interval.
                                handler.sendEmptyMessageDelayed(0, beaconIntervalMs);
                            }
                        }, () -> {
                            // Completion follows onNext before the delayed message fires, so
                            // clearing here stops the next run from being blocked by the finished
                            // subscription.
                            if (subscription != null) {
                                subscription.dispose();
                                subscription = null;
                            }
                        }
                );
    }

    private Observable<Pair<String, String>> getKeys() {
        return storage.getKeys(Arrays.asList(StoreKeys.realm.name(),
                                            StoreKeys.apiKey.name()))
                .map(keys -> new Pair<>(keys.get(StoreKeys.realm.name()),
                                        keys.get(StoreKeys.apiKey.name())));
    }

    public void stop() {
        Logger.d(TAG, "stop()");
        // The listener is cleared first, so callbacks delivered after stop report nothing.
        listener = null;
        handler.removeCallbacksAndMessages(null);
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    public interface BeaconListener {
        void onBeaconOk();
        void onBeaconError(BeaconError error);
    }
}
