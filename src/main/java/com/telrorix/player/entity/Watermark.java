package com.telrorix.player.entity;

import com.facebook.react.bridge.ReadableMap;

/**
 * The image shown over the video, from the source's metadata: {@code watermark: {imageUrl}}.
 */
public class Watermark {
    private static final String KEY_WATERMARK = "watermark";
    private static final String KEY_IMAGE_URL = "imageUrl";

    private final String imageUrl;

    public Watermark(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Null when the metadata holds no watermark image.
     */
    public static Watermark fromMap(ReadableMap metadata) {
        // Null metadata, or metadata with no watermark key, gives no watermark.
        ReadableMap watermark = metadata != null && metadata.hasKey(KEY_WATERMARK) ? metadata.getMap(KEY_WATERMARK) : null;
        // A key that holds null also yields no watermark.
        if (watermark == null || !watermark.hasKey(KEY_IMAGE_URL) || watermark.getString(KEY_IMAGE_URL) == null) {
            return null;
        }
        return new Watermark(watermark.getString(KEY_IMAGE_URL));
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
