/*
 * Reads the ima map once in the constructor and hands the values out through getters. The ids,
 * token and language stay fixed, while replaceAdTagParameters later swaps the parameter map and
 * both window ends together. A key that is missing or holds null gives a null string.
 */
package com.telrorix.video;

import java.util.Map;

/**
 * The IMA DAI part of a source, from its "ima" map: the live asset key or the VOD content source
 * and video ids, the auth token, the language, and the ad tag parameters with their validity window
 * (startDate and endDate in epoch seconds; a missing one leaves that side open).
 */
public class RNImaDaiSource {
    private static final String KEY_ASSET_KEY = "assetKey";
    private static final String KEY_CONTENT_SOURCE_ID = "contentSourceId";
    private static final String KEY_VIDEO_ID = "videoId";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_AD_TAG_PARAMETERS = "adTagParameters";
    private static final String KEY_START_DATE = "startDate";
    private static final String KEY_END_DATE = "endDate";

    private final String assetKey;
    private final String contentSourceId;
    private final String videoId;
    private final String authToken;
    private final String language;
    private Map<String, Object> adTagParametersMap;
    private double startDate;
    private double endDate;

    @SuppressWarnings("unchecked")
    public RNImaDaiSource(Map<String, Object> ima) {
        assetKey = string(ima, KEY_ASSET_KEY);
        contentSourceId = string(ima, KEY_CONTENT_SOURCE_ID);
        videoId = string(ima, KEY_VIDEO_ID);
        authToken = string(ima, KEY_AUTH_TOKEN);
        language = string(ima, KEY_LANGUAGE);
        Object parameters = ima.get(KEY_AD_TAG_PARAMETERS);
        // A value that is not a map, or no value at all, leaves the parameters null instead of
        // failing the cast.
        adTagParametersMap = parameters instanceof Map ? (Map<String, Object>) parameters : null;
        // A missing or non-numeric date falls back to the lowest or highest long, as a double, so
        // that end stays open; for example, endDate 100 on its own gives a window from the lowest
        // long up to 100.
        startDate = number(ima, KEY_START_DATE, Long.MIN_VALUE);
        endDate = number(ima, KEY_END_DATE, Long.MAX_VALUE);
    }

    /**
     * Unlike the constructor, this keeps a null map and both dates exactly as given, with no
     * open-ended fallback.
     */
    public void replaceAdTagParameters(Map<String, Object> adTagParametersMap, double startDate, double endDate) {
        this.adTagParametersMap = adTagParametersMap;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    private static String string(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static double number(Map<String, Object> map, String key, double otherwise) {
        Object value = map.get(key);
        // Any Number counts, so integer and double values are both read.
        return value instanceof Number ? ((Number) value).doubleValue() : otherwise;
    }

    public String getAssetKey() {
        return assetKey;
    }

    public String getContentSourceId() {
        return contentSourceId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getLanguage() {
        return language;
    }

    public Map<String, Object> getAdTagParametersMap() {
        return adTagParametersMap;
    }

    public double getStartDate() {
        return startDate;
    }

    public double getEndDate() {
        return endDate;
    }
}
