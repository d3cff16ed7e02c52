/*
 * Base store for widget data, kept as Gson JSON strings in a private SharedPreferences file named
 * after the package. It handles the shared configuration and localization entries, while
 * subclasses store and fetch their own data type under their own key. The getters return null
 * until something has been stored.
 */
package com.telrorix.widget.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrorix.widget.model.WidgetConfiguration;
import com.telrorix.widget.model.WidgetLocalization;
import com.google.gson.Gson;

public abstract class WidgetDataSource<T> {
   protected final Gson gson;
   protected final SharedPreferences sharedPreferences;

   private Context context;

   private static final String KEY_CONFIGURATION = "widget_configuration";

   private static final String KEY_LOCALIZATION = "widget_localization";

   public WidgetDataSource(final Context context) {
      this.context = context.getApplicationContext();
      this.gson = new Gson();
      // Every instance opens the same file, so entries written through one instance, such as the
      // module's, can be read through another, such as the provider's.
      this.sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
   }

   public abstract void storeData(final T data);

   public void storeConfiguration(final WidgetConfiguration configuration) {
      final String toJson = gson.toJson(configuration);
      // apply updates the in-memory preferences at once and writes to disk in the background.
      sharedPreferences.edit().putString(KEY_CONFIGURATION, toJson).apply();
   }

   public WidgetConfiguration getConfiguration() {
      final String json = sharedPreferences.getString(KEY_CONFIGURATION, null);
      if (json != null) {
         return gson.fromJson(json, WidgetConfiguration.class);
      }
      return null;
   }

   public void storeLocalization(final WidgetLocalization configuration) {
      final String toJson = gson.toJson(configuration);
      sharedPreferences.edit().putString(KEY_LOCALIZATION, toJson).apply();
   }

   public WidgetLocalization getLocalization() {
      final String json = sharedPreferences.getString(KEY_LOCALIZATION, null);
      if (json != null) {
         return gson.fromJson(json, WidgetLocalization.class);
      }
      return null;
   }

   public abstract T fetchData();
}
