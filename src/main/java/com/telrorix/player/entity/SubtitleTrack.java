/*
 * Builds a subtitle track from a React Native map with language, uri and format keys, names it
 * through DiceLocalizedStrings and converts it to the player library's TextTrack. create returns
 * null when the map, uri or language is missing. isSupportedFormat rejects SCC subtitles, checking
 * the format key first and the file ending second.
 */
package com.telrorix.player.entity;

import android.net.Uri;

import com.telrorix.player.translations.DiceLocalizedStrings;
import com.alletec.doris.entity.TextTrack;
import com.facebook.react.bridge.ReadableMap;

import java.util.Locale;

public class SubtitleTrack {

    static final String KEY_LANGUAGE = "language";
    static final String KEY_URI = "uri";
    static final String KEY_FORMAT = "format";

    public String name;
    public String isoCode;
    public Uri url;

    public SubtitleTrack(final String name, final String isoCode, final Uri url) {
        this.name = name;
        this.isoCode = isoCode;
        this.url = url;
    }

    public static SubtitleTrack create(final ReadableMap subtitle, final Locale currentLocale) {
        if (subtitle == null) {
            return null;
        }
        String language = subtitle.hasKey(KEY_LANGUAGE) ? subtitle.getString(KEY_LANGUAGE) : null;
        String url = subtitle.hasKey(KEY_URI) ? subtitle.getString(KEY_URI) : null;

        // A key that is present but holds null is treated the same as a missing key.
        if (url == null)
            return null;

        final Uri uri = Uri.parse(url);

        if (language == null || uri == null) {
            return null;
        }

        final String name = DiceLocalizedStrings.getLangDisplayName(language);

        return new SubtitleTrack(name, language, uri);
    }

    public static boolean isSupportedFormat(ReadableMap currentSubtitleTrack) {
        final String format = currentSubtitleTrack.hasKey(KEY_FORMAT) ? currentSubtitleTrack.getString(KEY_FORMAT) : null;
        if (format != null) {
            // An explicit format wins even over a uri ending in .scc; "SCC" is rejected because
            // case is ignored here, while the ending check below is case-sensitive, so "x.SCC"
            // passes.
            return !format.equalsIgnoreCase("scc");
        }

        final String url = currentSubtitleTrack.hasKey(KEY_URI) ? currentSubtitleTrack.getString(KEY_URI) : null;
        if (url != null) {
            return !url.endsWith(".scc");
        }

        // With neither key, the track is treated as supported.
        return true;
    }

    public TextTrack toTextTrack() {
        return new TextTrack(url, name, isoCode);
    }
}
