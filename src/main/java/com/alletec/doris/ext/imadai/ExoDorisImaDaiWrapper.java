/*
 * Drives an IMA DAI stream for a Source and links the IMA SDK to the ExoDorisImaDaiPlayer. The
 * constructor builds an AdsLoader whose display container uses the inner videoStreamPlayer, then
 * registers this object for loaded and error events and as the player's callback.
 * requestAndPlayAds sends a VOD or live stream request. onAdsManagerLoaded keeps and initialises
 * the StreamManager, and the URL IMA then gives through loadUrl is loaded into the player as a
 * copy of the source without DAI properties. Ad events reach the ExoDorisImaDaiListener along with
 * the current cue points, and each event rechecks the validity of the ad tag parameters.
 */
package com.alletec.doris.ext.imadai;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.ImaDaiProperties;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.imadai.entity.AdInfo;
import com.alletec.doris.ext.imadai.entity.ImaLanguage;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.google.android.exoplayer2.C;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a Source's IMA DAI stream: requests it from IMA, loads the stream URL IMA gives back into
 * the player (or the fallback URL when the request fails), passes IMA's ad events and cue points
 * on, and asks for new ad tag parameters when the current ones are outside their validity window.
 */
public class ExoDorisImaDaiWrapper implements AdsLoader.AdsLoadedListener, AdEvent.AdEventListener,
        AdErrorEvent.AdErrorListener, ExoDorisImaDaiPlayerCallback {

    private final ExoDorisImaDaiPlayer player;
    private final ImaSdkFactory sdkFactory;
    private final AdsLoader adsLoader;
    private final ExoDorisImaDaiListener listener;
    /**
     * Registered by IMA through videoStreamPlayer; each callback receives the timed text that the
     * player reports to onUserTextReceived.
     */
    private final List<VideoStreamPlayer.VideoStreamPlayerCallback> playerCallbacks = new ArrayList<>();

    @Nullable
    private Source source;
    /**
     * Passed on to the player when the stream or the fallback loads.
     */
    private boolean resetPosition;
    @Nullable
    private StreamManager streamManager;
    /**
     * True once a stream or fallback URL has gone to the player; until then, content progress
     * reports not ready and an ad error may switch to the fallback.
     */
    private boolean streamLoaded;
    /**
     * Keeps checkAdTagParametersValidity from asking again until replaceAdTagParameters clears it.
     */
    private boolean adTagParametersRequested;

    public ExoDorisImaDaiWrapper(Context context, ExoDorisImaDaiPlayer player, ViewGroup adUiContainer,
                                 @Nullable ImaLanguage language) {
        this.player = player;
        sdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings settings = sdkFactory.createImaSdkSettings();
        if (language != null) {
            settings.setLanguage(language.getIsoCode());
        }
        // videoStreamPlayer is a field initializer, so it is already set when this constructor
        // body runs, even though it is declared further down.
        adsLoader = sdkFactory.createAdsLoader(context, settings,
                ImaSdkFactory.createStreamDisplayContainer(adUiContainer, videoStreamPlayer));
        adsLoader.addAdsLoadedListener(this);
        adsLoader.addAdErrorListener(this);
        // The listener starts with the player's ad handler and gets the StreamManager later, in
        // onAdsManagerLoaded.
        listener = new ExoDorisImaDaiListener(player.getImaAdHandler());
        player.setExoDorisImaPlayerCallback(this);
    }

    public void requestAndPlayAds(Source source, boolean resetPosition) {
        this.source = source;
        this.resetPosition = resetPosition;
        // Cleared so that an error on this new request can still lead to the fallback.
        streamLoaded = false;
        ImaDaiProperties properties = source.getImaDaiProperties();
        // VOD requests name a content source and a video, while live requests name an asset key.
        StreamRequest request = properties.isVod()
                ? sdkFactory.createVodStreamRequest(properties.getContentSourceId(), properties.getVideoId(), properties.getApiKey())
                : sdkFactory.createLiveStreamRequest(properties.getAssetKey(), properties.getApiKey());
        if (properties.getAuthToken() != null) {
            request.setAuthToken(properties.getAuthToken());
        }
        if (properties.getAdTagParameters() != null) {
            request.setAdTagParameters(toMap(properties.getAdTagParameters()));
        }
        // The check runs before sending, so parameters already outside their window ask for new
        // ones at once; the request still carries the current ones.
        checkAdTagParametersValidity();
        adsLoader.requestStream(request);
    }

    public void replaceAdTagParameters(AdTagParameters adTagParameters, long validFrom, long validUntil) {
        // Before requestAndPlayAds has set a source, there is nothing to update.
        if (source == null) {
            return;
        }
        ImaDaiProperties properties = source.getImaDaiProperties();
        // Stored on the source's properties, so the next validity check uses the new window, and
        // clearing the flag allows a new request when that window ends.
        properties.setAdTagParameters(adTagParameters);
        properties.setAdTagParametersValidFrom(validFrom);
        properties.setAdTagParametersValidUntil(validUntil);
        adTagParametersRequested = false;
        // With no StreamManager yet, or with null parameters, the new values are only stored on
        // the properties, where a later requestAndPlayAds reads them.
        if (streamManager != null && adTagParameters != null) {
            streamManager.replaceAdTagParameters(toMap(adTagParameters));
        }
    }

    public void release() {
        // The listeners are removed before destroy so that no IMA event reaches this object
        // afterwards.
        if (streamManager != null) {
            streamManager.removeAdEventListener(this);
            streamManager.removeAdErrorListener(this);
            streamManager.destroy();
            streamManager = null;
        }
        adsLoader.removeAdsLoadedListener(this);
        adsLoader.removeAdErrorListener(this);
        adsLoader.release();
        listener.release();
        playerCallbacks.clear();
        // After this, the player's seeks and timed text no longer reach this object.
        player.setExoDorisImaPlayerCallback(null);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        streamManager = event.getStreamManager();
        listener.setStreamManager(streamManager);
        streamManager.addAdEventListener(this);
        streamManager.addAdErrorListener(this);
        // After init, IMA sends the stream URL through videoStreamPlayer.loadUrl.
        streamManager.init();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        listener.onAdEvent(adEvent, getAdInfo());
        checkAdTagParametersValidity();
    }

    /**
     * A failed request plays the fallback URL, when the source has one.
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        listener.onAdError(adErrorEvent);
        // Falls back only before any URL has loaded; an error once the stream plays leaves it
        // playing.
        if (!streamLoaded && source != null && source.getImaDaiProperties().getFallbackUri() != null) {
            loadStream(source.getImaDaiProperties().getFallbackUri().toString());
        }
    }

    /**
     * Seeking over an ad break that has not played plays the break first.
     */
    @Override
    public void onSeek(int windowIndex, long positionMs) {
        long seekPositionMs = positionMs;
        if (streamManager != null) {
            // For example, with an unplayed cue at 60000 ms, a current position of 30000 ms and a
            // seek to 120000 ms, playback goes to 60000 ms. If the position is already past the
            // cue start, the seek goes where it was asked.
            CuePoint cuePoint = streamManager.getPreviousCuePointForStreamTimeMs(positionMs);
            if (cuePoint != null && !cuePoint.isPlayed() && player.getExoPlayer().getCurrentPosition() < cuePoint.getStartTimeMs()) {
                seekPositionMs = cuePoint.getStartTimeMs();
            }
        }
        player.getExoPlayer().seekTo(windowIndex, seekPositionMs);
    }

    @Override
    public void onUserTextReceived(String userText) {
        for (VideoStreamPlayer.VideoStreamPlayerCallback callback : playerCallbacks) {
            callback.onUserTextReceived(userText);
        }
    }

    private void loadStream(String url) {
        streamLoaded = true;
        // Loads a copy of the source with its DAI properties removed and the given URL in their
        // place.
        player.loadImaStream(new SourceBuilder(source).setImaDaiProperties(null).setUrl(url).build(), resetPosition);
    }

    private AdInfo getAdInfo() {
        // With no StreamManager, the AdInfo holds empty arrays.
        List<CuePoint> cuePoints = streamManager == null ? new ArrayList<>() : streamManager.getCuePoints();
        long[] times = new long[cuePoints.size()];
        boolean[] played = new boolean[cuePoints.size()];
        for (int i = 0; i < cuePoints.size(); i++) {
            times[i] = cuePoints.get(i).getStartTimeMs();
            played[i] = cuePoints.get(i).isPlayed();
        }
        return new AdInfo(times, played);
    }

    /**
     * Asks once, until new ones come, when now is outside the ad tag parameters' validity window,
     * in epoch seconds (a bound of 0 or less is open).
     */
    private void checkAdTagParametersValidity() {
        if (source == null || adTagParametersRequested) {
            return;
        }
        ImaDaiProperties properties = source.getImaDaiProperties();
        // Epoch seconds, the same unit as the validity bounds.
        long now = System.currentTimeMillis() / 1000;
        long validFrom = properties.getAdTagParametersValidFrom();
        long validUntil = properties.getAdTagParametersValidUntil();
        // For example, with validFrom 0 and validUntil 1000, a time of 1001 triggers a request,
        // while any time up to 1000 does not.
        if ((validFrom > 0 && now < validFrom) || (validUntil > 0 && now > validUntil)) {
            adTagParametersRequested = true;
            // The current position is passed along, so the new parameters can be matched to where
            // playback is.
            listener.onRequireAdTagParameters(player.getExoPlayer().getCurrentPosition());
        }
    }

    /**
     * The parameters as IMA's ad tag keys: the field names in snake case (custParams is cust_params).
     */
    private static Map<String, String> toMap(AdTagParameters adTagParameters) {
        Gson gson = new Gson();
        // The Gson round trip turns each field into a map entry; Gson leaves null fields out of
        // the JSON by default, so unset parameters are not sent.
        Map<String, String> fields = gson.fromJson(gson.toJson(adTagParameters), new TypeToken<Map<String, String>>() {}.getType());
        Map<String, String> parameters = new HashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // An underscore goes before each capital and the whole key is lowercased, so aB
            // becomes a_b.
            parameters.put(field.getKey().replaceAll("([A-Z])", "_$1").toLowerCase(), field.getValue());
        }
        return parameters;
    }

    private final VideoStreamPlayer videoStreamPlayer = new VideoStreamPlayer() {
        @Override
        public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
            // IMA's stream URL loads the same way as the fallback, which marks the stream as
            // loaded.
            loadStream(url);
        }

        @Override
        public void addCallback(VideoStreamPlayerCallback callback) {
            playerCallbacks.add(callback);
        }

        @Override
        public void removeCallback(VideoStreamPlayerCallback callback) {
            playerCallbacks.remove(callback);
        }

        @Override
        public void onAdBreakStarted() {
        }

        @Override
        public void onAdBreakEnded() {
        }

        @Override
        public void onAdPeriodStarted() {
        }

        @Override
        public void onAdPeriodEnded() {
        }

        @Override
        public void pause() {
            player.pause();
        }

        @Override
        public void resume() {
            player.play();
        }

        @Override
        public void seek(long positionMs) {
            // Seeks from IMA go straight to ExoPlayer, without the cue point snapping that onSeek
            // applies.
            player.getExoPlayer().seekTo(positionMs);
        }

        @Override
        public VideoProgressUpdate getContentProgress() {
            long duration = player.getExoPlayer().getDuration();
            // Before a URL is loaded, or while the duration is unknown, IMA is told that the time
            // is not ready.
            if (!streamLoaded || duration == C.TIME_UNSET) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
            return new VideoProgressUpdate(player.getExoPlayer().getCurrentPosition(), duration);
        }

        @Override
        public int getVolume() {
            // ExoPlayer volume runs from 0.0 to 1.0 and IMA's from 0 to 100, so 0.5 becomes 50.
            return Math.round(player.getExoPlayer().getVolume() * 100);
        }
    };
}
