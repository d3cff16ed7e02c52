/*
 * Carries a source error's code, description and debug description, built only from a map or a
 * JSON string through Gson.
 */
package com.telrorix.player.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SourceError {
    @SerializedName("description")
    private String description;
    @SerializedName("debugDescription")
    private String debugDescription;
    @SerializedName("code")
    private int code;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getDebugDescription() {
        return debugDescription;
    }

    /**
     * Keys missing from the map leave code at 0 and the strings null.
     */
    public static SourceError fromMap(Map map) {
        return fromJson(new Gson().toJson(map));
    }

    public static SourceError fromJson(final String json) {
        return new Gson().fromJson(json, SourceError.class);
    }

}
