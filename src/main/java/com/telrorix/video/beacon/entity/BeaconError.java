/*
 * Maps an integer error code to display info: a localized string id name, the code to report and a
 * short descriptor string. Callers create an instance with error(code) and call getInfo, which
 * builds a fresh Info on each call.
 */
package com.telrorix.video.beacon.entity;

import com.telrorix.player.translations.DiceLocalizedStrings;

public class BeaconError {

   public static final int VIDEO_ERROR = 500;
   public static final int VIDEO_FORBIDDEN_ACCESS = 401;
   public static final int VIDEO_FORBIDDEN_TERRITORY = 403;
   public static final int CONFLICT = 409;
   public static final int REFRESH_TOKEN_EXPIRED = 404;

   private final int code;

   private BeaconError(final int code) {
      this.code = code;
   }

   /**
    * Known codes keep their own value. Any other code falls to the default and is reported as
    * VIDEO_ERROR: error(418).getInfo() gives code 500, the general message and MOB-001.
    * REFRESH_TOKEN_EXPIRED shares the general message but keeps code 404 and its own descriptor.
    */
   public Info getInfo() {
      switch (code) {
         case VIDEO_FORBIDDEN_ACCESS:
            return new Info(code, DiceLocalizedStrings.StringId.player_error_forbidden_access, "MOB-002");
         case VIDEO_FORBIDDEN_TERRITORY:
            return new Info(code, DiceLocalizedStrings.StringId.player_error_forbidden_territory, "MOB-003");
         case CONFLICT:
            return new Info(code, DiceLocalizedStrings.StringId.player_error_conflict, "MOB-004");
         case REFRESH_TOKEN_EXPIRED:
            return new Info(code, DiceLocalizedStrings.StringId.player_error_general, "MOB-005");
         case VIDEO_ERROR:
         default:
            return new Info(VIDEO_ERROR, DiceLocalizedStrings.StringId.player_error_general, "MOB-001");
      }
   }

   public static BeaconError error(final int errorCode) {
      return new BeaconError(errorCode);
   }

   public static class Info {
      private final int code;
      private final String translation;
      private final String description;

      /**
       * Stores the enum constant's name, so getTranslation returns that name rather than
       * translated text.
       */
      public Info(final int code, final DiceLocalizedStrings.StringId translation, final String description) {
         this(code, translation.name(), description);
      }

      public Info(final int code, final String translation, final String description) {
         this.code = code;
         this.translation = translation;
         this.description = description;
      }

      public int getCode() {
         return code;
      }

      public String getTranslation() {
         return translation;
      }

      public String getDescription() {
         return description;
      }
   }
}
