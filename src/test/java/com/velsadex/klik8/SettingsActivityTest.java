/*
 * Tests the settings screen: each switch, picker and entry is clicked and the result is checked in
 * Configs, in the started intent or in the screen's labels. Picker dialogs are read through
 * ShadowDialog, and the value change is fired through the picker's listener as a user scroll
 * would. opened() builds the screen an entry asks for, so its first view can be checked.
 */
package com.velsadex.klik8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.platform.SFaq;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends AppTestBase {
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesFlipAndStoreTheirSettings() {
        // Reminders are on by default; one click turns them off and deselects the switch.
        assertTrue(settings.findViewById(R.id.sis_set_notify).isSelected());
        settings.findViewById(R.id.sis_set_notify).performClick();
        assertFalse(Configs.isNotificationOn());
        assertFalse(settings.findViewById(R.id.sis_set_notify).isSelected());

        settings.findViewById(R.id.sis_set_notification_window).performClick();
        assertFalse(Configs.isNotificationWindowOn());
        // Turning the window off starts MainService, which reads the new setting.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        settings.findViewById(R.id.sis_set_notification_window).performClick();
        assertTrue(Configs.isNotificationWindowOn());
    }

    @Test
    public void wayPickerStoresTheWayAndShowsItsName() {
        settings.findViewById(R.id.lay_set_notify_way).performClick();
        NumberPicker picker = picker();
        // The way shown first is read from the picker's own value against its displayed names.
        assertEquals("Sound and vibrate", picker.getDisplayedValues()[picker.getValue()]);
        // The change from 3 to 1 picks way 1, shown as Vibrate.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 3, 1);
        assertEquals(1, Configs.getNotifyWays());
        assertEquals("Vibrate", text(R.id.tv_set_notify_way));
    }

    @Test
    public void tonePickerStoresTheToneAndPlaysIt() throws Exception {
        settings.findViewById(R.id.lay_set_notify_tone).performClick();
        NumberPicker picker = picker();
        // Max value 17 gives eighteen tones, 0 to 17.
        assertEquals(17, picker.getMaxValue());
        tones().clearPlayed();
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 17, 2);
        assertEquals(2, Configs.getTone());
        assertEquals("Drip", text(R.id.tv_set_notify_tone));
        // Choosing a tone stores it, shows its name and plays it once.
        assertTrue(tones().wasResourcePlayed(R.raw.drip));
    }

    @Test
    public void scoreOpensTheMarketPageAndMarksTheAppScored() {
        settings.findViewById(R.id.lay_set_score).performClick();
        Intent market = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.velsadex.klik8", market.getDataString());
        // The scored flag is read from the configs preferences file.
        assertTrue(app.getSharedPreferences("configs", Context.MODE_PRIVATE).getBoolean("ALREADY_SCORED", false));
    }

    @Test
    public void entriesOpenTheirScreens() {
        settings.findViewById(R.id.lay_set_faq).performClick();
        assertOpens(SFaq.class, R.string.slib_faq_text);
        settings.findViewById(R.id.lay_set_terms_of_use).performClick();
        assertOpens(STermsOfUseActivity.class, R.string.slib_terms_of_use_text);
        settings.findViewById(R.id.lay_set_authors_works).performClick();
        ListView works = (ListView) opened(SAuthorsWorksActivity.class);
        // The works list is checked against the first entry of its string array.
        assertEquals(settings.getResources().getStringArray(R.array.slib_authors_works_list)[0], works.getAdapter().getItem(0));

        settings.findViewById(R.id.lay_set_share).performClick();
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share intent is a chooser; the text sits in the intent it wraps.
        assertEquals(settings.getString(R.string.share_content),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        settings.findViewById(R.id.sib_set_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void versionLabelShowsTheVersionName() {
        assertEquals("V1.5.64", text(R.id.tv_set_ver));
    }

    @Test
    public void accountSettingsRefreshTheSwitches() {
        // Account parameters arrive as JSON; the open screen picks them up while idling, and way 2
        // reads as Sound.
        Params.accParamsUpdated(app, "{\"notification_on\":false,\"notification_window_on\":false,\"notify_ways\":2}");
        idle(100);
        assertFalse(settings.findViewById(R.id.sis_set_notify).isSelected());
        assertFalse(settings.findViewById(R.id.sis_set_notification_window).isSelected());
        assertEquals("Sound", text(R.id.tv_set_notify_way));
    }

    /**
     * The picker dialog shows a title, the picker and a message.
     */
    private static NumberPicker picker() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // Child 0 of the content holds the dialog layout; the picker sits at index 1, after the
        // title.
        return (NumberPicker) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    private void assertOpens(Class<? extends Activity> screen, int textId) {
        assertEquals(settings.getString(textId), ((TextView) opened(screen)).getText().toString());
    }

    /**
     * Starts the screen that was asked for, which must be the given one, and returns its view.
     */
    private View opened(Class<? extends Activity> screen) {
        Intent intent = nextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        // The screen's first content view is returned so callers can cast it to the view they
        // expect.
        return ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
    }
}
