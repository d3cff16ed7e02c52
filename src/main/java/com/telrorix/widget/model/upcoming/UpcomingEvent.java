/*
 * Immutable model of one upcoming event, built from a React Native map. Its start and end times
 * are parsed from strings into epoch milliseconds, which isLiveEvent compares against the current
 * clock.
 */
package com.telrorix.widget.model.upcoming;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;

public class UpcomingEvent {
   private final String id;
   private final String title;
   private final String thumbnailUrl;
   private final long startDate;
   private final long endDate;

   private UpcomingEvent(final String id, final String name, final String thumbnailUrl, final long startDate, final long endDate) {
      this.id = id;
      this.title = name;
      this.thumbnailUrl = thumbnailUrl;
      this.startDate = startDate;
      this.endDate = endDate;
   }

   public String getId() {
      return id;
   }

   public String getTitle() {
      return title;
   }

   public String getThumbnailUrl() {
      return thumbnailUrl;
   }

   public long getStartDate() {
      return startDate;
   }

   public long getEndDate() {
      return endDate;
   }

   /**
    * Both bounds are exclusive: with start 1000 and end 2000, now 1500 is live, but now 1000 or
    * now 2000 is not.
    */
   public boolean isLiveEvent() {
      long now = System.currentTimeMillis();
      return startDate < now && now < endDate;
   }

   @Override
   public String toString() {
      return "UpcomingEvent{" +
            "id='" + id + '\'' +
            ", name='" + title + '\'' +
            ", thumbnailUrl='" + thumbnailUrl + '\'' +
            ", startDate=" + startDate +
            "', endDate=" + endDate +
            '}';
   }

   /**
    * Returns null for a null map, or when either date string is null or is not a whole number (for
    * example "1.5e12"). A null result therefore means the event could not be built. The title
    * field is read from the title key.
    */
   public static UpcomingEvent fromMap(final ReadableMap event) {
      if (event == null) {
         return null;
      }

      final String startDate = event.getString("startDate");
      final String endDate = event.getString("endDate");

      // A failure on either date rejects the whole event.
      long startDateLong;
      long endDateLong;
      try {
         startDateLong = Long.parseLong(startDate);
         endDateLong = Long.parseLong(endDate);
      } catch (Exception e) {
         Log.e("UpcomingEvent", "Error while parsing upcoming event start date.");
         return null;
      }

      return new UpcomingEvent(
            event.getString("id"),
            event.getString("title"),
            event.getString("thumbnailUrl"),
            startDateLong,
            endDateLong
      );
   }
}
