/*
 * A single process-wide holder builds the upcoming data source on the first request and returns
 * that same object until clear drops it. Only the first call's context is used. Both methods lock
 * on the holder, so two threads asking at once get one source.
 */
package com.telrorix.widget.data;

import android.content.Context;

import com.telrorix.widget.data.upcoming.UpcomingWidgetDataSource;

/**
 * Holds the widget data sources of the process.
 */
public final class WidgetDataSourceHolder {

   private static final WidgetDataSourceHolder INSTANCE = new WidgetDataSourceHolder();

   private UpcomingWidgetDataSource upcomingWidgetDataSource;

   private WidgetDataSourceHolder() {
   }

   public static WidgetDataSourceHolder getInstance() {
      return INSTANCE;
   }

   public synchronized UpcomingWidgetDataSource getUpcomingWidgetDataSource(final Context context) {
      if (upcomingWidgetDataSource == null) {
         upcomingWidgetDataSource = new UpcomingWidgetDataSource(context);
      }
      return upcomingWidgetDataSource;
   }

   public synchronized void clear() {
      upcomingWidgetDataSource = null;
   }
}
