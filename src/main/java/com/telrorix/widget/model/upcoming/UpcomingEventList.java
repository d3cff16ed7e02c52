/*
 * fromArray turns each map of the React array into an UpcomingEvent, keeping their order.
 * getFutureEvents filters that list against the current clock on every call, so the same list
 * yields fewer events as time passes.
 */
package com.telrorix.widget.model.upcoming;

import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The upcoming events JavaScript sent, in its order.
 */
public class UpcomingEventList {
   private final List<UpcomingEvent> events;

   private UpcomingEventList(final List<UpcomingEvent> events) {
      this.events = events;
   }

   /**
    * Events that cannot be read are left out.
    */
   public static UpcomingEventList fromArray(final ReadableArray array) {
      final List<UpcomingEvent> events = new ArrayList<>();
      for (int i = 0; i < array.size(); i++) {
         final UpcomingEvent event = UpcomingEvent.fromMap(array.getMap(i));
         if (event != null) {
            events.add(event);
         }
      }
      return new UpcomingEventList(events);
   }

   /**
    * The events that have not ended.
    */
   public List<UpcomingEvent> getFutureEvents() {
      final long now = System.currentTimeMillis();
      final List<UpcomingEvent> futureEvents = new ArrayList<>();
      for (UpcomingEvent event : events) {
         // End dates are compared with currentTimeMillis, so they must be epoch milliseconds; an
         // event ending exactly now is dropped.
         if (event.getEndDate() > now) {
            futureEvents.add(event);
         }
      }
      return futureEvents;
   }
}
