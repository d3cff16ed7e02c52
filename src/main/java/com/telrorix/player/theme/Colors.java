/*
 * Holds seven mutable theme colors as ARGB ints. Each is preset from a hex string when an instance
 * is built and changes only through its setter. Each string constant spells the name of one color
 * field, giving a text key per color beside its getter and setter. Instances share nothing, so
 * each new Colors starts again from the defaults.
 */
package com.telrorix.player.theme;

import android.graphics.Color;

public class Colors {

    /**
     * Each constant's value is exactly the matching field name, so a key and its field stay in
     * step only if both are renamed together.
     */
    public static final String ACCENT_COLOR = "accentColor";
    public static final String SETTINGS_DIVIDER = "settingsDivider";
    public static final String PLAYLIST_ITEM_BACKGROUND = "playlistItemBackground";
    public static final String SETTINGS_BACKGROUND_LANDSCAPE = "settingsBackgroundLandscape";
    public static final String SETTINGS_BACKGROUND_PORTRAIT = "settingsBackgroundPortrait";
    public static final String TEXT_COLOR = "textColor";
    public static final String TRANSPARENT_BACKGROUND = "transparentBackground";

    // Default colors
    private int accentColor = Color.parseColor("#ffffff");
    private int settingsDivider = Color.parseColor("#666666");
    private int playlistItemBackground = Color.parseColor("#767778");
    /**
     * Eight hex digits are read alpha first, so 0x7f makes the landscape background about half
     * opaque, while the portrait one below, at 0xf5, is nearly opaque.
     */
    private int settingsBackgroundLandscape = Color.parseColor("#7f181818");
    private int settingsBackgroundPortrait = Color.parseColor("#f5181818");
    private int textColor = Color.parseColor("#ffffff");
    /**
     * Alpha 0x80 gives black at roughly half opacity.
     */
    private int transparentBackground = Color.parseColor("#80000000");

    // Getters and setters
    public int getAccentColor() {
        return accentColor;
    }

    /**
     * Setters store any int as-is with no range check, and the value is used directly as ARGB.
     */
    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public int getSettingsDivider() {
        return settingsDivider;
    }

    public void setSettingsDivider(int settingsDivider) {
        this.settingsDivider = settingsDivider;
    }

    public int getPlaylistItemBackground() {
        return playlistItemBackground;
    }

    public void setPlaylistItemBackground(int playlistItemBackground) {
        this.playlistItemBackground = playlistItemBackground;
    }

    public int getSettingsBackgroundLandscape() {
        return settingsBackgroundLandscape;
    }

    public void setSettingsBackgroundLandscape(int settingsBackgroundLandscape) {
        this.settingsBackgroundLandscape = settingsBackgroundLandscape;
    }

    public int getSettingsBackgroundPortrait() {
        return settingsBackgroundPortrait;
    }

    public void setSettingsBackgroundPortrait(int settingsBackgroundPortrait) {
        this.settingsBackgroundPortrait = settingsBackgroundPortrait;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTransparentBackground() {
        return transparentBackground;
    }

    public void setTransparentBackground(int transparentBackground) {
        this.transparentBackground = transparentBackground;
    }
}
