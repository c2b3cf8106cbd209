/*
 * Resolves category images for the app, builds the list of remote image URLs and refreshes the
 * category tree from the server. Every image getter builds a filename from a category id, then
 * calls getDrawableForFilename, which tries the bundled assets first and then the app_photoes
 * directory in internal storage. getCategoryImages reuses those same lookups to work out which
 * images are still missing, and downloadCategoryImages fetches the result into app_photoes so
 * later lookups find it there. updateCategoriesFromServer is separate: it parses a three-level
 * JSON tree and writes root categories, categories and subcategories through DatabaseHandler.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class for category objects
 */
public abstract class CategoryManager {

    /**
     * Base URL for every category image download, read once at class load from the "guide.server"
     * system property or the built-in default. The subfolder constants below are appended to it,
     * and also serve as asset folder prefixes.
     */
    private static final String URL_LOCATION       = System.getProperty("guide.server", "https://cms.travelguide.example/") + "assets_guide/images/categories/";
    private static final String LOCATION_SUBROOT   = "root/";
    private static final String LOCATION_ICONS     = "icons/";
    private static final String LOCATION_BG        = "backgrounds/";
    /**
     * Source density assumed for thumbnails and backgrounds on devices below high density;
     * high-density devices use DENSITY_HIGH instead.
     */
    private static final int TARGET_DENSITY        = 120;

    /**
     * Inserts "_" plus the language code before the last extension, e.g.
     * "root_category_3_icon.png" with "el" gives "root_category_3_icon_el.png". A name with no dot
     * makes lastIndexOf return -1, and substring then throws.
     */
    private static String getLocalised(@NonNull String filename, @NonNull String lang) {
        filename = String.format("%s_%s.%s",
                filename.substring(0, filename.lastIndexOf(".")),
                lang,
                filename.substring(filename.lastIndexOf(".") + 1));
        return filename;
    }

    private static String getRootCategoryIconUnselectedLocalisedFilename(int rootCategoryId, @NonNull String langCode) {
        return getLocalised(getRootCategoryIconUnselectedFilename(rootCategoryId), langCode);
    }

    private static String getRootCategoryIconLocalisedFilename(int rootCategoryId, @NonNull String langCode) {
        return getLocalised(getRootCategoryIconFilename(rootCategoryId), langCode);
    }

