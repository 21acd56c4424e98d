package com.velsadex.klik8;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velsadex.slib.login.SLogin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings that travel with the account, as JSON: the settings screen's switches and pickers
 * and the plan's mute.
 */
class Params {
    private static final String TAG = "Params";
    private static final boolean DEBUG = false;

    private static final String KEY_NOTIFICATION_ON = "notification_on";
    private static final String KEY_NOTIFICATION_WINDOW_ON = "notification_window_on";
    private static final String KEY_NOTIFY_WAYS = "notify_ways";
    private static final String KEY_TONE = "tone";

    /**
     * Hands the settings to the account layer, which declines them while nobody is signed in.
     */
    static void upload(final Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_NOTIFICATION_ON, Configs.isNotificationOn());
            json.put(KEY_NOTIFICATION_WINDOW_ON, Configs.isNotificationWindowOn());
            json.put(KEY_NOTIFY_WAYS, Configs.getNotifyWays());
            json.put(KEY_TONE, Configs.getTone());
        } catch (JSONException e) {
            log("Exception:" + e.getMessage());
            return;
        }
        boolean uploaded = SLogin.uploadParams(context, json.toString());
        log("upload " + uploaded);
    }

    /**
     * Applies the settings that the JSON holds, then refreshes the settings screen, the widgets
     * and the service notification. Null or broken JSON changes nothing.
     */
    static void accParamsUpdated(final Context context, final String params) {
        if (params == null) return;
        try {
            JSONObject json = new JSONObject(params);
            if (json.has(KEY_NOTIFICATION_ON)) Configs.setNotificationOn(json.getBoolean(KEY_NOTIFICATION_ON));
            if (json.has(KEY_NOTIFICATION_WINDOW_ON)) Configs.setNotificationWindowOn(json.getBoolean(KEY_NOTIFICATION_WINDOW_ON));
            if (json.has(KEY_NOTIFY_WAYS)) Configs.setNotifyWays(json.getInt(KEY_NOTIFY_WAYS));
            if (json.has(KEY_TONE)) Configs.setTone(json.getInt(KEY_TONE));
        } catch (JSONException e) {
            log("Exception:" + e.getMessage());
            return;
        }
        context.sendBroadcast(new Intent(SettingsActivity.ACTION_UPDATE_SETTINGS).setPackage(context.getPackageName()));
        DataController.updateWidgets(context);
        DataController.updateServiceNotification(context);
    }

    private static void log(String msg) {
        if (!BuildConfig.DEBUG || !DEBUG) return;
        Log.d(TAG, msg);
    }
}
