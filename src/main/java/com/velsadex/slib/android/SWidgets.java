/*
 * A widget provider whose look and data come from the static configure, which the app must fill
 * before widgets update. With no callback set, an update leaves the widgets as they are. Each
 * widget's data arrives through loadJson's LoadJsonCallback, and only then is that widget's
 * RemoteViews built and pushed.
 */
package com.velsadex.slib.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.List;

/**
 * The library's home widget. Its look and data come from configure.callback: on each update it
 * lays out the callback's layout for each widget, has the callback load the JSON and set the
 * views, makes the body open configure.mainClass, and then reports the finished load.
 */
public class SWidgets extends AppWidgetProvider {
    public interface LoadJsonCallback {
        void onDone(String widgetJson);
    }

    public static class MappingLayout {
    }

    public interface Callback {
        int getLayoutId();

        int getBodyResId();

        List<MappingLayout> getMappingLayouts();

        void loadJson(Context context, int widgetId, int orientation, LoadJsonCallback callback);

        void onLoadFinished(Context context);

        void onUpdate(RemoteViews views, Context context, int orientation, String widgetJson);

        void onClick(Context context, long data);
    }

    public static class Configure {
        public Class<?> mainClass;
        public Callback callback;
    }

    /**
     * Static and shared by every instance of the provider, because the system creates a new
     * provider for each broadcast.
     */
    public static final Configure configure = new Configure();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final Callback callback = configure.callback;
        if (callback == null) return;
        // Read once per update and passed to both loadJson and onUpdate, so data and layout agree
        // on the orientation.
        final int orientation = context.getResources().getConfiguration().orientation;
        for (final int widgetId : appWidgetIds) {
            callback.loadJson(context, widgetId, orientation, widgetJson -> {
                // A fresh RemoteViews for each widget, so settings from one widget never carry
                // over to another.
                RemoteViews views = new RemoteViews(context.getPackageName(), callback.getLayoutId());
                callback.onUpdate(views, context, orientation, widgetJson);
                if (configure.mainClass != null) {
                    // The widget id is the request code, which gives each widget its own
                    // PendingIntent.
                    views.setOnClickPendingIntent(callback.getBodyResId(), PendingIntent.getActivity(context, widgetId,
                            new Intent(context, configure.mainClass),
                            SBuild.isMarshmallow() ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
                }
                appWidgetManager.updateAppWidget(widgetId, views);
            });
        }
        // Called once after loadJson has been requested for every widget. Whether the onDone
        // callbacks ran first depends on whether loadJson answers synchronously.
        callback.onLoadFinished(context);
    }
}
