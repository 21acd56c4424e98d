/*
 * Installs the home-screen widget setup into SWidgets' shared configure object: MainActivity as
 * the main class, and a callback that supplies the standard layout and body id. The callback loads
 * widget JSON through DataController and runs the notification check when loading finishes. On
 * update it switches between a current-value text and a cloud image. Application.onCreate calls
 * init() at startup.
 */
package com.velsadex.klik8;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SWidgets;

import java.util.List;

public class WidgetConfigures {
    private static final boolean DEBUG = false;
    private static final String TAG = "WidgetConfigures";

    public static void init() {
        SWidgets.configure.mainClass = MainActivity.class;
        SWidgets.configure.callback = new SWidgets.Callback() {
            @Override
            public int getLayoutId() {
                return R.layout.widget_layout_standard;
            }

            @Override
            public int getBodyResId() {
                return R.id.wdg_std_lay_body;
            }

            @Override
            public List<SWidgets.MappingLayout> getMappingLayouts() {
                return null;
            }

            @Override
            public void loadJson(Context context, int widgetId,
                                     int orientation, SWidgets.LoadJsonCallback callback) {
                DataController.getInstance(context).queryWidgetJson(widgetJson -> {
                    // With a null callback the loaded JSON is dropped.
                    if (callback != null) callback.onDone(widgetJson);
                });
            }

            @Override
            public void onLoadFinished(Context context) {
                DataController.checkForNotification(context);
            }

            @Override
            public void onUpdate(RemoteViews views, Context context,
                                 int orientation, String widgetJson) {
                if (views == null || context == null) return;
                Configs.load(context);

                DataController.WidgetData data = null;
                // Null or empty JSON leaves data null, and then neither view's visibility is
                // changed.
                if (widgetJson != null && !widgetJson.isEmpty()) data = DataController.getWidgetData(widgetJson);

                if (data != null) {
                    // Once total reaches size, the cloud image replaces the current text; for
                    // example, total 8 with size 8 shows the cloud, and total 7 shows the text.
                    if (data.total >= data.size) {
                        views.setViewVisibility(R.id.wdg_std_tv_cur, View.GONE);
                        views.setViewVisibility(R.id.wdg_std_iv_cloud, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.wdg_std_tv_cur, View.VISIBLE);
                        views.setViewVisibility(R.id.wdg_std_iv_cloud, View.GONE);
                    }
                }
            }

            @Override
            public void onClick(Context context, long data) {
                // A click does nothing beyond this debug log.
                log("devuser onClick: " + data);
            }
        };
    }

    private static void log(String msg) {
        if (!BuildConfig.DEBUG || !DEBUG) return;
        Log.d(TAG, msg);
    }
}
