/*
 * Redraws each placed upcoming widget from the stored data. For every widget id it builds the
 * widget layout and applies the stored localization and configuration. It then either shows the
 * no-results text with a tap that opens the app, or attaches the list adapter service that
 * supplies the rows. Missing localization or configuration leaves those parts of the layout
 * unchanged.
 */
package com.telrorix.widget.provider.upcoming;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.telrorix.widget.R;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.data.upcoming.UpcomingWidgetDataSource;
import com.telrorix.widget.model.WidgetConfiguration;
import com.telrorix.widget.model.WidgetLocalization;
import com.telrorix.widget.model.upcoming.UpcomingEventList;

import java.util.HashMap;

public class UpcomingWidgetProvider extends AppWidgetProvider {

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      for (int appWidgetId : appWidgetIds) {
         updateAppWidget(context, appWidgetManager, appWidgetId);
      }
      super.onUpdate(context, appWidgetManager, appWidgetIds);
   }

   private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
      final UpcomingWidgetDataSource widgetDataSource = WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(context);
      final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.upcoming_widget_layout);

      updateLocalization(widgetDataSource, remoteViews);
      updateConfiguration(context, widgetDataSource, remoteViews, appWidgetId);

      final UpcomingEventList upcomingEvents = widgetDataSource.fetchData();
      // Null means nothing has been stored yet; both null and an empty list show the no-results
      // text.
      final boolean shouldShowNoResults = upcomingEvents == null || upcomingEvents.getFutureEvents().isEmpty();
      showNoResultView(context, remoteViews, shouldShowNoResults, appWidgetId);
      if (!shouldShowNoResults) {
         setRemoteAdapter(context, remoteViews);
         // The view is pushed before notifying, so the list already has its adapter. The notify
         // then makes the factory reload the events through onDataSetChanged, even when the
         // adapter was set earlier.
         appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
         appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.upcoming_list);
      } else {
         appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
      }
   }

   /**
    * Both texts come from the stored translation map; a missing key passes null to the view. The
    * layout direction is set on the root container so the whole widget mirrors for right-to-left
    * text.
    */
   private void updateLocalization(final UpcomingWidgetDataSource dataSource, final RemoteViews remoteViews) {
      final WidgetLocalization localization = dataSource.getLocalization();
      if (localization == null) {
         return;
      }
      final HashMap<String, String> text = localization.getTranslation();
      remoteViews.setTextViewText(R.id.upcoming_title, text.get("translation_title"));
      remoteViews.setTextViewText(R.id.upcoming_no_result_text, text.get("translation_no_result"));
      remoteViews.setInt(R.id.container, "setLayoutDirection", localization.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
   }

   /**
    * Tints the background, sets the logo and installs the click template for list rows. The
    * template is an explicit ACTION_VIEW intent to the configured host activity, and each row's
    * fill-in intent adds its deep link data to it. Without a configuration no template is set, so
    * the rows are not clickable.
    */
   private void updateConfiguration(final Context context, final UpcomingWidgetDataSource dataSource, final RemoteViews remoteViews, final int appWidgetId) {
      final WidgetConfiguration configuration = dataSource.getConfiguration();
      if (configuration == null) {
         return;
      }
      remoteViews.setInt(R.id.widget_background_image, "setColorFilter", configuration.getBackgroundColor());
      remoteViews.setImageViewResource(R.id.upcoming_logo, configuration.getLogoResId());

      final Intent intent = new Intent();
      intent.setClassName(context, configuration.getHostActivityName());
      intent.setAction(Intent.ACTION_VIEW);

      remoteViews.setPendingIntentTemplate(R.id.upcoming_list, createPendingIntent(context, appWidgetId, intent, true));
   }

   /**
    * Binds the list to UpcomingWidgetService as the source of its rows.
    */
   private void setRemoteAdapter(final Context context, final RemoteViews views) {
      final Intent intent = new Intent(context, UpcomingWidgetService.class);
      views.setRemoteAdapter(R.id.upcoming_list, intent);
   }

   /**
    * INVISIBLE rather than GONE keeps the space of both views in the layout. The tap that opens
    * the app is set only while the no-results text shows; when the list is visible, the row
    * template handles clicks instead.
    */
   private void showNoResultView(final Context context, final RemoteViews remoteViews, final boolean show, final int appWidgetId) {
      remoteViews.setViewVisibility(R.id.upcoming_list, show ? View.INVISIBLE : View.VISIBLE);
      remoteViews.setViewVisibility(R.id.upcoming_no_result_text, show ? View.VISIBLE : View.INVISIBLE);
      if (show) {
         final Intent intentApp = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
         remoteViews.setOnClickPendingIntent(R.id.container, createPendingIntent(context, appWidgetId, intentApp, false));
      }
   }

   /**
    * Request code is the widget id so each instance keeps its own PendingIntent;
    * FLAG_UPDATE_CURRENT replaces extras of an earlier one with the same id. A template takes each
    * row's fill-in intent, so it must be mutable (FLAG_MUTABLE from API 31, the default before).
    */
   private PendingIntent createPendingIntent(final Context context, final int appWidgetId, final Intent intentApp, final boolean template) {
      if (template) {
         return PendingIntent.getActivity(context, appWidgetId, intentApp, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
      }
      // The plain launch intent needs no filling in, so it is made immutable where the flag
      // exists.
      return PendingIntent.getActivity(context, appWidgetId, intentApp, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
   }
}
