/*
 * Converts language codes between two-letter and three-letter ISO forms using the JDK's Locale
 * data, with a lazily built reverse map for three-to-two lookups.
 */
package com.telrorix.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageUtils {
    private static Map<String, String> languageMap;

    private LanguageUtils() {
    }

    private static void initLanguageCodeMap() {
        String[] source = Locale.getISOLanguages();
        languageMap = new HashMap<>(source.length);
        for (String code: source) {
            Locale locale = new Locale(code, "");
            // Keys are the codes getISO3Language returns, so "deu" maps to "de", while an
            // alternative code such as "ger" is not a key.
            languageMap.put(locale.getISO3Language(), locale.getLanguage());
        }
    }

    public static String toISO3Language(String iso2Language) {
        try {
            // getISO3Language throws when no three-letter code exists, and null throws in the
            // Locale constructor; both give null.
            return new Locale(iso2Language, "").getISO3Language();
        } catch (Exception e) {
            return null;
        }
    }

    public static String toISO2Language(String iso3Language) {
        if (iso3Language != null && iso3Language.length() == 2) {
            // Any two-letter input is returned unchanged without checking it; null or unknown
            // codes give null from the map.
            return iso3Language;
        }

        if (languageMap == null) {
            initLanguageCodeMap();
        }

        return languageMap.get(iso3Language);
    }
}
