// Stand-in for the IMA SDK's ImaSdkFactory, for its server-side (DAI) streams only. The served SDK
// requests a stream through a web view from Google's ad servers, neither of which exists here. This
// stand-in answers a stream request plainly: the stream URL of the setting ima.dai.stream.url (a
// server on this machine), the ad breaks of ima.dai.cue.points ("start-end" in ms, comma separated),
// and the IMA events of those breaks as the player's position crosses them (CUEPOINTS_CHANGED,
// AD_BREAK_STARTED, STARTED, PAUSED, RESUMED, COMPLETED, AD_BREAK_ENDED). Without the setting, or
// without an asset key or content source id, the request fails with an ad error. Objects of the
// SDK's interfaces are plain proxies that keep what they are given.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A StreamSession made for each createAdsLoader call holds the listeners, cue points and poll
 * state, answers requestStream on the main looper and drives the player; every other SDK object
 * here is a map-backed proxy made by bean.
 */
public class ImaSdkFactory {
    public static final String STREAM_URL_PROPERTY = "ima.dai.stream.url";
    public static final String CUE_POINTS_PROPERTY = "ima.dai.cue.points";

    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Unset settings read as null, false or zero in this stub, whereas the SDK's settings start
     * from defaults, such as auto-playing ad breaks being on.
     */
    public ImaSdkSettings createImaSdkSettings() {
        return bean(ImaSdkSettings.class, new HashMap<>());
    }

    public static StreamDisplayContainer createStreamDisplayContainer(ViewGroup adContainer, VideoStreamPlayer player) {
        Map<String, Object> values = new HashMap<>();
        values.put("AdContainer", adContainer);
        values.put("VideoStreamPlayer", player);
        return bean(StreamDisplayContainer.class, values);
    }

    public StreamRequest createLiveStreamRequest(String assetKey, String apiKey) {
        Map<String, Object> values = new HashMap<>();
        values.put("AssetKey", assetKey);
        values.put("ApiKey", apiKey);
        return bean(StreamRequest.class, values);
    }

    public StreamRequest createVodStreamRequest(String contentSourceId, String videoId, String apiKey) {
        Map<String, Object> values = new HashMap<>();
        values.put("ContentSourceId", contentSourceId);
        values.put("VideoId", videoId);
        values.put("ApiKey", apiKey);
        return bean(StreamRequest.class, values);
    }

