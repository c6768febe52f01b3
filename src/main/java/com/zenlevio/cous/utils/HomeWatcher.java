package com.zenlevio.cous.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the home key is pressed or long pressed, from the reason that the system
 * gives when it closes its dialogs.
 */
public class HomeWatcher {

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context context;
    private OnHomePressedListener listener;

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        // Each call registers another receiver, and every registered receiver notifies the
        // listener.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra may be absent; putting the constant first makes a null reason match
                // nothing.
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason)) {
                    // A listener must be set before the first broadcast arrives, or this throws
                    // NullPointerException.
                    listener.onHomePressed();
                } else if ("recentapps".equals(reason)) {
                    // The overview key is reported as a long press of home.
                    listener.onHomeLongPressed();
                }
            }
        }, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
