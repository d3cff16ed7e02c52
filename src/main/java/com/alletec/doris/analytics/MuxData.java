/*
 * Turns a loosely typed playback map into the Mux SDK's player and video metadata objects. Each
 * value is read by a fixed key and kept only if it already has the expected Java type; otherwise
 * it becomes null. Player data requires an environment key, while video data is built whenever the
 * map exists. Equality and hash code follow the map alone.
 */
package com.alletec.doris.analytics;

import android.content.Context;

import com.alletec.doris.ExoDorisLibraryInfo;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

import java.util.Map;
import java.util.Objects;

public class MuxData {

    private static final String DEFAULT_PLAYER_NAME = "ExoDoris";

    private static final String KEY_VIDEO_TITLE = "videoTitle";
    private static final String KEY_VIDEO_ID = "videoId";
    private static final String KEY_VIDEO_SERIES = "videoSeries";
    private static final String KEY_VIDEO_DURATION = "videoDuration";
    private static final String KEY_VIDEO_IS_LIVE = "videoIsLive";
    private static final String KEY_VIDEO_STREAM_TYPE = "videoStreamType";
    private static final String KEY_VIDEO_CDN = "videoCdn";

    private static final String KEY_PLAYER_NAME = "playerName";
    private static final String KEY_SUB_PROPERTY_ID = "subPropertyId";
    private static final String KEY_EXPERIMENT_NAME = "experimentName";

    private static final String KEY_ENV_KEY = "envKey";
    private static final String KEY_USER_ID = "viewerUserId";

    /**
     * May be null, in which case both getters return null.
     */
    private final Map<String, Object> playbackData;

    public MuxData(Map<String, Object> playbackData) {
        this.playbackData = playbackData;
    }

    public CustomerPlayerData getCustomerPlayerData(Context context) {
        if (playbackData == null) {
            return null;
        }
        // Stays null when envKey is missing or is not a String, so callers then receive no player
        // data at all.
        CustomerPlayerData customerPlayerData = null;
        String envKey = castToString(playbackData.get(KEY_ENV_KEY));
        if (envKey != null) {
            customerPlayerData = new CustomerPlayerData();
            customerPlayerData.setEnvironmentKey(envKey);
            customerPlayerData.setViewerUserId(castToString(playbackData.get(KEY_USER_ID)));
            // Falls back to the default name when the key is missing or its value is not a String.
            customerPlayerData.setPlayerName(castToString(playbackData.get(KEY_PLAYER_NAME)) != null ? castToString(playbackData.get(KEY_PLAYER_NAME)) : DEFAULT_PLAYER_NAME);
            // Each call re-reads constants.json through ExoDorisLibraryInfo, and the version may
            // be null if that read fails.
            customerPlayerData.setPlayerVersion(new ExoDorisLibraryInfo(context).getVersion());
            customerPlayerData.setSubPropertyId(castToString(playbackData.get(KEY_SUB_PROPERTY_ID)));
            customerPlayerData.setExperimentName(castToString(playbackData.get(KEY_EXPERIMENT_NAME)));
        }
        return customerPlayerData;
    }

    public CustomerVideoData getCustomerVideoData(String videoSourceUrl) {
        if (playbackData == null) {
            return null;
        }
        CustomerVideoData customerVideoData = new CustomerVideoData();
        customerVideoData.setVideoTitle(castToString(playbackData.get(KEY_VIDEO_TITLE)));
        customerVideoData.setVideoId(castToString(playbackData.get(KEY_VIDEO_ID)));
        customerVideoData.setVideoSeries(castToString(playbackData.get(KEY_VIDEO_SERIES)));
        customerVideoData.setVideoDuration(castToLong(playbackData.get(KEY_VIDEO_DURATION)));
        customerVideoData.setVideoIsLive(castToBoolean(playbackData.get(KEY_VIDEO_IS_LIVE)));
        customerVideoData.setVideoStreamType(castToString(playbackData.get(KEY_VIDEO_STREAM_TYPE)));
        customerVideoData.setVideoCdn(castToString(playbackData.get(KEY_VIDEO_CDN)));
        // The source URL comes from the caller, not from the map.
        customerVideoData.setVideoSourceUrl(videoSourceUrl);
        return customerVideoData;
    }

    @Override
    public boolean equals(Object obj) {
        // isAssignableFrom also accepts subclasses, so a subclass instance with an equal map
        // compares equal.
        if (obj == null || !MuxData.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final MuxData other = (MuxData) obj;
        return Objects.equals(this.playbackData, other.playbackData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(playbackData);
    }

    private String castToString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    /**
     * A Double is truncated toward zero, so 12.9 becomes 12; an Integer or any other type yields
     * null.
     */
    private Long castToLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Double) {
            return ((Double) value).longValue();
        }
        return null;
    }

    /**
     * Only real Boolean values count; the string "true" gives null.
     */
    private Boolean castToBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return null;
    }
}
