/*
 * An immutable value read from a JavaScript map; fromMap takes each field only when it has the
 * expected type, so missing or wrongly typed values become 0 or null instead of throwing.
 */
package com.telrorix.player.entity;

import java.util.Map;

/**
 * A moment of the video JavaScript marks: its position in seconds, name and thumbnail.
 */
public class Annotation {
    /**
     * Keys of the map JavaScript sends.
     */
    private static final String KEY_POSITION = "position";
    private static final String KEY_NAME = "name";
    private static final String KEY_THUMBNAIL_URL = "thumbnailUrl";

    private final long position;
    private final String name;
    private final String thumbnailUrl;

    public Annotation(long position, String name, String thumbnailUrl) {
        this.position = position;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * A missing or non-numeric position is 0.
     */
    public static Annotation fromMap(Map<String, Object> map) {
        Object position = map.get(KEY_POSITION);
        Object name = map.get(KEY_NAME);
        Object thumbnailUrl = map.get(KEY_THUMBNAIL_URL);
        // Any Number is accepted and truncated by longValue, so 12.9 gives 12; a missing name or
        // thumbnail, or one that is not a String, is null.
        return new Annotation(position instanceof Number ? ((Number) position).longValue() : 0,
                name instanceof String ? (String) name : null,
                thumbnailUrl instanceof String ? (String) thumbnailUrl : null);
    }

    /**
     * In seconds.
     */
    public long getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
