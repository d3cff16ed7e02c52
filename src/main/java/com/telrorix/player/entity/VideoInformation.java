package com.telrorix.player.entity;

/**
 * What the info dialog shows of a video, read with Gson from JavaScript's map.
 */
public class VideoInformation {
    /**
     * Gson fills these fields by name, so each name must match a key of the map. A renamed field
     * is left at its default.
     */
    private String title;
    private String date;
    private String description;
    private boolean isExternal;

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public boolean isExternal() {
        return isExternal;
    }
}