    /**
     * The context and settings are ignored here, though the SDK uses them to set up its loader;
     * only the container's player is kept.
     */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, StreamDisplayContainer container) {
        return new StreamSession(container.getVideoStreamPlayer()).adsLoader;
    }

    /** An object of the interface whose setters keep values and whose getters give them back. */
    @SuppressWarnings("unchecked")
    static <T> T bean(Class<T> type, Map<String, Object> values) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("toString")) {
                return type.getSimpleName() + values;
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.equals("equals")) {
                return proxy == args[0];
            } else if (name.startsWith("set") && args != null && args.length == 1) {
                values.put(name.substring(3), args[0]);
                return null;
            }
            String key = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
            Object value = values.get(key);
            Class<?> returnType = method.getReturnType();
            if (value == null && returnType == boolean.class) {
                return false;
            } else if (value == null && (returnType == int.class || returnType == long.class)) {
                return returnType == int.class ? (Object) 0 : (Object) 0L;
            } else if (value == null && (returnType == double.class || returnType == float.class)) {
                return returnType == double.class ? (Object) 0d : (Object) 0f;
            }
            return value;
        });
    }

    /** One stream request and the stream manager of its answer. */
    private static final class StreamSession {
        private static final long POLL_MS = 250;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final VideoStreamPlayer player;
        private final List<AdsLoader.AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
        private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
        private final List<CuePoint> cuePoints = new ArrayList<>();
        private final Map<String, Object> cuePlayed = new HashMap<>();
        private final AdsLoader adsLoader;
        private final StreamManager streamManager;
        private int currentCue = -1;
        private long lastPositionMs = -1;
        private boolean adPaused;

        StreamSession(VideoStreamPlayer player) {
            this.player = player;
            adsLoader = (AdsLoader) Proxy.newProxyInstance(AdsLoader.class.getClassLoader(), new Class<?>[]{AdsLoader.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "addAdsLoadedListener": loadedListeners.add((AdsLoader.AdsLoadedListener) args[0]); break;
                            case "removeAdsLoadedListener": loadedListeners.remove(args[0]); break;
                            case "addAdErrorListener": errorListeners.add((AdErrorEvent.AdErrorListener) args[0]); break;
                            case "removeAdErrorListener": errorListeners.remove(args[0]); break;
                            case "requestStream": handler.post(() -> answer((StreamRequest) args[0])); return "stand-in";
                            case "release": handler.removeCallbacksAndMessages(null); break;
                            default: break;
                        }
                        return null;
                    });
            streamManager = (StreamManager) Proxy.newProxyInstance(StreamManager.class.getClassLoader(), new Class<?>[]{StreamManager.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "addAdEventListener": eventListeners.add((AdEvent.AdEventListener) args[0]); break;
                            case "removeAdEventListener": eventListeners.remove(args[0]); break;
                            case "addAdErrorListener": errorListeners.add((AdErrorEvent.AdErrorListener) args[0]); break;
                            case "removeAdErrorListener": errorListeners.remove(args[0]); break;
                            case "init": init(); break;
                            case "destroy": handler.removeCallbacksAndMessages(null); break;
                            // A fixed id, where the SDK gives the id that the ad server assigned
                            // to the stream.
                            case "getStreamId": return "stand-in-stream";
                            case "getCuePoints": return new ArrayList<>(cuePoints);
                            case "getPreviousCuePointForStreamTimeMs": return previousCue((Long) args[0]);
                            // Conversions between stream time and content time fall through to
                            // this default, unlike the SDK, which maps between the two around ad
                            // breaks.
                            default: break;
                        }
                        return null;
                    });
        }

        private void answer(StreamRequest request) {
            String url = System.getProperty(STREAM_URL_PROPERTY);
            if (url == null || (request.getAssetKey() == null && request.getContentSourceId() == null)) {
                AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.UNKNOWN_ERROR, "No stream for this request");
                Map<String, Object> values = new HashMap<>();
                values.put("Error", error);
                for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                    listener.onAdError(bean(AdErrorEvent.class, values));
                }
                return;
            }
            String cues = System.getProperty(CUE_POINTS_PROPERTY, "");
            for (String cue : cues.split(",")) {
                if (!cue.trim().isEmpty()) {
                    String[] bounds = cue.trim().split("-");
                    cuePoints.add(cuePoint(cuePoints.size(), Long.parseLong(bounds[0]), Long.parseLong(bounds[1])));
                }
            }
            Map<String, Object> values = new HashMap<>();
            values.put("StreamManager", streamManager);
            for (AdsLoader.AdsLoadedListener listener : loadedListeners) {
                listener.onAdsManagerLoaded(bean(AdsManagerLoadedEvent.class, values));
            }
            // An empty subtitle list is passed, where the SDK passes the subtitles named in the
            // stream's answer.
            player.loadUrl(url, new ArrayList<>());
        }

        private CuePoint cuePoint(int index, long startMs, long endMs) {
            Map<String, Object> values = new HashMap<>();
            values.put("StartTimeMs", startMs);
            values.put("EndTimeMs", endMs);
            values.put("StartTime", startMs / 1000d);
            values.put("EndTime", endMs / 1000d);
            cuePlayed.put(String.valueOf(index), values);
            return bean(CuePoint.class, values);
        }

        private void init() {
            event(AdEvent.AdEventType.CUEPOINTS_CHANGED, null);
            handler.postDelayed(this::poll, POLL_MS);
        }

        private CuePoint previousCue(long positionMs) {
            CuePoint previous = null;
            for (CuePoint cuePoint : cuePoints) {
                if (cuePoint.getStartTimeMs() <= positionMs) {
                    previous = cuePoint;
                }
            }
            return previous;
        }

        /**
         * Ad breaks are found by polling the content position every 250 ms, and no LOADED,
         * AD_PROGRESS or quartile events are sent, though the SDK sends these for each ad.
         */
        @SuppressWarnings("unchecked")
        private void poll() {
            VideoProgressUpdate progress = player.getContentProgress();
            if (progress != VideoProgressUpdate.VIDEO_TIME_NOT_READY) {
                long positionMs = progress.getCurrentTimeMs();
                int cue = -1;
                for (int i = 0; i < cuePoints.size(); i++) {
                    CuePoint cuePoint = cuePoints.get(i);
                    if (!cuePoint.isPlayed() && positionMs >= cuePoint.getStartTimeMs() && positionMs < cuePoint.getEndTimeMs()) {
                        cue = i;
                    }
                }
                if (currentCue < 0 && cue >= 0) {
                    currentCue = cue;
                    player.onAdBreakStarted();
                    event(AdEvent.AdEventType.AD_BREAK_STARTED, null);
                    event(AdEvent.AdEventType.STARTED, ad(cue));
                } else if (currentCue >= 0 && cue != currentCue) {
                    ((Map<String, Object>) cuePlayed.get(String.valueOf(currentCue))).put("Played", true);
                    event(AdEvent.AdEventType.COMPLETED, ad(currentCue));
                    event(AdEvent.AdEventType.AD_BREAK_ENDED, null);
                    event(AdEvent.AdEventType.CUEPOINTS_CHANGED, null);
                    player.onAdBreakEnded();
                    currentCue = -1;
                    adPaused = false;
                } else if (currentCue >= 0 && (positionMs == lastPositionMs) != adPaused) {
                    adPaused = !adPaused;
                    event(adPaused ? AdEvent.AdEventType.PAUSED : AdEvent.AdEventType.RESUMED, ad(currentCue));
                }
                lastPositionMs = positionMs;
            }
            handler.postDelayed(this::poll, POLL_MS);
        }

        private Ad ad(int cue) {
            CuePoint cuePoint = cuePoints.get(cue);
            Map<String, Object> pod = new HashMap<>();
            // Each break is reported as one ad, 1 of 1, with a made-up id, where the SDK gives the
            // server's ads and their positions in the pod.
            pod.put("AdPosition", 1);
            pod.put("TotalAds", 1);
            Map<String, Object> values = new HashMap<>();
            values.put("AdId", "stand-in-ad-" + cue);
            values.put("Duration", (cuePoint.getEndTimeMs() - cuePoint.getStartTimeMs()) / 1000d);
            values.put("AdPodInfo", bean(AdPodInfo.class, pod));
            return bean(Ad.class, values);
        }

        private void event(AdEvent.AdEventType type, Ad ad) {
            Map<String, Object> values = new HashMap<>();
            values.put("Type", type);
            values.put("Ad", ad);
            AdEvent event = bean(AdEvent.class, values);
            for (AdEvent.AdEventListener listener : eventListeners) {
                listener.onAdEvent(event);
            }
        }
    }
}
