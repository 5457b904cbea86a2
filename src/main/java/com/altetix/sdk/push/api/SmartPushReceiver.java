/*
 * Handles two broadcasts. The alarm action starts SmartPushService with key_action 2. A
 * connectivity change first refreshes NetWorkUtil's view and then tells each observer only if it
 * reports a change. Observers sit in one static list shared by every receiver instance.
 */
package com.altetix.sdk.push.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.NetWorkUtil;

/**
 * The push alarm starts the service with key_action 2; a connectivity change that changed the
 * network makes each observer refresh its connection.
 */
public class SmartPushReceiver extends BroadcastReceiver {

    public interface Listener {
        void refreshConnection();
    }

    /**
     * Copy-on-write, so onReceive iterates a snapshot and an observer may add or remove itself
     * while being called. Adding the same listener twice makes it called twice.
     */
    private static final List<Listener> observers = new CopyOnWriteArrayList<Listener>();

    public static void addObserver(Listener listener) {
        observers.add(listener);
    }

    public static void removeObserver(Listener listener) {
        observers.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("cn.obvotor.android.intent.alarm".equals(action)) {
            Intent serviceIntent = new Intent(context, SmartPushService.class);
            serviceIntent.putExtra("key_action", 2);
            context.startService(serviceIntent);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetWorkUtil.updateNetworkInfo(context);
            // The update must come first, since isNetworkChanged compares against the state it has
            // just recorded.
            if (NetWorkUtil.isNetworkChanged()) {
                for (Listener listener : observers) {
                    listener.refreshConnection();
                }
            }
        }
    }
}
