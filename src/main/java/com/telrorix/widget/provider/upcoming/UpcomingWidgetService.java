/*
 * Each time the widget host binds for a list, a new views factory is built on the application
 * context rather than on the service.
 */
package com.telrorix.widget.provider.upcoming;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Gives the widget's list its rows.
 */
public class UpcomingWidgetService extends RemoteViewsService {

   @Override
   public RemoteViewsFactory onGetViewFactory(final Intent intent) {
      return new UpcomingWidgetViewsFactory(getApplicationContext());
   }
}
