/*
 * An immutable bundle of five values, set once in the constructor and read through getters: the
 * host activity's class name, the deep link prefix, two colours as ints and the logo's resource
 * id.
 */
package com.telrorix.widget.model;

/**
 * How the widget looks and where it leads, set by the host app.
 */
public class WidgetConfiguration {
   private final String hostActivityName;
   private final String deeplinkPrefix;
   private final int primaryColor;
   private final int backgroundColor;
   private final int logoResId;

   /**
    * No argument is checked; null strings are kept as given.
    */
   public WidgetConfiguration(final String hostActivityName, final String deeplinkPrefix, final int primaryColor,
                              final int backgroundColor, final int logoResId) {
      this.hostActivityName = hostActivityName;
      this.deeplinkPrefix = deeplinkPrefix;
      this.primaryColor = primaryColor;
      this.backgroundColor = backgroundColor;
      this.logoResId = logoResId;
   }

   public String getHostActivityName() {
      return hostActivityName;
   }

   public String getDeeplinkPrefix() {
      return deeplinkPrefix;
   }

   public int getPrimaryColor() {
      return primaryColor;
   }

   public int getBackgroundColor() {
      return backgroundColor;
   }

   public int getLogoResId() {
      return logoResId;
   }
}
