/*
 * Supplies the rows of the upcoming widget's list. onCreate reads the stored configuration and
 * localization once and loads the events. onDataSetChanged, triggered by the provider's notify,
 * reloads only the events, so configuration or localization stored later reaches the rows only
 * after the factory is created again. Each row is built on request from a thumbnail fetched
 * synchronously through Glide, texts, a live marker and, when a configuration exists, a deep link
 * fill-in intent.
 */
package com.telrorix.widget.provider.upcoming;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.FutureTarget;
import com.telrorix.widget.R;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.data.upcoming.UpcomingWidgetDataSource;
import com.telrorix.widget.model.WidgetConfiguration;
import com.telrorix.widget.model.WidgetLocalization;
import com.telrorix.widget.model.upcoming.UpcomingEvent;
import com.telrorix.widget.model.upcoming.UpcomingEventList;
import com.telrorix.widget.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class UpcomingWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = UpcomingWidgetViewsFactory.class.toString();

    private Context context;

    private List<UpcomingEvent> eventList;
    private WidgetConfiguration configuration;
    private WidgetLocalization localization;

    public UpcomingWidgetViewsFactory(final Context context) {
        this.context = context;
        eventList = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        final UpcomingWidgetDataSource widgetDataSource = WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(context);
        this.configuration = widgetDataSource.getConfiguration();
        this.localization = widgetDataSource.getLocalization();
        loadEvents();
    }

    @Override
    public void onDataSetChanged() {
        loadEvents();
    }

    @Override
    public void onDestroy() {
        // Clears the shared data source holder when the host releases this factory.
        WidgetDataSourceHolder.getInstance().clear();
    }

    @Override
    public int getCount() {
        return eventList.size();
    }

    /**
     * getViewAt is called on a binder thread, where the blocking image load in loadImage is
     * permitted. The position indexes the list loaded most recently; a null entry yields a null
     * view.
     */
    @Override
    public RemoteViews getViewAt(final int position) {
        final UpcomingEvent upcomingEvent = eventList.get(position);

        if (upcomingEvent == null) {
            return null;
        }

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.upcoming_widget_layout_list_item);

        loadImage(remoteViews, upcomingEvent.getThumbnailUrl());

        remoteViews.setTextViewText(R.id.upcoming_item_title, upcomingEvent.getTitle());
        // The hour and day texts are formatted from the start time with the stored localization,
        // which may be null.
        remoteViews.setTextViewText(R.id.upcoming_item_time, Utils.getEventHour(upcomingEvent.getStartDate(), localization));
        final Pair<String, String> eventDay = Utils.getEventDay(upcomingEvent.getStartDate(), localization);
        remoteViews.setTextViewText(R.id.upcoming_item_day_numeric, eventDay.first);
        remoteViews.setTextViewText(R.id.upcoming_item_day_text, eventDay.second);

        // Evaluated when the row is built, so the live marker changes only when the row is
        // rebuilt.
        remoteViews.setViewVisibility(R.id.upcoming_item_live_text, upcomingEvent.isLiveEvent() ? View.VISIBLE : View.INVISIBLE);

        if (configuration != null) {
            remoteViews.setTextColor(R.id.upcoming_item_day_numeric, configuration.getPrimaryColor());
            remoteViews.setInt(R.id.upcoming_item_divider_top, "setBackgroundColor", configuration.getPrimaryColor());

            final String eventId = upcomingEvent.getId();
            final Intent intent = new Intent();
            intent.setData(Uri.parse(configuration.getDeeplinkPrefix() + "://live/" + eventId + "?fromWidget=1"));
            remoteViews.setOnClickFillInIntent(R.id.upcoming_item_container, intent);
        }

        return remoteViews;
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    /**
     * All rows use the single list item layout.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The event's id, which stays the same when the events are reloaded.
        return Objects.hashCode(eventList.get(position).getId());
    }

    /**
     * Declares the ids from getItemId stable, so the host may reuse rows that keep their id after
     * a reload.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Reads fresh from preferences on every call. With nothing stored, the list becomes an
     * immutable empty list and getCount returns 0.
     */
    private void loadEvents() {
        final UpcomingWidgetDataSource widgetDataSource = WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(context);
        UpcomingEventList upcomingEvents = widgetDataSource.fetchData();
        if (upcomingEvents == null) {
            eventList = Collections.emptyList();
        } else {
            eventList = upcomingEvents.getFutureEvents();
        }
    }

    /**
     * Blocks until Glide delivers a 220 by 124 bitmap with corners rounded by 14 pixels. On
     * failure or interruption the thumbnail is left unset and the error is only logged.
     */
    private void loadImage(final RemoteViews remoteViews, final String thumbnailUrl) {
        FutureTarget<Bitmap> futureBitmap = Glide
                .with(context)
                .asBitmap()
                .transform(new RoundedCorners(14))
                .load(thumbnailUrl)
                .submit(220, 124);
        try {
            remoteViews.setImageViewBitmap(R.id.upcoming_item_thumbnail, futureBitmap.get());
        } catch (InterruptedException | ExecutionException e) {
            Log.d(TAG, "Error when thumbnail image to widget: " + e);
        }
    }
}
