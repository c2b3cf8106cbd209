/*
 * Reads app settings from the default shared preferences. init writes the defaults from
 * R.xml.preferences without overwriting values already set, and dev mode reads as false when
 * unset.
 */
package com.dravetro.travelguide.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.dravetro.travelguide.R;

/**
 * Preference manager
 */

public class PreferencesManager {

    private static final String KEY_PREF_SYNC_PERIOD = "sync_period";
    private static final String KEY_PREF_DEV_MODE = "is_dev_mode";

    public static void init(@NonNull Context ctx) {
        PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false);
    }

    public static boolean isDevMode(@NonNull Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPreferences.getBoolean(KEY_PREF_DEV_MODE, false);
    }

    //sync period is stored in hours, returned in milliseconds
    public static long getSyncInterval(@NonNull Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            // The period is stored as a string of hours: "6" gives 6*60*60*1000 = 21,600,000 ms. A
            // non-numeric value falls through to the same 6-hour default below.
            return Long.parseLong(sharedPreferences.getString(KEY_PREF_SYNC_PERIOD, "6")) * 60 * 60 * 1000;
        } catch (Exception e){
            return 6*3600*1000;
        }
    }
}
