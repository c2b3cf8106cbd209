/*
 * Shows download-progress log lines in a plain list screen. Any code can append a line with
 * addDownloadingProgressLog, which adds it on the main thread and broadcasts LOG_CHANGED. While
 * the screen is resumed, its receiver refreshes the adapter, which wraps the shared static list.
 */
package com.dravetro.travelguide;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class DebugActivity extends ListActivity {
    /**
     * Private and only ever appended to, so it keeps every line for the life of the process and is
     * shared by all instances of this screen.
     */
    private static final ArrayList<String> downloadingProgress = new ArrayList<>();
    private ArrayAdapter mAdapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, downloadingProgress);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action string must match the one sent in addDownloadingProgressLog. The receiver is
        // registered only between onResume and onPause, so lines added while the screen is paused
        // trigger no refresh.
        registerReceiver(receiver, new IntentFilter("LOG_CHANGED"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * The text is added on the main thread, where the adapter reads the list, and before the
     * broadcast so the refreshed adapter already sees it.
     */
    public static void addDownloadingProgressLog(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                downloadingProgress.add(text);
                Intent intent = new Intent("LOG_CHANGED");
                context.sendBroadcast(intent);
            }
        });
    }
}
