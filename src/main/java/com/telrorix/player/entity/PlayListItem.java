/*
 * Describes one playlist entry and converts it to and from JSON with Gson, using the serialized
 * names on its fields. fromMap writes a map as JSON and parses that back, so map numbers become
 * JSON numbers and the id passes through IdDeserializer. equals compares every field and treats
 * two nulls as equal.
 */
package com.telrorix.player.entity;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Map;

public class PlayListItem {
    @SerializedName("title")
    private final String title;
    @SerializedName("thumbnailUrl")
    private final String imageUri;
    /**
     * Ids can arrive as JSON numbers or strings; the adapter turns both into a string.
     */
    @JsonAdapter(IdDeserializer.class)
    @SerializedName("id")
    private final String id;
    @SerializedName("type")
    private final VideoType type;
    @SerializedName("resumePosition")
    private final int resumePosition;
    @SerializedName("duration")
    private final int duration;

    public PlayListItem(final String id, final VideoType type, final String title, final String imageUri, final int resumePosition, final int duration) {
        this.title = title;
        this.imageUri = imageUri;
        this.id = id;
        this.type = type;
        this.resumePosition = resumePosition;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getId() {
        return id;
    }

    public VideoType getType() {
        return type;
    }

    public int getResumePosition() {
        return resumePosition;
    }

    public int getDuration() {
        return duration;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Keys missing from the map leave strings null and ints 0; unknown keys are ignored.
     */
    public static PlayListItem fromMap(Map map) {
        return fromJson(new Gson().toJson(map));
    }

    public static PlayListItem fromJson(final String json) {
        return new Gson().fromJson(json, PlayListItem.class);
    }

    /**
     * Null-aware comparison: two nulls match, while a null and a non-null never match.
     */
    private boolean areTheSame(String s1, String s2) {
        if (s1 != null) {
            return s1.equals(s2);
        } else return s2 == null;
    }

    /**
     * This overloads rather than overrides Object.equals, so it is chosen only when the argument
     * is typed PlayListItem, as in PlayListData's comparison; calls through Object fall back to
     * identity.
     */
    public boolean equals(PlayListItem item) {
        return (areTheSame(title, item.title) && areTheSame(id, item.id) && areTheSame(imageUri, item.imageUri)
                && (type != null ? type.equals(item.type) : item.type == null) && resumePosition == item.resumePosition
                && duration == item.duration);
    }

    /**
     * Keeps only the text before the first dot, so numeric ids lose any decimal part.
     */
    public static class IdDeserializer implements JsonDeserializer<String> {
        @Override
        public String deserialize(final JsonElement json, final Type type, final
        JsonDeserializationContext context) throws JsonParseException {
            // A JSON number 12 turned into a double by the map round-trip reaches here as "12.0"
            // and becomes "12"; a large one such as 1.2345678E7 is written out in full first. A
            // string "a.b" also becomes "a".
            String str = json.getAsJsonPrimitive().isNumber() ? json.getAsBigDecimal().toPlainString() : json.getAsString();
            int index = str.indexOf('.');
            return index >= 0 ? str.substring(0, index) : str;
        }
    }
}
