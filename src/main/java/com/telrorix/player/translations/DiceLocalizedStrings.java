/*
 * Holds one shared table of the player's texts. Each StringId carries its English default, and
 * translations from JavaScript are merged into a concurrent map keyed by name; a lookup prefers a
 * translation and falls back to English. updateTranslations only adds or overwrites keys, so
 * earlier texts stay until replaced. getLangDisplayName is separate and turns a language code into
 * that language's own name.
 */
package com.telrorix.player.translations;

import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player's texts: English by default, or JavaScript's translations keyed by the StringId names.
 */
public final class DiceLocalizedStrings {

    /**
     * Constant names are the translation keys, so renaming one stops a translation sent under the
     * old name from matching.
     */
    public enum StringId {
        player_error_conflict("This video is playing on another device."),
        player_error_forbidden_access("You do not have access to this video."),
        player_error_forbidden_territory("This video is not available in your territory."),
        player_error_general("Something went wrong."),
        player_error_message("This video cannot be played."),
        player_error_retry("Retry"),
        player_live_badge_text("LIVE"),
        player_playlist_title("Playlist"),
        player_resume_restart("Restart"),
        player_resume_resume("Resume from %s"),
        player_settings_annotations_title("Annotations"),
        player_settings_commentary_title("Commentary"),
        player_settings_information_title("Information"),
        player_settings_playback_speed_title("Playback speed"),
        player_settings_subtitles_selection_off("Off"),
        player_settings_subtitles_title("Subtitles"),
        player_settings_title("Settings"),
        player_up_next_cancel("Cancel"),
        player_up_next_title("Up next");

        private final String english;

        StringId(String english) {
            this.english = english;
        }
    }

    private static final DiceLocalizedStrings INSTANCE = new DiceLocalizedStrings();

    /**
     * A ConcurrentHashMap rejects null keys and values, so putAll throws if the given map holds a
     * null.
     */
    private final Map<String, String> translations = new ConcurrentHashMap<>();

    private DiceLocalizedStrings() {
    }

    public static DiceLocalizedStrings getInstance() {
        return INSTANCE;
    }

    public String string(StringId id) {
        String translation = translations.get(id.name());
        return translation != null ? translation : id.english;
    }

    /**
     * Empty for a key that is neither a StringId nor translated.
     */
    public String string(String key) {
        // Known ids go through string(StringId) to keep their English fallback; comparing names
        // finds "player_error_retry" without valueOf throwing on unknown keys.
        for (StringId id : StringId.values()) {
            if (id.name().equals(key)) {
                return string(id);
            }
        }
        String translation = translations.get(key);
        return translation != null ? translation : "";
    }

    public void updateTranslations(Map<String, String> newTranslations) {
        if (newTranslations != null) {
            translations.putAll(newTranslations);
        }
    }

    /**
     * The language's own name for it, capitalised ("fr" gives "Français"), or the code itself when
     * the language is unknown.
     */
    public static String getLangDisplayName(String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return languageCode;
        }
        Locale locale = Locale.forLanguageTag(languageCode);
        // Naming the language in its own locale gives its native name; an unknown code gives an
        // empty name or the code itself, both handled below.
        String name = locale.getDisplayLanguage(locale);
        if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(languageCode)) {
            return languageCode;
        }
        // Only the first character is upper-cased, by the language's own rules.
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
