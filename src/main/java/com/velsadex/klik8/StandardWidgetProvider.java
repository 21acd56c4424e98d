/*
 * Draws the home screen widget showing how many items have counted today: a number while the count
 * is below the notify list size, and a cloud image once it reaches it. The public onUpdate and
 * every broadcast handled by onReceive both rebuild the RemoteViews through getRemoteViews and
 * push them to all given widget ids. Tapping the widget body opens MainActivity.
 */
package com.velsadex.klik8;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SBuild;

public class StandardWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "StandardWidgetProvider";
    private static final boolean DEBUG = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("onUpdate");
        onUpdate(context, appWidgetManager, appWidgetIds, null);
    }

    /**
     * Any exception while building or pushing the views is caught, so a failed refresh leaves the
     * widget as it was.
     */
    private void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Bundle extras) {
        try {
            log("extras: " + (extras == null ? "" : extras.toString()));
            appWidgetManager.updateAppWidget(appWidgetIds, getRemoteViews(context));
        } catch (Exception e) {
            log("Exception: "  + e.getMessage());
        }
    }

    /**
     * Loads Configs before reading counts; with count 5 and max 5 the number is hidden and the
     * cloud shown, and with count 3 the number 3 appears.
     */
    private RemoteViews getRemoteViews(Context context) {
        Configs.load(context);
        DataController dataController = DataController.getInstance(context);
        int count = dataController.getTodayCount();
        int max = dataController.getNotifyListSize();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_standard);
        remoteViews.setTextViewText(R.id.wdg_std_tv_cur, ""+count);
        if (count >= max) {
            remoteViews.setViewVisibility(R.id.wdg_std_tv_cur, View.GONE);
            remoteViews.setViewVisibility(R.id.wdg_std_iv_cloud, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.wdg_std_tv_cur, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.wdg_std_iv_cloud, View.GONE);
        }

        // FLAG_IMMUTABLE is used on Marshmallow and later, and FLAG_UPDATE_CURRENT before that.
        remoteViews.setOnClickPendingIntent(R.id.wdg_std_lay_body, PendingIntent.getActivity(context, 10401,
                new Intent(context, MainActivity.class),
                SBuild.isMarshmallow() ?
                        PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT));

        return remoteViews;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every incoming broadcast refreshes all instances of this provider found by its component
        // name, before the base class dispatches its own callbacks.
        onUpdate(context, appWidgetManager, appWidgetManager
                        .getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName())),
                intent.getExtras());
        super.onReceive(context, intent);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
