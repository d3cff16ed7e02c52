/*
 * Gathers one shared DiceTheme instance with one static Colors object and one static Fonts object,
 * and turns color strings into ARGB ints.
 */
package com.telrorix.player.theme;

import android.graphics.Color;

public class DiceTheme {

    public static final String COLORS = "colors";
    public static final String FONTS = "fonts";

    // Shared instance
    private static DiceTheme instance = new DiceTheme();

    // Public members
    public static final Colors colors = new Colors();
    public static final Fonts fonts = new Fonts();

    // Getters and setters
    public static DiceTheme getInstance() {
        return instance;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot read.
     */
    public static int getColor(final String colorStr) {
        return Color.parseColor(colorStr);
    }
}
