/*
 * Tracks network connectivity in static atomic fields that any thread can read. onReceive reacts
 * only to the connectivity-change action by calling checkConnectivity. That method rates the
 * active network on a 0 to 4 scale, stores it, and broadcasts an app message when the connected
 * flag flips.
 */
package com.dravetro.travelguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String BROADCAST_MESSAGE_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    private static final AtomicReference<Float> BATTERY_LEVEL         = new AtomicReference<>(1f);
    /**
     * Starts false, so a first check that finds no network changes nothing and sends no broadcast.
     */
    private static final AtomicBoolean IS_CONNECTED                   = new AtomicBoolean(false);
    /**
     * Whether we have some connectivity
     * 0 = No connection
     * 1 = 2G
     * 2 = 3G
     * 3 = 4G
     * 4 = Wi-fi or other fast connection
     */
    private static final AtomicInteger CONNECTIVITY_SCALE             = new AtomicInteger(0);


    public static boolean isConnected() {
        return IS_CONNECTED.get();
    }

    public static int getConnectivityScale() {
        return CONNECTIVITY_SCALE.get();
    }

    /**
     * Reads the current state from the application context, not from the intent's extras.
     */
    private static void checkConnectivity() {
        Context context = TourGuidesApplication.getContext();
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        int connectivityScale = 0;

        if (isConnected) {
            // Mobile networks are rated by radio subtype. Wi-Fi, Ethernet, WiMAX and any other
            // type are rated 4.
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    // Mobile connections are rated by their subtype
                    switch (activeNetwork.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            connectivityScale = 1;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            connectivityScale = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            connectivityScale = 3;
                            break;
                        default:
                            // An unlisted mobile subtype is rated 4, the same as Wi-Fi.
                            connectivityScale = 4;
                            break;
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_WIMAX:
                default:
                    connectivityScale = 4;
                    break;
            }
        } else {
            connectivityScale = 0;
        }
        // The scale is stored on every check. Listeners are notified only on a connect or
        // disconnect, not when the quality level changes.
        CONNECTIVITY_SCALE.set(connectivityScale);
        if (IS_CONNECTED.get() != isConnected) {
            IS_CONNECTED.set(isConnected);
            BroadcastMessageHelper.sendBroadcastMessageConnectivityChanged(context, isConnected);
        }
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // Battery and power actions are accepted and ignored; only the connectivity-change action
        // triggers a re-check.
        String action = intent.getAction();
        if (action == null) {
            // Ignored
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Ignored
        } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
            // Ignored
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Ignored
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            // Ignored
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            // Ignored
        } else if (action.equals(Intent.ACTION_POWER_USAGE_SUMMARY)) {
            // Ignored
        } else if (action.equals(BROADCAST_MESSAGE_CONNECTIVITY_CHANGE)) {
            checkConnectivity();
        }
    }
}
