/*
 * Settings screen built from R.xml.preferences that adds diagnostics and manual actions: the
 * latest update time with a tap-to-sync action, a count of photos still missing locally, a test
 * notification, and a list of stored entries. Each of these preferences is wired up by its own
 * setup method, posted from onCreate. The pending-photo pieces share the photosToDownload list:
 * setPendingPhotos fills it and installs the click listener, showPendingPhotosDialog lists it, and
 * a DownloadPhotoTask fetches one chosen photo. When the download finishes, the count is
 * recomputed and the dialog reopens.
 */
package com.dravetro.travelguide.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.dravetro.travelguide.CommonUtils;
import com.dravetro.travelguide.DataManager;
import com.dravetro.travelguide.DatabaseHandler;
import com.dravetro.travelguide.DebugActivity;
import com.dravetro.travelguide.OneSignalPushNotificationsReceiver;
import com.dravetro.travelguide.R;
import com.dravetro.travelguide.adapters.CursorEntriesAdapter;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Names of photos still missing locally. setPendingPhotos sets it, showPendingPhotosDialog
     * reads it, and the download callback removes finished names. It stays null until
     * setPendingPhotos gets that far.
     */
    private List<String> photosToDownload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The four setup steps are posted to the list view at 100, 200, 300 and 400 ms, so they
        // run later on the UI thread in that order. They run after addPreferencesFromResource, so
        // their findPreference lookups find the inflated items.
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                setLatestUpdate();
            }
        }, 100);
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                setPendingPhotos();
            }
        }, 200);
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                setNotificationSimple();
            }
        }, 300);
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                setEntries();
            }
        }, 400);
    }

    private void setEntries() {
        try {
            final DataManager dataManager = DataManager.get(getApplicationContext());
            DatabaseHandler.get(getApplicationContext());
            Preference entries = findPreference("entries");
            entries.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // The cursor is handed to the dialog's adapter and closed only in the
                        // dismiss listener, so it stays open for as long as the list is shown.
                        final Cursor cursor = dataManager.cursorSearch("");
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                cursor.close();
                            }
                        });
                        builder.setAdapter(new CursorEntriesAdapter(SettingsActivity.this.getApplicationContext(), cursor) {
                            @Override
                            public Context getContext() {
                                return SettingsActivity.this.getApplicationContext();
                            }
                        }, null).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning false leaves the preference's default click handling in place
                    // after the dialog opens.
                    return false;
                }
            });
            // The summary count uses the same empty query as the dialog's cursor.
            entries.setSummary("Count: " + dataManager.countSearch(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPendingPhotos() {
        try {
            DataManager dataManager = DataManager.get(getApplicationContext());
            DatabaseHandler databaseHandler = DatabaseHandler.get(getApplicationContext());
            // The total comes from getPendingPhotos(false) and the working list from the
            // no-argument overload. The summary shows how much of the working list is left after
            // pruning, measured against that total.
            List<String> basePendingPhotos = databaseHandler.getPendingPhotos(false);
            int totalPhotos = basePendingPhotos.size();
            photosToDownload = databaseHandler.getPendingPhotos();
            File dir = new File(getFilesDir(), "app_photoes/");
            Iterator<String> iterator = photosToDownload.iterator();
            // Iterator.remove lets entries be dropped during the loop without a
            // ConcurrentModificationException.
            while (iterator.hasNext()) {
                String nextPhotoToDownload = iterator.next();
                if (dataManager.photoLocalFilenameExists(getApplicationContext(), null, nextPhotoToDownload)) {
                    //great, removing from list
                    iterator.remove();
                } else {
                    File file = new File(dir, nextPhotoToDownload);
                    // A local file over 5000 bytes counts as present even when DataManager does
                    // not report it. For example, a 6000-byte file is dropped from the list, while
                    // a 4000-byte one stays pending.
                    if (file.exists() && (file.length() > 5000)) {
                        //oh, strange, but ok, we'll remove this one as well
                        iterator.remove();
                    }
                }
            }
            int remaingPhotos = photosToDownload.size();
            Preference remaining = findPreference("remaingPhotos");
            // For example, 3 of 10 photos still missing shows "3 out of 10".
            remaining.setSummary(remaingPhotos + " out of " + totalPhotos);
            // The listener is only installed when something remains; with zero left, no new
            // listener is added.
            if (remaingPhotos > 0) {
                remaining.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showPendingPhotosDialog();
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            // On failure, the item shows an error summary and no listener is installed.
            Crashlytics.logException(e);
            findPreference("remaingPhotos").setSummary("!!Unexpected problem occured!!");
        }
    }

    private void showPendingPhotosDialog() {
        // The array is a snapshot, so each dialog index maps to the list as it was when the dialog
        // opened.
        final String[] entries = photosToDownload.toArray(new String[0]);
        final DataManager dataManager;
        try {
            dataManager = DataManager.get(getApplicationContext());
        } catch (Exception e) {
            //won't happen
            throw new RuntimeException(e);
        }
        // The folder is created here because the task renames finished downloads into it.
        final File rootFolder = new File(getFilesDir(), "app_photoes/");
        if (!rootFolder.exists()) {
            rootFolder.mkdirs();
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Manually download photos (" + entries.length + ")");
        // Tapping a name starts a download for that one photo, shown in a horizontal progress
        // dialog scaled 0 to 100.
        builder.setItems(entries, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String selectedPhoto = entries[which];
                final ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIcon(R.drawable.anim_sync);
                progressDialog.setTitle("Downloading " + selectedPhoto);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.show();
                Log.i(SettingsActivity.class.getSimpleName(), "Dialog Photo: " + selectedPhoto);
                try {
                    // The constructor creates the temp file and can throw IOException.
                    // onProgressUpdate and onPostExecute run on the UI thread, so they can touch
                    // the dialogs.
                    new DownloadPhotoTask(dataManager, getApplicationContext(), selectedPhoto, rootFolder) {
                        @Override
                        protected void onProgressUpdate(Float... values) {
                            super.onProgressUpdate(values);
                            if (values.length > 0) {
                                // The fraction is scaled by the max of 100, so a value of 0.42
                                // shows 42.
                                progressDialog.setProgress((int) (values[0] * progressDialog.getMax()));
                            }
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // A screen left during the download has no window to show dialogs in.
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            progressDialog.dismiss();
                            // This runs whether the download succeeded or not, because
                            // doInBackground catches its own errors. setPendingPhotos then
                            // replaces photosToDownload with a fresh list from the database, and
                            // the dialog reopens on that list.
                            photosToDownload.remove(selectedPhoto);
                            setPendingPhotos();
                            showPendingPhotosDialog();
                        }
                    }.execute();
                } catch (Exception e) {
                    //ignored
                }
            }
        });
        builder.show();
    }

    private void setNotificationSimple() {
        Preference notificationSimplePreference = findPreference("notificationSimple");
        // Sends a fixed test notification. Returning true marks the click as handled.
        notificationSimplePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //this is a test
                try {
                    // The id is (int)(Math.random() * -10000), which truncates toward zero and so
                    // falls in -9999..0. For example, 0.12345 gives -1234.
                    OneSignalPushNotificationsReceiver.notify(SettingsActivity.this.getApplicationContext(), "Simple Title", "Simple message", (int) (Math.random() * -10000), null, null);
                } catch (Exception e) {
                    new android.app.AlertDialog.Builder(SettingsActivity.this).setIcon(android.R.drawable.stat_notify_error).setTitle("Problem").setMessage("We could not show a Notificaiton :-( Error Message: " + e.getMessage()).show();
                }
                return true;
            }
        });
    }

    private void setLatestUpdate() {
        long millis = 0;
        try {
            // If this fails, millis stays 0 and the summary shows the epoch start in local time.
            millis = DataManager.get(this).getLatestUpdateLOCALTIME();
        } catch (Exception e) {
            //nothing to do, we'll show an ugly date
        }
        Date date = new Date(millis);
        final Preference latestUpdatePref = findPreference("latestUpdate");
        latestUpdatePref.setSummary(date.toLocaleString());
        latestUpdatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The sync icon shows while the update runs. The completed, failed and
                    // up-to-date callbacks each restore an icon through runOnUiThread, so the icon
                    // change happens on the UI thread whichever thread calls back.
                    latestUpdatePref.setIcon(R.drawable.anim_sync);
                    DataManager.get(SettingsActivity.this.getApplicationContext()).updateEntries(SettingsActivity.this.getApplicationContext(), new Runnable() {
                        @Override
                        public void run() {
                            //completed
                            SettingsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    latestUpdatePref.setIcon(R.drawable.ic_clock);
                                }
                            });
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            //Failed
                            SettingsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    latestUpdatePref.setIcon(R.drawable.ic_sync_failure);
                                }
                            });
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            //uptodate
                            SettingsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    latestUpdatePref.setIcon(R.drawable.ic_clock);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // If the update cannot even be started, the failure icon is shown at once.
                    latestUpdatePref.setIcon(R.drawable.ic_sync_failure);
                }
                return true;
            }
        });
    }

    /**
     * Downloads one photo into a temp file in the cache directory, reporting progress as a Float,
     * then moves it into the photo folder and marks it downloaded. Because the class is abstract,
     * callers use anonymous subclasses to attach UI callbacks.
     */
    private abstract class DownloadPhotoTask extends AsyncTask<Void, Float, Void> {
        private final File tmpTarget, target;
        private final String pendingPhoto;
        private final Context ctx;
        private final DataManager dataManager;

        private DownloadPhotoTask(@NonNull DataManager dataManager, @NonNull Context ctx, @NonNull String pendingPhoto, @NonNull File dir) throws IOException {
            this.pendingPhoto = pendingPhoto;
            this.dataManager = dataManager;
            // File.createTempFile uses the photo name as the prefix and needs it to be at least
            // three characters, otherwise it throws IllegalArgumentException. The suffix "tmp" has
            // no dot.
            tmpTarget = File.createTempFile(pendingPhoto, "tmp", ctx.getCacheDir());
            target = new File(dir, pendingPhoto);
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FileOutputStream fos = new FileOutputStream(tmpTarget);
                // The base address is read from the guide.server system property, with a built-in
                // default. The photo name is appended directly, so the base must end with a slash.
                String remotePhoto = System.getProperty("guide.server", "https://files.travel-photos.example/") + pendingPhoto;
                long timeOfDownload = System.currentTimeMillis();
                DebugActivity.addDownloadingProgressLog(ctx, "Downloading:" + pendingPhoto + " from Remote URL:" + remotePhoto);
                URL url = new URL(remotePhoto);
                URLConnection connection = url.openConnection();
                InputStream inputStream = connection.getInputStream();
                // getContentLength returns -1 when the server sends no length. Each progress
                // callback is forwarded to publishProgress so the UI thread can show it.
                CommonUtils.copyFile(inputStream, fos, connection.getContentLength(), new CommonUtils.ProgressUpdater() {
                    @Override
                    public void onProgressUpdate(float progress) {
                        publishProgress(progress);
                    }
                });
                inputStream.close();
                fos.close();

                // A file under 500 bytes is treated as corrupt and deleted. For example, a
                // 300-byte result is discarded, while an 800-byte one is kept.
                if (tmpTarget.length() < 500) {
                    DebugActivity.addDownloadingProgressLog(ctx, "Downloading:" + pendingPhoto + " CORRUPTED FILE");
                    tmpTarget.delete();
                } else {
                    DebugActivity.addDownloadingProgressLog(ctx, "Downloading:" + pendingPhoto + " downlaoded in " + (System.currentTimeMillis() - timeOfDownload) + "ms");
                    // The file is moved into the photo folder only after the size check, and only
                    // then marked as downloaded.
                    tmpTarget.renameTo(target);
                    dataManager.markPhotoAsDownloaded(pendingPhoto);
                }
            } catch (Exception e) {
                // Any exception from opening, copying or moving the file ends up here and is
                // logged as FAILED.
                DebugActivity.addDownloadingProgressLog(ctx, "Downloading:" + pendingPhoto + " FAILED");
            }
            // The result is always null, so onPostExecute runs the same way for every outcome.
            return null;
        }
    }
}
