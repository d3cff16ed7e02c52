/*
 * Stores the upcoming event list as JSON under its own preference key and reads it back. It
 * returns null when nothing was stored.
 */
package com.telrorix.widget.data.upcoming;

import android.content.Context;

import com.telrorix.widget.data.WidgetDataSource;
import com.telrorix.widget.model.upcoming.UpcomingEventList;

public class UpcomingWidgetDataSource extends WidgetDataSource<UpcomingEventList> {

   private final static String KEY_UPCOMING_DATA = "widget_upcoming_data";

   public UpcomingWidgetDataSource(final Context context) {
      super(context);
   }

   @Override
   public void storeData(final UpcomingEventList data) {
      final String toJson = gson.toJson(data);
      // Replaces the whole stored list; an earlier list is not merged in.
      sharedPreferences.edit().putString(KEY_UPCOMING_DATA, toJson).apply();
   }

   @Override
   public UpcomingEventList fetchData() {
      final String json = sharedPreferences.getString(KEY_UPCOMING_DATA, null);
      if (json != null) {
         return gson.fromJson(json, UpcomingEventList.class);
      }
      return null;
   }
}
