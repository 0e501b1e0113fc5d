/*
 * Listens for connectivity broadcasts and, once the device is online while the main activity is
 * active, starts an asynchronous session check on the Facebook server object. The static register
 * and unregister methods keep one receiver in the static field and replace it when registration is
 * repeated.
 */
package com.drarimex.videodownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.drarimex.videodownloader.server.FacebookServer;

public class NetworkBroadcast extends BroadcastReceiver {

    private final static String TAG = NetworkBroadcast.class.getSimpleName();
    private static NetworkBroadcast instance = null;

    /**
     * Unregisters the previous receiver first, so calling this twice leaves only the newest
     * receiver registered.
     */
    public static void registerReceiver(Context context) {
        if (instance != null) {
            unregisterReceiver(context);
        }

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(instance = new NetworkBroadcast(), intentFilter);
    }

    /**
     * Errors from unregistering, for example when nothing is registered, are swallowed, and the
     * field is cleared either way.
     */
    public static void unregisterReceiver(Context context) {
        try {
            context.unregisterReceiver(instance);
        } catch (Exception e) {
            // Ignore
        }
        instance = null;
    }

    // Checks the session again when the device is online
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both conditions must hold; any exception from the session check is ignored so that the
        // broadcast never fails.
        if (MainActivity.isActive && Utility.isOnline(context)) {
            try {
                FacebookServer.getInstance().checkSessionValidAsync(null, false);
            } catch (Exception e) {
                // Nothing
            }
        }
    }
}
