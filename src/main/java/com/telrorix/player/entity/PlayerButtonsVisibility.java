/*
 * Holds seven on/off flags for player controls, read by Gson under the annotated names and exposed
 * through read-only getters. Values are set only by the constructor or by Gson, and a JSON key
 * that is absent leaves its flag false.
 */
package com.telrorix.player.entity;

import com.google.gson.annotations.SerializedName;

public class PlayerButtonsVisibility {
    @SerializedName("back")
    private boolean back;
    @SerializedName("info")
    private boolean info;
    @SerializedName("fullscreen")
    private boolean fullScreen;
    @SerializedName("favourite")
    private boolean favourite;
    @SerializedName("settings")
    private boolean settings;
    @SerializedName("zoom")
    private boolean zoom;
    @SerializedName("stats")
    private boolean stats;

    /**
     * The arguments follow field order (back, info, fullScreen, favourite, settings, zoom, stats);
     * since all are booleans, a swapped pair still compiles.
     */
    public PlayerButtonsVisibility(final boolean back, final boolean info, final boolean fullScreen,
                                   final boolean favourite, final boolean settings, final boolean zoom, final boolean stats) {
        this.back = back;
        this.info = info;
        this.fullScreen = fullScreen;
        this.favourite = favourite;
        this.settings = settings;
        this.zoom = zoom;
        this.stats = stats;
    }

    public boolean isBackEnabled() {
        return back;
    }

    public boolean isInfoEnabled() {
        return info;
    }

    public boolean isFullScreenEnabled() {
        return fullScreen;
    }

    public boolean isFavouriteEnabled() {
        return favourite;
    }

    public boolean isSettingsEnabled() {
        return settings;
    }

    public boolean isZoomEnabled() {
        return zoom;
    }

    public boolean isStatsEnabled() {
        return stats;
    }
}