    /**
     * Decodes a stream into a drawable in one of three modes. A thumbnail is heavily subsampled, a
     * background is lightly subsampled, and anything else is decoded at full size. Returns null
     * when decoding yields no bitmap or runs out of memory. The stream is not closed here; callers
     * own it.
     */
    @SuppressWarnings("deprecation")
    public static Drawable loadImageFromStream(Context context, InputStream inputStream, boolean useThumbnail, boolean isBackground) {
        Drawable image;
        try {
            if (useThumbnail) {
                Resources resources = context.getResources();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoded pixels are scaled by inTargetDensity / inDensity. Example: a 480 dpi
                // device uses 240 as the source density and gets 2x. A 160 dpi device uses 120 and
                // gets about 1.33x.
                options.inDensity = (resources.getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH) ?  DisplayMetrics.DENSITY_HIGH : TARGET_DENSITY;
                options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
                // Decode bitmap with inSampleSize set
                options.inSampleSize = 100;
                options.inTempStorage = new byte[1024];
                // Purgeable and input-shareable are set only for thumbnails, not for backgrounds.
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inScaled = true;
                // The sample size of 100 is rounded down by the decoder to a power of two (64), so
                // each dimension shrinks about 64-fold before density scaling. That is enough to
                // tell whether the file decodes, which is how getCategoryImages uses it.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                // A null bitmap means the data could not be decoded; it is reported as null rather
                // than as an empty drawable.
                if (bitmap == null) {
                    return null;
                }
                image = new BitmapDrawable(bitmap);
            } else if (isBackground) {
                Resources resources = context.getResources();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = (resources.getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH) ?  DisplayMetrics.DENSITY_HIGH : TARGET_DENSITY;
                options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
                // Decode bitmap with inSampleSize set
                options.inSampleSize = 6;
                options.inTempStorage = new byte[1024];
                options.inScaled = true;
                // A sample size of 6 is rounded down to 4, so a background is decoded at a quarter
                // of its width and height, then density-scaled.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                if (bitmap == null) {
                    return null;
                }
                image = new BitmapDrawable(bitmap);
            } else {
                // Neither flag set: full-size decode with no density options; it can still return
                // null on undecodable data.
                image = BitmapDrawable.createFromStream(inputStream, null);
            }
        } catch (OutOfMemoryError e) {
            // Large images are reported as missing instead of crashing; callers treat null as "not
            // available".
            image = null;
        }
        return image;
    }

    /**
     * Locale.UK keeps the id in ASCII digits whatever the device locale, so the names match the
     * server and asset names. Every filename builder below follows the same pattern.
     */
    private static String getRootCategoryIconUnselectedFilename(int rootCategoryId) {
        String fileName = "root_category_%d_icon_unselected.png";
        return String.format(Locale.UK, fileName, rootCategoryId);
    }

    private static String getRootCategoryIconFilename(int rootCategoryId) {
        String fileName = "root_category_%d_icon.png";
        return String.format(Locale.UK, fileName, rootCategoryId);
    }

    private static String getRootCategoryPinFilename(int rootCategoryId) {
        String fileName = "root_category_%d_pin.png";
        return String.format(Locale.UK, fileName, rootCategoryId);
    }

    private static String getRootCategoryBtnContactFilename(int rootCategoryId) {
        String fileName = "root_category_%d_btn_contact.png";
        return String.format(Locale.UK, fileName, rootCategoryId);
    }

    private static String getRootCategoryBtnGpsFilename(int rootCategoryId) {
        String fileName = "root_category_%d_btn_gps.png";
        return String.format(Locale.UK, fileName, rootCategoryId);
    }

    private static String getRootCategoryBtnInfoFilename(int rootCategoryId) {
        String fileName = "root_category_%d_btn_info.png";
        return String.format(Locale.UK, fileName, rootCategoryId);
    }

    private static String getRootCategoryBtnMenuFilename(int rootCategoryId) {
        String fileName = "root_category_%d_btn_menu.png";
        return String.format(Locale.UK, fileName, rootCategoryId);
    }

    /**
     * Backgrounds are the only JPEG images; every other category image is a PNG.
     */
    private static String getCategoryBackgroundFilename(int categoryId) {
        String fileName = "bg_subcategory_%d.jpg";
        return String.format(Locale.UK, fileName, categoryId);
    }

    private static String getCategoryIconFilename(int categoryId) {
        String fileName = "subcategory_%d.png";
        return String.format(Locale.UK, fileName, categoryId);
    }

    /**
     * Downloads the category images that are not available locally and saves them in the app_photoes/ folder
     */
    public static void downloadCategoryImages(@NonNull Context context, @NonNull DataManager dataManager, @NonNull AsyncTask task) {
        // With skipCached true, the list holds only images that neither the assets nor app_photoes
        // can currently decode.
        List<String> allCategoryImages = getCategoryImages(dataManager, true);
        if (allCategoryImages != null && allCategoryImages.size() > 0) {
            // app_photoes is the directory that getDrawableForFilename reads downloaded images
            // from.
            File appDirectory = new File(context.getFilesDir(), "app_photoes/");
            if (!appDirectory.exists()) {
                appDirectory.mkdirs();
            }
            for (String photoUrl : allCategoryImages) {
                // Cancellation is checked before each file, so a cancelled task stops between
                // downloads, never in the middle of one.
                if (task != null && task.isCancelled()) {
                    return;
                }
                String originalFilename = photoUrl;
                // Keeps only the part after the last slash, so the local copy is stored flat
                // without the server's subfolder.
                int slash = originalFilename.lastIndexOf("/");
                if (slash > 0) {
                    originalFilename = originalFilename.substring(slash + 1);
                }
                try {
                    File f = new File(context.getDir("photoes", Context.MODE_PRIVATE), originalFilename);
                    // A file of at least 500 bytes in either the private "photoes" directory or
                    // app_photoes counts as already downloaded. Smaller files are treated as
                    // incomplete and fetched again, overwriting the old copy.
                    if (f.exists() && f.length() >= 500L) {
                        continue;
                    }
                    f = new File(appDirectory, originalFilename);
                    if (f.exists() && f.length() >= 500L) {
                        continue;
                    }
                    FileOutputStream fos = new FileOutputStream(f);
                    long start = System.currentTimeMillis();
                    DebugActivity.addDownloadingProgressLog(context, "Downloading:" + originalFilename + " from Remote URL:" + photoUrl);

                    URL url = new URL(photoUrl);

                    URLConnection urlConnection = url.openConnection();
                    InputStream inputStream = urlConnection.getInputStream();
                    // Streams the whole response into the file, then closes both streams, so the
                    // length check below sees the final size.
                    CommonUtils.copyFile(inputStream, fos);
                    inputStream.close();
                    fos.close();

                    // Check for a partial download file...
                    if (f.length() < 500L) {
                        // Anything under 500 bytes after download is deleted, so the next run
                        // retries it instead of skipping it.
                        DebugActivity.addDownloadingProgressLog(context, "Downloading:" + originalFilename + " CORRUPTED FILE");
                        f.delete();
                        continue;
                    }
                    long time = System.currentTimeMillis() - start;
                    DebugActivity.addDownloadingProgressLog(context, "Downloading:" + originalFilename + " downlaoded in " + time + "ms");
                } catch (Exception e) {
                    // A failure affects only this file; it is logged and the loop moves on to the
                    // next URL.
                    DebugActivity.addDownloadingProgressLog(context, "Downloading:" + originalFilename + " FAILED");
                }
            }
        }
    }

    /**
     * @return the remote URLs of all category images
     */
    public static List<String> getAllCategoryImages(DataManager dataManager) {
        // Full list regardless of what is already cached locally.
        return getCategoryImages(dataManager, false);
    }

    /**
     * Builds the list of remote image URLs for all categories
     * @param skipCached if true, images already available locally are left out
     * @return the image URLs
     */
    private static List<String> getCategoryImages(DataManager dataManager, boolean skipCached) {
        // Each root category contributes up to nine URLs, under root/: the localised selected and
        // unselected icons for each listed language, the plain selected and unselected icons, four
        // bar buttons and the map pin. Each category contributes up to two: a background under
        // backgrounds/ and an icon under icons/. Example: one root category and two categories
        // with skipCached false give 9 + 4 = 13 URLs. When skipCached is true, each image is
        // decoded as a thumbnail just to test that it is present.
        List<String> outcome = new ArrayList<>();
        List<Integer> rootCategoryIds = dataManager.findRootCategoryIds();

        // Only "el" variants are listed, so localised icons for any other language resolve only
        // from the assets.
        String[] languages = new String[]{"el"};

        // Root category icons
        for (Integer rootCatId : rootCategoryIds) {
            for (String language : languages) {
                // The short-circuit skips the local lookup entirely when skipCached is false.
                if (!skipCached || getRootCategoryIconLocalised(rootCatId, language, true) == null) {
                    outcome.add(URL_LOCATION + LOCATION_SUBROOT + getRootCategoryIconLocalisedFilename(rootCatId, language));
                }
                if (!skipCached || getRootCategoryIconUnselectedLocalised(rootCatId, language, true) == null) {
                    outcome.add(URL_LOCATION + LOCATION_SUBROOT + getRootCategoryIconUnselectedLocalisedFilename(rootCatId, language));
                }
            }
            if (!skipCached || getRootCategoryIcon(rootCatId,true) == null) {
                outcome.add(URL_LOCATION + LOCATION_SUBROOT + getRootCategoryIconFilename(rootCatId));
            }
            if (!skipCached || getRootCategoryIconUnselected(rootCatId,true) == null) {
                outcome.add(URL_LOCATION + LOCATION_SUBROOT + getRootCategoryIconUnselectedFilename(rootCatId));
            }
            // Top and bottom bar buttons
            if (!skipCached || getRootCategoryBtnContact(rootCatId, true) == null) {
                outcome.add(URL_LOCATION + LOCATION_SUBROOT + getRootCategoryBtnContactFilename(rootCatId));
            }
            if (!skipCached || getRootCategoryBtnGps(rootCatId, true) == null) {
                outcome.add(URL_LOCATION + LOCATION_SUBROOT + getRootCategoryBtnGpsFilename(rootCatId));
            }
            if (!skipCached || getRootCategoryBtnInfo(rootCatId, true) == null) {
                outcome.add(URL_LOCATION + LOCATION_SUBROOT + getRootCategoryBtnInfoFilename(rootCatId));
            }
            if (!skipCached || getRootCategoryBtnMenu(rootCatId,true) == null) {
                outcome.add(URL_LOCATION + LOCATION_SUBROOT + getRootCategoryBtnMenuFilename(rootCatId));
            }
            if (!skipCached || getRootCategoryPin(rootCatId, true) == null) {
                outcome.add(URL_LOCATION + LOCATION_SUBROOT + getRootCategoryPinFilename(rootCatId));
            }
        }

        // Icons for categories
        List<Integer> catIds = dataManager.findCategoryIds();
        // Background presence is tested with both thumbnail and background flags; thumbnail takes
        // precedence in loadImageFromStream.
        for (Integer catId : catIds) {
            if (!skipCached || getCategoryBackground(catId, true, true) == null) {
                outcome.add(URL_LOCATION + LOCATION_BG + getCategoryBackgroundFilename(catId));
            }
            if (!skipCached || getCategoryIcon(catId,true) == null) {
                outcome.add(URL_LOCATION + LOCATION_ICONS + getCategoryIconFilename(catId));
            }
        }

        return outcome;
    }

    /**
     * Returns a usable image for the given root category
     * @param rootCategoryId POI cat id
     * @return A bitmap drawable with the found Image
     */
    public static Drawable getRootCategoryIcon(int rootCategoryId) {
        // The default locale's language picks the localised file first, e.g. "el" tries
        // root_category_3_icon_el.png. If that resolves to nothing, the plain
        // root_category_3_icon.png is used; the result is null if neither exists.
        Drawable outcome = getRootCategoryIconLocalised(rootCategoryId, getLangCode(), false);
        if (outcome == null) {
            outcome = getRootCategoryIcon(rootCategoryId,false);
        }
        return outcome;
    }

    /**
     * Returns a usable image for the given root category
     * @param rootCategoryId POI cat id
     * @return A bitmap drawable with the found Image
     */
    public static Drawable getRootCategoryIconUnselected(int rootCategoryId) {
        Drawable outcome = getRootCategoryIconUnselectedLocalised(rootCategoryId, getLangCode(), false);
        if (outcome == null) {
            outcome = getRootCategoryIconUnselected(rootCategoryId,false);
        }
        return outcome;
    }

    /**
     * Returns a usable image for the given root category
     * @param rootCategoryId POI cat id
     * @return A bitmap drawable with the found Image
     */
    public static Drawable getRootCategoryBtnMenu(int rootCategoryId) {
        return getRootCategoryBtnMenu(rootCategoryId, false);
    }

    /**
     * Returns a usable image for the given root category
     * @param rootCategoryId POI cat id
     * @return A bitmap drawable with the found Image
     */
    public static Drawable getRootCategoryBtnInfo(int rootCategoryId) {
        return getRootCategoryBtnInfo(rootCategoryId, false);
    }

    /**
     * Returns a usable image for the given root category
     * @param rootCategoryId POI cat id
     * @return A bitmap drawable with the found Image
     */
    public static Drawable getRootCategoryBtnGps(int rootCategoryId) {
        return getRootCategoryBtnGps(rootCategoryId, false);
    }

    /**
     * Returns a usable image for the given root category
     * @param rootCategoryId POI cat id
     * @return A bitmap drawable with the found Image
     */
    public static Drawable getRootCategoryBtnContact(int rootCategoryId) {
        return getRootCategoryBtnContact(rootCategoryId, false);
    }

    /**
     * Returns a usable map marker for the given root category
     * @param rootCategoryId POI cat id
     * @return A bitmap descriptor with the found Image
     */
    public static BitmapDescriptor getRootCategoryPin(int rootCategoryId) {
        // Converts the pin drawable into a map marker; a missing pin still yields a blank marker,
        // not null.
        Drawable rootImage = getRootCategoryPin(rootCategoryId,false);
        return getMarkerIconFromDrawable(rootImage);
    }

    /**
     * Returns a usable image for the given category
     * @param categoryId POI cat id
     * @return A bitmap drawable with the found Image
     */
    public static Drawable getCategoryIcon(int categoryId) {
        return getCategoryIcon(categoryId, false);
    }

    /**
     * Returns a usable background image for the given category
     * @param categoryId POI cat id
     * @return A bitmap drawable with the found Image
     */
    public static Drawable getCategoryBackground(int categoryId) {
        return getCategoryBackground(categoryId, false, false);
    }

    /**
     * Returns a usable background image for the given category
     * @param categoryId POI cat id
     * @return A bitmap drawable with the found Image
     */
    public static Drawable getCategoryBackground(int categoryId, boolean useThumbnail, boolean isBackground) {
        // Public so callers can request the subsampled variants; both flags false gives a
        // full-size decode from downloads.
        return getDrawableForFilename(LOCATION_BG, getCategoryBackgroundFilename(categoryId), useThumbnail, isBackground);
    }

    private static Drawable getCategoryIcon(int categoryId, boolean useThumbnail) {
        return getDrawableForFilename(LOCATION_ICONS, getCategoryIconFilename(categoryId), useThumbnail, false);
    }

    private static Drawable getRootCategoryIconUnselected(int rootCategoryId, boolean useThumbnail) {
        return getDrawableForFilename(LOCATION_SUBROOT, getRootCategoryIconUnselectedFilename(rootCategoryId), useThumbnail, false);
    }

    private static Drawable getRootCategoryIcon(int rootCategoryId, boolean useThumbnail) {
        return getDrawableForFilename(LOCATION_SUBROOT, getRootCategoryIconFilename(rootCategoryId), useThumbnail, false);
    }

    private static Drawable getRootCategoryIconUnselectedLocalised(int rootCategoryId, String langCode, boolean useThumbnail) {
        return getDrawableForFilename(LOCATION_SUBROOT, getRootCategoryIconUnselectedLocalisedFilename(rootCategoryId, langCode), useThumbnail, false);
    }

    private static Drawable getRootCategoryIconLocalised(int rootCategoryId, String langCode, boolean useThumbnail) {
        return getDrawableForFilename(LOCATION_SUBROOT, getRootCategoryIconLocalisedFilename(rootCategoryId, langCode), useThumbnail, false);
    }

    private static Drawable getRootCategoryBtnContact(int rootCategoryId, boolean useThumbnail) {
        return getDrawableForFilename(LOCATION_SUBROOT, getRootCategoryBtnContactFilename(rootCategoryId), useThumbnail, false);
    }

    private static Drawable getRootCategoryPin(int rootCategoryId, boolean useThumbnail) {
        return getDrawableForFilename(LOCATION_SUBROOT, getRootCategoryPinFilename(rootCategoryId), useThumbnail, false);
    }

    private static Drawable getRootCategoryBtnGps(int rootCategoryId, boolean useThumbnail) {
        return getDrawableForFilename(LOCATION_SUBROOT, getRootCategoryBtnGpsFilename(rootCategoryId), useThumbnail, false);
    }

    private static Drawable getRootCategoryBtnInfo(int rootCategoryId, boolean useThumbnail) {
        return getDrawableForFilename(LOCATION_SUBROOT, getRootCategoryBtnInfoFilename(rootCategoryId), useThumbnail, false);
    }

    private static Drawable getRootCategoryBtnMenu(int rootCategoryId, boolean useThumbnail) {
        return getDrawableForFilename(LOCATION_SUBROOT, getRootCategoryBtnMenuFilename(rootCategoryId), useThumbnail, false);
    }

    /**
     * Returns a usable image for the given file, first from the assets, then from the downloaded files
     * @param location asset folder of the image
     * @param filename name of the image file
     * @param useThumbnail false if we are interested in using a full size image. True for preview
     * @return A bitmap drawable with the found Image
     */
    private static Drawable getDrawableForFilename(String location, String filename, boolean useThumbnail, boolean isBackground) {
        // The asset path includes the location subfolder, but the downloaded file is looked up by
        // bare filename in app_photoes, which matches how downloadCategoryImages stores files
        // flat. Asset images are always decoded at full size; the thumbnail and background flags
        // apply only to downloaded files.
        Context appContext = TourGuidesApplication.getContext();
        if (appContext != null) {
            AssetManager assetManager = appContext.getAssets();
            if (assetManager != null) {
                try {
                    // Try with assets
                    InputStream inputStream = assetManager.open(location + filename);
                    if (inputStream != null) {
                        // Intentional full size
                        Drawable outcome = loadImageFromStream(appContext, inputStream, false, false);
                        try {
                            inputStream.close();
                        } finally {
                            // The finally block returns the asset image even if close throws. A
                            // null decode falls through to the downloaded copy.
                            if (outcome != null) {
                                return outcome;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Swallow it and try again with downloads!
                }
            }
        }
        // Only if not found in assets, check downloaded by us
        File appDirectory = new File(appContext.getFilesDir(), "app_photoes/");
        // Reached when there is no asset or it failed to decode.
        File file = new File(appDirectory, filename);
        if (file.exists()) {
            try (FileInputStream stream = new FileInputStream(file)) {
                // try-with-resources closes the stream after decoding; a read error is reported as
                // no image.
                return loadImageFromStream(appContext, stream, useThumbnail, isBackground);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * @return the language code of the default locale
     */
    private static String getLangCode() {
        // Only the language part of the locale is used, e.g. "el", matching the suffix used in the
        // localised filenames.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Draws the drawable stretched into a fixed 31x49 bitmap whatever its aspect ratio. ARGB_4444
     * halves memory compared with ARGB_8888. With a null drawable, the new bitmap is left fully
     * transparent.
     */
    private static BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(31, 49, Bitmap.Config.ARGB_4444);
        canvas.setBitmap(bitmap);
        if (drawable != null) {
            drawable.setBounds(0, 0, 31, 49);
            drawable.draw(canvas);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Updates the category set from server
     */
    public static void updateCategoriesFromServer(@NonNull Context context, @NonNull DataManager dataManager, @NonNull AsyncTask task) {
        // Fetches rootUrl + "api/v2/categories" and writes each level to the database as it is
        // parsed. An exception anywhere stops processing and is logged, but rows already saved
        // stay saved.
        String baseUrl = dataManager.getRootUrl();
        String url = baseUrl + "api/v2/categories";
        JSONObject responseObject = null;
        try {
            URL url2 = new URL(url);

            URLConnection urlConnection = url2.openConnection();
            InputStream inputStream = urlConnection.getInputStream();
            String result = CommonUtils.toString(inputStream);
            responseObject = new JSONObject(result);
            inputStream.close();

            // A missing or non-array "categories" key leaves the database untouched.
            JSONArray rootCategories = responseObject.optJSONArray("categories");
            if (rootCategories != null) {
                for (int i = 0; i < rootCategories.length(); i++) {
                    JSONObject rootCategoryObject = rootCategories.optJSONObject(i);
                    if (rootCategoryObject != null) {
                        int rootCatId = rootCategoryObject.optInt("id", 0);
                        // Save root category
                        DatabaseHandler dbHandler = DatabaseHandler.get(context);
                        String title = rootCategoryObject.optString("title", "-");
                        String color = rootCategoryObject.optString("color", "60,60,60");
                        String translations = rootCategoryObject.optString("translations", "{}");
                        int priority = rootCategoryObject.optInt("priority", 0);
                        // A failed save is only logged; its categories are still parsed and saved
                        // under the same rootCatId.
                        if (!dbHandler.saveRootCategory(rootCatId, title, color, translations, priority)) {
                            Log.e(CategoryManager.class.getName(), "I could not save root category #" + rootCatId);
                        }
                        // Parse categories
                        JSONArray categories = rootCategoryObject.optJSONArray("subcategories");
                        if (categories != null) {
                            for (int j = 0; j < categories.length(); j++) {
                                JSONObject categoryObject = categories.optJSONObject(j);
                                if (categoryObject != null) {
                                    // With no default given, a missing id becomes 0. Subcategories
                                    // are saved under this catId, giving the chain root → category
                                    // → subcategory.
                                    int catId = categoryObject.optInt("id");
                                    DatabaseHandler dbHandler2 = DatabaseHandler.get(context);
                                    String title2 = categoryObject.optString("title", "-");
                                    String code = categoryObject.optString("code", "-");
                                    String translations2 = categoryObject.optString("translations", "{}");
                                    int priority2 = categoryObject.optInt("priority", 0);

                                    if (!dbHandler2.saveCategory(rootCatId, catId, title2, code, translations2, priority2)) {
                                        Log.e(CategoryManager.class.getName(), "I could not save category #" + catId);
                                    }
                                    // Parse subcategories
                                    JSONArray subCategories = categoryObject.optJSONArray("subcategory_nesteds");
                                    if (subCategories != null) {
                                        for (int k = 0; k < subCategories.length(); k++) {
                                            JSONObject subCategoryObject = subCategories.optJSONObject(k);
                                            if (subCategoryObject != null) {
                                                int subCatId = subCategoryObject.optInt("id");
                                                DatabaseHandler dbHandler3 = DatabaseHandler.get(context);
                                                String title3 = subCategoryObject.optString("title", "-");
                                                String translations3 = subCategoryObject.optString("translations", "{}");
                                                int priority3 = subCategoryObject.optInt("priority", 0);

                                                // A single failed subcategory save is logged and
                                                // skipped.
                                                if (!dbHandler3.saveSubcategory(catId, subCatId, title3, translations3, priority3)) {
                                                    Log.e(CategoryManager.class.getName(), "I could not save subcategory #" + subCatId);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Network, IO and JSON errors all end here, so callers get no failure signal beyond
            // the log.
            Log.e(CategoryManager.class.getName(), "Failed to download categories from server", e);
        }


    }

}
