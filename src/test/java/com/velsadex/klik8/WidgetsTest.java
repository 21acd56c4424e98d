/*
 * Tests the home-screen widgets and the JSON that feeds them, on a user at 12:00 with three drinks
 * recorded. Widgets are created through the shadow AppWidgetManager and read as views;
 * cloudShown() is true when the cloud image shows and the count text is gone. After more drinks,
 * the standard widget changes when updateWidgets runs and the library widget changes when it is
 * created again. The library widget also runs a reminder check.
 */
package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.android.SWidgets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetsTest extends AppTestBase {
    private DataController dc;
    private ShadowAppWidgetManager widgets;

    @Before
    public void threeDrinks() {
        dc = userAt(12, 0);
        for (int i = 0; i < 3; i++) dc.addRecord();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private View widget(Class<? extends AppWidgetProvider> provider, int layout) {
        // Each call creates a new widget and returns its freshly built view.
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    private static boolean cloudShown(View widget) {
        return widget.findViewById(R.id.wdg_std_iv_cloud).getVisibility() == View.VISIBLE
                && widget.findViewById(R.id.wdg_std_tv_cur).getVisibility() == View.GONE;
    }

    private void assertTapOpensMainActivity(View widget) {
        widget.findViewById(R.id.wdg_std_lay_body).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void standardWidgetShowsTodaysCountThenTheCloud() {
        int id = widgets.createWidget(StandardWidgetProvider.class, R.layout.widget_standard);
        View widget = widgets.getViewFor(id);
        // Three drinks are shown as a count, without the cloud.
        assertEquals("3", ((TextView) widget.findViewById(R.id.wdg_std_tv_cur)).getText().toString());
        assertFalse(cloudShown(widget));
        assertTapOpensMainActivity(widget);

        // a drink refreshes it through updateWidgets
        for (int i = 0; i < 5; i++) dc.addRecord();
        DataController.updateWidgets(app);
        idle(10);
        assertTrue(cloudShown(widgets.getViewFor(id)));
    }

    @Test
    public void libraryWidgetTakesItsJsonFromDataControllerAndEndsInAReminderCheck() {
        assertFalse(cloudShown(widget(SWidgets.class, R.layout.widget_layout_standard)));

        for (int i = 0; i < 5; i++) dc.addRecord();
        // the reminder at 13:40 is due
        setClock(2026, 12, 1, 13, 45);
        // A new widget is built after the clock moves, so it reads the 8 drinks and the due
        // reminder check runs on this update.
        View widget = widget(SWidgets.class, R.layout.widget_layout_standard);
        assertTrue(cloudShown(widget));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // That one notification is the 13:40 reminder sent by the check.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTapOpensMainActivity(widget);
    }

    @Test
    public void widgetJsonHoldsTodaysCountAndTheReminders() {
        // A one-element array lets the lambda store its result; the test reads it on the next
        // line, so the callback must run before queryWidgetJson returns.
        String[] json = new String[1];
        dc.queryWidgetJson(result -> json[0] = result);
        DataController.WidgetData data = DataController.getWidgetData(json[0]);
        assertEquals(3, data.total);
        // size counts the reminders, 8 for this user, apart from the 3 drinks in total.
        assertEquals(8, data.size);
        // JSON with only a total is not enough to build widget data, so null comes back.
        assertNull(DataController.getWidgetData("{\"total\":3}"));
    }
}
