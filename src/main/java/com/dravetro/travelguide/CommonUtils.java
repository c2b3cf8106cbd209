/*
 * Shared helpers: distance formatting, reading a stream into a string, stream-to-stream copying
 * with optional progress, and checking whether an installed app can open PDFs.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class CommonUtils {

    public static final String MIME_TYPE_PDF     = "application/pdf";

    /**
     * Up to 1000 m the value is rounded to whole metres, e.g. 999.6 gives "1000m". Above that it
     * is rounded to tens of metres, then shown as km with two decimals: 1234.5 → 123 → 1.23 →
     * "1.23km".
     */
    public static String toFormattedDistance(float distanceInMeters) {
        String text;
        if (distanceInMeters > 1000) {
            DecimalFormat decimalFormat = new DecimalFormat("#,###,###,##0.00");
            double roundOff = Math.round(distanceInMeters / 10);
            text = decimalFormat.format(roundOff / 100) + "km";
        } else {
            text = Math.round(distanceInMeters) + "m";
        }
        return text;
    }

    public static String toString(@NonNull InputStream inputStream) throws IOException {
        // Lines are joined without their line breaks, which is harmless for JSON but changes
        // multi-line text. Uses the platform default charset.
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line);
        }
        return total.toString();
    }

    /**
     * Copies the stream contents to the file (buffered)
     * @param from input stream to read from
     * @param to output file to copy to
     * @throws IOException in case of any access error
     */
    public static void copyFile(@NonNull InputStream from, @NonNull OutputStream to) throws IOException {
        // Total size 1 with no updater disables progress reporting.
        copyFile(from, to, 1, null);
    }

    /**
     * Neither stream is closed. Progress is cumulative bytes divided by totalSize, so an accurate
     * total gives 0..1. A totalSize of 0 makes the division give Infinity or NaN.
     */
    public static void copyFile(@NonNull InputStream from, @NonNull OutputStream to, int totalSize, ProgressUpdater updater) throws IOException {
        int read;
        byte[] buffer = new byte[1024];
        int iteration = 0;
        while ((read = from.read(buffer)) != -1) {
            to.write(buffer, 0, read);
            iteration += read;
            if (updater != null) {
                updater.onProgressUpdate(1.0f * iteration / totalSize);
            }
        }
    }

    /**
     * Returns true if the device can display Pdf documents using an external application
     * @param context current context
     */
    public static boolean canDisplayPdf(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType(MIME_TYPE_PDF);
        // True when at least one activity accepts a default VIEW intent with the PDF MIME type.
        return packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public interface ProgressUpdater {

        void onProgressUpdate(float progress);
    }
}
