/*
 * A base screen that asks for the notification permission when a screen flags it, refreshes its
 * red dots on every resume and hands one result request to a listener. The RedDotManager rdm holds
 * the red-dot registrations. Registrations made at any time take effect on the next onResume(). A
 * result started through startActivityForResult(Intent, listener) goes to the listener that was
 * set last.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;

import com.velsadex.slib.content.SStats;
import com.velsadex.slib.widget.SRedDotTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen. Screens set the public fields before super.onCreate().
 */
public class SActivityBase extends Activity {
    /**
     * The two request codes are distinct, so the permission answer and a listener-backed result
     * are never mistaken for each other.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 0x5101;
    private static final int REQUEST_FOR_RESULT = 0x5102;

    public interface OnActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    public interface OnRedDotListener {
        void onRedDot(boolean available);
    }

    /**
     * Red dots: each registered view or menu shows whether the stats service has something new for
     * its types. They are refreshed on every resume.
     */
    public class RedDotManager {
        /**
         * Keyed by view id, with the type as value. Registering the same view twice keeps only the
         * second type.
         */
        private final SparseIntArray mViews = new SparseIntArray();
        private final List<Runnable> mMenus = new ArrayList<>();

        public void register(int type, int viewId) {
            mViews.put(viewId, type);
        }

        public void registerMenu(int menu, int typeMask, OnRedDotListener listener) {
            // The menu id is not stored. Each entry re-queries SStats with its type mask whenever
            // refresh() runs.
            mMenus.add(() -> listener.onRedDot(SStats.hasNew(SActivityBase.this, typeMask)));
        }

        void refresh() {
            for (int i = 0; i < mViews.size(); i++) {
                View view = findViewById(mViews.keyAt(i));
                boolean available = SStats.hasNew(SActivityBase.this, mViews.valueAt(i));
                // A SRedDotTextView draws its own dot. Any other view is shown or hidden instead,
                // and INVISIBLE keeps its layout space. Ids with no view in the current layout are
                // skipped.
                if (view instanceof SRedDotTextView) ((SRedDotTextView) view).setRedDot(available);
                else if (view != null) view.setVisibility(available ? View.VISIBLE : View.INVISIBLE);
            }
            for (Runnable menu : mMenus) menu.run();
        }
    }

    public Class<?> sAdControllerClass;
    /**
     * Seconds between stat queries that a screen asks for; the red dots are queried on each resume.
     */
    public int autoQueryStatInterval = 0;
    public boolean isMainActivity = false;
    public int adNotifyBarResId = 0;
    public boolean needNotificationPermission = false;
    public final RedDotManager rdm = new RedDotManager();

    private OnActivityResultListener mResultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The runtime POST_NOTIFICATIONS permission exists only from API 33, so older systems
        // never get this request.
        if (needNotificationPermission && Build.VERSION.SDK_INT >= 33
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume(), so the views are in place by the time the red dots are
        // looked up.
        rdm.refresh();
    }

    /**
     * Called with the account's settings as JSON when the account layer has new ones.
     */
    protected void onAccParamsUpdated(String params) {
    }

    public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
        // Only one listener is held. Starting another request before the first returns replaces
        // it, and the first result then goes to the newer listener.
        mResultListener = listener;
        startActivityForResult(intent, REQUEST_FOR_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results under any other request code, and results with no listener, are only passed on
        // to super.
        if (requestCode == REQUEST_FOR_RESULT && mResultListener != null) {
            mResultListener.onActivityResult(resultCode, data);
        }
    }
}
