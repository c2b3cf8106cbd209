/*
 * Sends and receives a connectivity-changed broadcast through a Context. Listeners subclass
 * OnConnectivityChangedListener and are passed to register when they start listening and to
 * unregister when they stop. sendBroadcastMessageConnectivityChanged announces a change to all
 * registered listeners.
 */
package com.dravetro.travelguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.util.Log;

// Broadcast messaging helper
class BroadcastMessageHelper {
    //private
    private static final String BROADCAST_MESSAGE_CONNECTIVITY_CHANGED = "BROADCAST_MESSAGE_CONNECTIVITY_CHANGED";
    private static final String INTENT_CONNECTED = "CONNECTED";

    //helpers
    public static void register(@NonNull Context context, @NonNull OnConnectivityChangedListener receiver) {
        // The filter holds every action from getMessageTypes, so an override can widen it; any
        // failure is logged and not rethrown.
        try {
            IntentFilter intentFilter = new IntentFilter();
            for (String action : receiver.getMessageTypes()) intentFilter.addAction(action);
            context.registerReceiver(receiver, intentFilter);
        } catch (Throwable e) {
            Log.e(BroadcastMessageHelper.class.getSimpleName(), "unregister", e);
        }
    }

    public static void unregister(@NonNull Context context, @NonNull OnConnectivityChangedListener receiver) {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is caught here, so unregistering twice only logs an error.
        try {
            context.unregisterReceiver(receiver);
        } catch (Throwable e) {
            Log.e(BroadcastMessageHelper.class.getSimpleName(), "unregister", e);
        }
    }

    public static void sendBroadcastMessageConnectivityChanged(@NonNull Context context, boolean isConnected) {
        Intent intent = new Intent(BROADCAST_MESSAGE_CONNECTIVITY_CHANGED);
        // The connectivity flag travels in the CONNECTED extra.
        intent.putExtra(INTENT_CONNECTED, isConnected);
        context.sendBroadcast(intent);
    }

    //OnConnectivityChangedListener
    public static abstract class OnConnectivityChangedListener extends BroadcastReceiver {
        public String[] getMessageTypes() {
            return new String[]{BROADCAST_MESSAGE_CONNECTIVITY_CHANGED};
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connectivity action triggers the callback. Its argument comes from
            // ConnectivityReceiver.isConnected() at the moment the message arrives, not from the
            // intent.
            if (intent.getAction().equals(BROADCAST_MESSAGE_CONNECTIVITY_CHANGED)) {
                onConnectivityChanged(ConnectivityReceiver.isConnected());
            }
        }

        public abstract void onConnectivityChanged(boolean isConnected);
    }
}
