/*
 * Exposes two React Native methods that let JavaScript push upcoming events and localized texts
 * into the widget's preference store. Each call parses the bridge value into a model and stores it
 * through the upcoming data source. It then broadcasts an update so that every placed upcoming
 * widget redraws from the stored data. The data source is fetched once from the holder at
 * construction and reused for every call.
 */
package com.telrorix.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.data.upcoming.UpcomingWidgetDataSource;
import com.telrorix.widget.model.WidgetLocalization;
import com.telrorix.widget.model.upcoming.UpcomingEventList;
import com.telrorix.widget.provider.upcoming.UpcomingWidgetProvider;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

public class UpcomingWidgetModule extends ReactContextBaseJavaModule {
    private static final String TAG = UpcomingWidgetModule.class.getName();
    private final UpcomingWidgetDataSource dataSource;

    public UpcomingWidgetModule(ReactApplicationContext reactContext) {
        super(reactContext);
        dataSource = WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(reactContext.getApplicationContext());
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, so renaming it breaks the callers.
        return "UpcomingWidgetModule";
    }

    @ReactMethod
    public void setUpcomingEvents(final ReadableArray events) {
        Log.d(TAG, "Set upcoming events " + events);
        final UpcomingEventList upcomingEventList = UpcomingEventList.fromArray(events);
        // Stored before the broadcast, because the provider reads the stored data when it redraws.
        dataSource.storeData(upcomingEventList);
        forceUpdateWidget(getReactApplicationContext().getApplicationContext());
    }

    @ReactMethod
    public void setLocalisation(final ReadableMap localisation) {
        Log.d(TAG, "Set localization " + localisation);
        final WidgetLocalization widgetLocalization = WidgetLocalization.fromMap(localisation);
        dataSource.storeLocalization(widgetLocalization);
        forceUpdateWidget(getReactApplicationContext().getApplicationContext());
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE with every id of this provider, which drives its onUpdate.
     * With no widget placed, the id array is empty and nothing is redrawn.
     */
    private void forceUpdateWidget(final Context context) {
        final Intent intent = new Intent(context, UpcomingWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, UpcomingWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
