/*
 * Ion completion handler for one photo download: a successful result is renamed from its temporary
 * file to the target and recorded through DataManager.markPhotoAsDownloaded, and the log reports
 * time since downloadStart.
 */
package com.dravetro.travelguide;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

class PhotoDownloadCallback implements FutureCallback<File> {
    final DataManager dataManager;
    final Context ctx;
    final String pendingPhoto;
    final File tmpTarget;
    final File target;
    /**
     * System.currentTimeMillis value taken when the request began; the success log subtracts it
     * from the completion time.
     */
    final long downloadStart;

    /**
     * Stores references only; nothing is opened or checked until onCompleted runs.
     */
    PhotoDownloadCallback(DataManager dataManager, Context ctx, String pendingPhoto, File tmpTarget, File target, long downloadStart) {
        this.dataManager = dataManager;
        this.ctx = ctx;
        this.pendingPhoto = pendingPhoto;
        this.tmpTarget = tmpTarget;
        this.target = target;
        this.downloadStart = downloadStart;
    }

    @Override
    public void onCompleted(final Exception e, final File result) {

        // A failed download, or a file under 500 bytes, is deleted and not marked downloaded.
        if (e != null || tmpTarget.length() < 500) {
            DebugActivity.addDownloadingProgressLog(ctx, "Downloading:" + pendingPhoto + " " + "CORRUPTED FILE");
            tmpTarget.delete();
        } else {
            DebugActivity.addDownloadingProgressLog(ctx, "Downloading:" + pendingPhoto + " downlaoded in " + (System.currentTimeMillis() - downloadStart) + "ms");
            tmpTarget.renameTo(target);
            dataManager.markPhotoAsDownloaded(pendingPhoto);

        }
    }
}
