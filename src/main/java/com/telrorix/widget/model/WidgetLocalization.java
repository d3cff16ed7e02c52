/*
 * fromMap walks every key of the React map once, copies each entry with the translation prefix
 * into a new HashMap, then reads the three other keys. The private constructor makes fromMap the
 * only way to build one, and the getters return the fields, including the map itself.
 */
package com.telrorix.widget.model;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import java.util.HashMap;

/**
 * The widget's texts and language, from JavaScript's map: its "translation_..." strings,
 * "isRtl", "languageCode" and "regionCode".
 */
public class WidgetLocalization {
   private static final String TRANSLATION_PREFIX = "translation_";

   private final HashMap<String, String> translation;
   private final boolean isRtl;
   private final String languageCode;
   private final String regionCode;

   private WidgetLocalization(final HashMap<String, String> translation, final boolean isRtl,
                              final String languageCode, final String regionCode) {
      this.translation = translation;
      this.isRtl = isRtl;
      this.languageCode = languageCode;
      this.regionCode = regionCode;
   }

   public static WidgetLocalization fromMap(final ReadableMap map) {
      final HashMap<String, String> translation = new HashMap<>();
      final ReadableMapKeySetIterator iterator = map.keySetIterator();
      while (iterator.hasNextKey()) {
         final String key = iterator.nextKey();
         if (key.startsWith(TRANSLATION_PREFIX)) {
            // The key keeps its prefix, so lookups must use the full name, for example
            // translation_title.
            translation.put(key, map.getString(key));
         }
      }
      // A missing isRtl gives false, and a missing languageCode gives null, but a missing
      // regionCode gives an empty string, so callers must check the two codes differently.
      return new WidgetLocalization(translation,
            map.hasKey("isRtl") && map.getBoolean("isRtl"),
            map.hasKey("languageCode") ? map.getString("languageCode") : null,
            map.hasKey("regionCode") ? map.getString("regionCode") : "");
   }

   public HashMap<String, String> getTranslation() {
      return translation;
   }

   public boolean isRtl() {
      return isRtl;
   }

   public String getLanguageCode() {
      return languageCode;
   }

   public String getRegionCode() {
      return regionCode;
   }
}
