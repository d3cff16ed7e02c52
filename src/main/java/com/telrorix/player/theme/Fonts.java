/*
 * Keeps six static font settings, a name and a file path for each of three font slots, and builds
 * Typeface objects from those paths on demand. Every field is static, so all callers see the same
 * settings. A path must be set before its font getter returns anything but null. overrideFont
 * separately replaces a static field of Typeface, chosen by name, with a font loaded from a given
 * file, and logs instead of throwing when that fails.
 */
package com.telrorix.player.theme;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.telrorix.player.common.Logger;

import java.lang.reflect.Field;

public class Fonts {
    public static final String PRIMARY_FONT_NAME = "primaryFontName";
    public static final String PRIMARY_FONT_PATH = "primaryFontPath";
    public static final String SECONDARY_FONT_NAME = "secondaryFontName";
    public static final String SECONDARY_FONT_PATH = "secondaryFontPath";
    public static final String TERTIARY_FONT_NAME = "tertiaryFontName";
    public static final String TERTIARY_FONT_PATH = "tertiaryFontPath";

    /**
     * All six fields start null and are shared across the process; setters store whatever they
     * receive, and storing null makes the matching font getter return null again.
     */
    private static String primaryFontName;
    private static String primaryFontPath;

    private static String secondaryFontName;
    private static String secondaryFontPath;

    private static String tertiaryFontName;
    private static String tertiaryFontPath;

    // Getters and setters
    public static String getPrimaryFontPath() {
        return primaryFontPath;
    }

    public static void setPrimaryFontPath(String primaryFontPath) {
        Fonts.primaryFontPath = primaryFontPath;
    }

    public static String getSecondaryFontPath() {
        return secondaryFontPath;
    }

    public static void setSecondaryFontPath(String secondaryFontPath) {
        Fonts.secondaryFontPath = secondaryFontPath;
    }

    public static String getTertiaryFontPath() {
        return tertiaryFontPath;
    }

    public static void setTertiaryFontPath(String tertiaryFontPath) {
        Fonts.tertiaryFontPath = tertiaryFontPath;
    }

    public static String getPrimaryFontName() {
        return primaryFontName;
    }

    public static void setPrimaryFontName(String primaryFontName) {
        Fonts.primaryFontName = primaryFontName;
    }

    public static String getSecondaryFontName() {
        return secondaryFontName;
    }

    public static void setSecondaryFontName(String secondaryFontName) {
        Fonts.secondaryFontName = secondaryFontName;
    }

    public static String getTertiaryFontName() {
        return tertiaryFontName;
    }

    public static void setTertiaryFontName(String tertiaryFontName) {
        Fonts.tertiaryFontName = tertiaryFontName;
    }

    /// Receive Font from the path
    private static Typeface getFontTypeFace(final String fontPath) {
        // Each call reads the file again and builds a fresh Typeface; nothing is cached, so
        // repeated calls to the font getters repeat the load.
        return Typeface.createFromFile(fontPath);
    }

    // Load primary font, or null when no path is set
    public static Typeface primaryFont() {
        // Only null is screened out; an empty or wrong path still goes on to the file load.
        if (primaryFontPath != null) {
            return getFontTypeFace(primaryFontPath);
        }

        return null;
    }

    // Load secondary font, or null when no path is set
    public static Typeface secondaryFont() {
        if (secondaryFontPath != null) {
            return getFontTypeFace(secondaryFontPath);
        }

        return null;
    }

    // Load tertiary font, or null when no path is set
    public static Typeface tertiaryFont() {
        if (tertiaryFontPath != null) {
            return getFontTypeFace(tertiaryFontPath);
        }

        return null;
    }

    /**
     * TextUtils.equals counts two nulls as equal, so a null fontName with a null fontDefName skips
     * the override entirely.
     */
    public static void overrideFont(
        Context context,
        String fontPath,
        String fontName,
        String fontDefName
    ) {
        // The override runs only when the two names differ.
        if (!TextUtils.equals(fontDefName, fontName)) {
            try {
                final Typeface customFontType = getFontTypeFace(fontPath);
                // The Typeface field to replace is the one named fontName.
                final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(fontName);

                // setAccessible lets a non-public field be written, and passing null as the target
                // to set works only for a static field; an instance field would throw, landing in
                // the catch below.
                defaultFontTypefaceField.setAccessible(true);
                defaultFontTypefaceField.set(null, customFontType);
            } catch (Exception e) {
                // Every failure ends here, whether a missing field, a refused access or a font
                // load that throws, so Typeface is left unchanged and the caller gets no signal
                // beyond the log.
                Logger.e("dce_player_font_error", "Can not set custom font " + e.toString());
            }
        }
    }

}
