/*
 * Singleton facade over the guide's local database that also syncs it with the server and manages
 * downloaded photo and KML files. Construction copies category names, root category codes,
 * subcategory maps and useful-information rows into memory, and later lookups mix these maps with
 * direct DatabaseHandler queries. updateEntries runs a throttled AsyncTask that fetches changed
 * entries and banners, stores them, reloads the subcategory maps and queues category-image, KML
 * and photo downloads, partly on a shared executor. Sync timestamps live in a SharedPreferences
 * file named after the class, and image lookups search bundled assets before two private photo
 * directories.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dravetro.travelguide.models.Guide;
import com.dravetro.travelguide.models.SubcategoryNested;
import com.google.android.gms.maps.model.LatLngBounds;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so get() is the only way to obtain an instance; it builds one on the
 * first call and returns that same object afterwards.
 */
public class DataManager {
    /**
     * Shared handle from DatabaseHandler.get; most lookups delegate to it, and onDestroy closes
     * it.
     */
    private final DatabaseHandler databaseHandler;
    /**
     * One hour in milliseconds (3,600,000): the minimum gap, measured against the locally stored
     * request time, before updateEntries contacts the server again.
     */
    private static final long TIME_LIMIT_BETWEEN_API_CALLS = TimeUnit.HOURS.toMillis(1);

    /**
     * Filled by loadSubcategories with clear-then-putAll, so each reload replaces the whole map;
     * findSubcategories filters its lists against the database's valid ids on every call.
     */
    private final Map<Integer, List<Subcategory>> subcategoriesByRootCategoryId = new HashMap<>();

    /**
     * Subcategory id to its nested ids; read by findNestedsubcategories and replaced wholesale on
     * each loadSubcategories call.
     */
    private final Map<Integer, List<Integer>> nestedsubcategoryIdsBySubcategoryId = new HashMap<>();

    /**
     * Display titles for nested ids, upper-cased by findNestedsubcategories; separate from
     * nestedsubcategoryNameById, which serves lookups by title.
     */
    private final Map<Integer, String> nestedsubcategoryTitleById = new HashMap<>();

    /**
     * Built only in the constructor, bundled rows first and database rows second;
     * updateUsefulInformation writes to the database but leaves this list as it is, and
     * getUsefulInformationEntries returns this same list object.
     */
    private final ArrayList<RowUsefulInformation.Model> usefulInformationEntries = new ArrayList<>();

    //copied from DB
    private final Map<Integer, String> categoryNameById = new HashMap<>();
    /**
     * Fixed root id to code table filled in the constructor; SparseArray keeps keys sorted, so
     * code searches scan in ascending id order, comparing case-insensitively.
     */
    private final SparseArray<String> categoryCodeById = new SparseArray<>();

    /**
     * Key for the server timestamp of the last stored sync in the class-named preferences file;
     * updateEntries reads it back as the point to sync from.
     */
    private static final String PREF_LASTUPDATE = "latestUpdate4";
    /**
     * Key for the device clock time of the last API request, compared against
     * TIME_LIMIT_BETWEEN_API_CALLS.
     */
    private static final String PREF_LASTUPDATE_LOCALTIME = "latestUpdateLocal4";
    /**
     * Created lazily and guarded by LOCK in get().
     */
    private static DataManager dataManager;

    /**
     * 100,000 ms (100 s): updateEntries calls closer together than this, measured from lastCall,
     * are skipped.
     */
    private static final long TIME_LIMIT_BETWEEN_UPDATES = 100000;
    /**
     * Sentinel for no subcategory; getSubcategoryImage treats any id at or below it as a
     * root-category request, and getBanner uses it to choose the full-size image.
     */
    public static final int NO_SUBCATEGORY = -1;

    /**
     * Throws when the bundled useful-information resource can't be read or parsed, in which case
     * get() leaves the singleton null and tries again on the next call. Field initialisers written
     * further down, such as nestedsubcategoryNameById, still run before this body, so
     * loadSubcategories can use them here.
     */
    private DataManager(@NonNull final Context context) throws IOException, JSONException {
    //NO CALLS TO API HERE, EVEN INDIRECT CALLS

        databaseHandler = DatabaseHandler.get(context);

        // Guide title and position are passed into every bundled useful-information row built
        // below.
        final String guideTitle = databaseHandler.getGuideTitle();
        final double guideLat = databaseHandler.getGuideLat();
        final double guideLon = databaseHandler.getGuideLon();

        // Root names go into categoryNameById first; loadSubcategories later adds subcategory
        // names to the same map, overwriting on a shared id.
        final SparseArray<String> rootCategoryNameById = databaseHandler.getRootCategoryNameById();
        {
            int rootCategoryNameByIdSize = rootCategoryNameById.size();
            for (int index = 0; index < rootCategoryNameByIdSize; index++) {
                final Integer key = rootCategoryNameById.keyAt(index);
                final String value = rootCategoryNameById.valueAt(index);
                categoryNameById.put(key, value);
            }
        }
        // These codes are what getRootCategoryIdForCode and findCategoryId match against; the same
        // eleven ids appear in getRootCategoryIds and RootCategoryId.
        categoryCodeById.put(Constants.CATEGORY_ID_DAILY, "dailylife");
        categoryCodeById.put(Constants.CATEGORY_ID_ENERGY, "energy");
        categoryCodeById.put(Constants.CATEGORY_ID_EVENTS, "events");
        categoryCodeById.put(Constants.CATEGORY_ID_BEACH, "beach");
        categoryCodeById.put(Constants.CATEGORY_ID_ACTIVITIES, "activities");
        categoryCodeById.put(Constants.CATEGORY_ID_DRIVE, "getting around");
        categoryCodeById.put(Constants.CATEGORY_ID_SHOP, "shop and services");
        categoryCodeById.put(Constants.CATEGORY_ID_DRINK, "drink");
        categoryCodeById.put(Constants.CATEGORY_ID_FOOD, "food");
        categoryCodeById.put(Constants.CATEGORY_ID_SLEEP, "sleep");
        categoryCodeById.put(Constants.CATEGORY_ID_SIGHTS, "sights");

        // Must run after databaseHandler is assigned, since every map it fills is read from the
        // database.
        loadSubcategories();

        //load useful information from the raw resource and then merge guide specific if available
        {
            // Reads the whole raw resource into one string; a malformed array aborts construction
            // with JSONException.
            final String content = CommonUtils.toString(context.getResources().openRawResource(R.raw.useful_information));
            final JSONArray usefulInformations = new JSONArray(content);
            for(int i=0;i<usefulInformations.length();i++){
                JSONObject currentRow = usefulInformations.getJSONObject(i);
                RowUsefulInformation.Model usefulInformation = new RowUsefulInformation.Model(currentRow, guideTitle, guideLat, guideLon);
                usefulInformationEntries.add(usefulInformation);
            }
        }

        //second part of usefulinformation
        {
            // Database rows are appended after the bundled ones, so callers see bundled entries
            // first.
            final  List<RowUsefulInformation.Model> usefulInformation = databaseHandler.usefulInformation(guideTitle);
            usefulInformationEntries.addAll(usefulInformation);
        }

    }

    /**
     * Holds string ids, so isShowImagesForCategoryAndNested turns its int argument into text
     * before the contains check.
     */
    private final ArrayList<String> subcategoryIdsThatAlwaysShowImages = new ArrayList<>(Arrays.asList(DatabaseHandler.SUBCATEGORY_ID_HOT_SPRINGS, DatabaseHandler.SUBCATEGORY_ID_DAILY_LIFE));

    /**
     * Every call takes LOCK, so concurrent first calls build a single instance; the Context passed
     * is used only by the call that constructs it.
     */
    public static DataManager get(final Context context) throws IOException, JSONException {
        synchronized (LOCK) {
            if (dataManager == null) {
                dataManager = new DataManager(context);
            }
            return dataManager;
        }
    }

    /**
     * Static and initialised when the class loads, so it exists before any get() call even though
     * it is declared after it.
     */
    private static final Object LOCK = new Object();

    /**
     * Time in ms of the last accepted updateEntries call; static and shared by the throttle check,
     * by enforceUpdateEntries setting it to 0 and by the error path moving it back.
     */
    private static final AtomicLong lastCall = new AtomicLong(0);

    /**
     * Non-null while a sync task is current; a new sync cancels the old task and replaces this
     * reference.
     */
    private AsyncTask updateEntries;
    /**
     * Shut down and recreated at the start of each sync; photo downloads also run on it, so
     * downloadPendingPhotos relies on a sync having created it first.
     */
    private ThreadPoolExecutor executor = null;
    /**
     * Ion request group tags; downloadPendingPhotos cancels the BATCH_DOWNLOAD group and
     * downloadPendingKml cancels BATCH_DOWNLOAD_KML before queueing anything.
     */
    private static final Object BATCH_DOWNLOAD = new Object();
    private static final Object BATCH_DOWNLOAD_KML = new Object();

    /**
     * Checked by getCategoryCode and getCategoryTitle only after their map lookups miss.
     */
    private static final int CATEGORY_ID_SHOP_AND_SERVICES_FASHION = 10;
    private static final int CATEGORY_ID_SHOP_AND_SERVICES_EDUCATION = 409;

    /**
     * Rebuilds the in-memory category maps from the database; called by the constructor and again
     * after every sync. The nested-name, nested-id, nested-title and subcategory maps are cleared
     * first, while categoryNameById is only added to, so ids gone from the database keep their old
     * names there.
     */
    private void loadSubcategories() {

        {
            {
                // Clears the field before a local variable of the same name shadows it; the loop
                // below writes through this. to reach the field.
                nestedsubcategoryNameById.clear();
                final SparseArray<String> nestedsubcategoryNameById = this.databaseHandler.getNestedsubcategoryNameById();
                for (int i = 0; i < nestedsubcategoryNameById.size(); i++) {
                    final Integer key = nestedsubcategoryNameById.keyAt(i);
                    final String value = nestedsubcategoryNameById.valueAt(i);
                    this.nestedsubcategoryNameById.put(key, value);
                }

                nestedsubcategoryIdsBySubcategoryId.clear();
                nestedsubcategoryIdsBySubcategoryId.putAll(this.databaseHandler.getNestedsubcategoryIdsBySubcategoryId());
                nestedsubcategoryTitleById.clear();
                nestedsubcategoryTitleById.putAll(this.databaseHandler.getNestedTitleById());
            }

            final SparseArray<String> categoryNameById = this.databaseHandler.getCategoryNameById();
            for (int i = 0; i < categoryNameById.size(); i++) {
                final Integer key = categoryNameById.keyAt(i);
                final String value = categoryNameById.valueAt(i);
                this.categoryNameById.put(key, value);
            }
            subcategoriesByRootCategoryId.clear();
            subcategoriesByRootCategoryId.putAll(this.databaseHandler.getSubcategoriesByRootCategoryId());
        }
    }

    /**
     * Example: nestedId 42 becomes "42" and is looked up among the two string ids in
     * subcategoryIdsThatAlwaysShowImages.
     */
    public boolean isShowImagesForCategoryAndNested(int nestedId) {
        return subcategoryIdsThatAlwaysShowImages.contains(nestedId + "");
    }
    public ArrayList<RowUsefulInformation.Model> getUsefulInformationEntries() {
        return usefulInformationEntries;
    }

    /**
     * Builds a new eleven-element array on each call, in the order listed.
     */
    @RootCategoryId
    public int[] getRootCategoryIds() {
        return new int[]{
                Constants.CATEGORY_ID_EVENTS,

                Constants.CATEGORY_ID_SIGHTS,
                Constants.CATEGORY_ID_SLEEP,
                Constants.CATEGORY_ID_BEACH,
                Constants.CATEGORY_ID_ENERGY,
                Constants.CATEGORY_ID_DAILY,

                Constants.CATEGORY_ID_FOOD,
                Constants.CATEGORY_ID_DRINK,
                Constants.CATEGORY_ID_SHOP,
                Constants.CATEGORY_ID_DRIVE,
                Constants.CATEGORY_ID_ACTIVITIES,
        };
    }

    /**
     * Linear case-insensitive scan of the code table, so "BEACH" returns CATEGORY_ID_BEACH. Unlike
     * findCategoryId, which returns -1, an unknown code throws IllegalStateException.
     */
    public int getRootCategoryIdForCode(@NonNull final String code) {
        for (int index = 0; index < categoryCodeById.size(); index++) {
            if (categoryCodeById.valueAt(index).equalsIgnoreCase(code)) {
                return categoryCodeById.keyAt(index);
            }
        }
        throw new IllegalStateException("Unepxected rootCategoryCode => " + code);
    }

    /**
     * Asks the database on every call; nothing is cached here.
     */
    public int findCategoryColor(final int categoryId) {
        return databaseHandler.findRootCategoryColorById(categoryId) ;
    }

    /**
     * Immutable subcategory with an optional per-language title table.
     */
    public static class Subcategory {
        private final int id;

        public int getId() {
            return id;
        }

        /**
         * Uses the default locale's language code as the key into translations; optString gives an
         * empty string for a missing key, which falls back to title. Example: language "de" with
         * translations {"de":"Strand"} gives "Strand", while language "fr" gives title.
         */
        public String getTitle() {
            final String defaultTitle = title;
            final String languageTwoLetters = Locale.getDefault().getLanguage();
            final String translatedTitle = this.translations != null ? this.translations.optString(languageTwoLetters) : null;
            return (translatedTitle != null && translatedTitle.length() > 0) ? translatedTitle
                    : defaultTitle;
        }

        private final String title;
        private final JSONObject translations;

        /**
         * translations may be null, in which case getTitle always returns title.
         */
        public Subcategory(final int id, final String title, JSONObject translations) {
            this.id = id;
            this.title = title;
            this.translations = translations;
        }
    }

    /**
     * Nested id to name, kept in ascending id order by SparseArray; used by
     * findNestedSubcategoryById and getSubcategoryTitle, and initialised before the constructor
     * body despite its position.
     */
    private final SparseArray<String> nestedsubcategoryNameById = new SparseArray<>();

    /**
     * Returns an empty list when the root has no subcategories at all, but null when it has some
     * and none are in the database's valid list, so callers must handle both. Order follows the
     * stored list.
     */
    public List<Subcategory> findSubcategories(@RootCategoryId final int rootCategoryId) {
        final List<Integer> validSubcategoryIds = databaseHandler.getValidSubcategories();
        final List<Subcategory> subcategories = this.subcategoriesByRootCategoryId.get(rootCategoryId);
        final List<Subcategory> result = new ArrayList<>();
        if (subcategories != null && !subcategories.isEmpty()) {
            for (final Subcategory subcategory : subcategories) {
                if (validSubcategoryIds.contains(subcategory.id)) {
                    result.add(subcategory);
                }
            }
            if (result.isEmpty()) {
                return null;
            }
        }
        return result;
    }

    /**
     * Same empty-versus-null contract as findSubcategories: empty when the subcategory has no
     * nested ids, null when none of them is valid. Titles come from nestedsubcategoryTitleById and
     * are upper-cased.
     */
    public List<SubcategoryNested> findNestedsubcategories(@NonNull final int subcategoryId) {
        final List<SubcategoryNested> result = new ArrayList<>();
        final List<Integer> validNestedSubcategoryIds = databaseHandler.getValidNestedSubcategories();
        final List<Integer> nestedsubcategories = this.nestedsubcategoryIdsBySubcategoryId.get(subcategoryId);
        if (nestedsubcategories != null && !nestedsubcategories.isEmpty()) {
            for (final Integer nestedsubcategory : nestedsubcategories) {
                if (validNestedSubcategoryIds.contains(nestedsubcategory)) {
                    final String title = nestedsubcategoryTitleById.get(nestedsubcategory);
                    String titleUpCase = title.toUpperCase();
                    result.add(new SubcategoryNested(subcategoryId, nestedsubcategory, titleUpCase));
                }
            }
            if (result.isEmpty()) {
                return null;
            }
        }
        return result;
    }

    /**
     * Scans the name map in ascending id order, so when two nested entries share a title the
     * smallest id wins; comparison ignores case, and no match gives NO_SUBCATEGORY (-1).
     */
    public int findNestedSubcategoryById(int categoryId, @NonNull final String title) {
        {
            final int nestedsubcategoryTitleSize = nestedsubcategoryNameById.size();
            for (int index = 0; index < nestedsubcategoryTitleSize; index++) {
                final String currentTitle = nestedsubcategoryNameById.valueAt(index);
                if (currentTitle.toUpperCase().equalsIgnoreCase(title)) {
                    return nestedsubcategoryNameById.keyAt(index);
                }
            }
        }

        return NO_SUBCATEGORY;
    }

    /**
     * Null for an unknown id, since SparseArray.get has no default here.
     */
    public String getSubcategoryTitle(int subcategoryId) {
        return nestedsubcategoryNameById.get(subcategoryId);
    }

    /**
     * Ids at or below -1 ask for the root icon, where a failure yields null; other ids go straight
     * to CategoryManager without a catch.
     */
    public Drawable getSubcategoryImage(@NonNull Context context, int rootCategoryId, int subcategoryId) {
        if (subcategoryId <= NO_SUBCATEGORY) {
            try {
                return CategoryManager.getRootCategoryIcon(rootCategoryId);
            } catch (final Exception ex) {
                return null;
            }
        } else {
            return CategoryManager.getCategoryIcon(subcategoryId);
        }
    }

    /**
     * Resolution order: root code table, then the two fixed shop-and-services ids, then the
     * database, so a root id never reaches the database query.
     */
    public String getCategoryCode(@NonNull Context context,int categoryId){

        if (categoryCodeById.indexOfKey(categoryId)>=0){
            return categoryCodeById.get(categoryId);
        }else if (categoryId == CATEGORY_ID_SHOP_AND_SERVICES_EDUCATION){// Education category id
            return "Education";
        }else if (categoryId == CATEGORY_ID_SHOP_AND_SERVICES_FASHION){// Fashion category id
            return "Fashion";
        }else {
            return  databaseHandler.findSubcategoryCode(categoryId);
        }
    }

    /**
     * Same order as getCategoryCode but over categoryNameById, which also holds subcategory names,
     * so the fixed Education and Fashion strings apply only when that map has no entry for 409 or
     * 10.
     */
    public String getCategoryTitle(@NonNull Context context,int categoryId){

        if (categoryNameById.containsKey(categoryId)){
            return categoryNameById.get(categoryId);

        }else if (categoryId==CATEGORY_ID_SHOP_AND_SERVICES_EDUCATION){
            return "Education";
        }else if (categoryId == CATEGORY_ID_SHOP_AND_SERVICES_FASHION){
            return "Fashion";
        }else {
            return  databaseHandler.findSubcategoryTitle(categoryId);
        }
    }

    /**
     * Compares against the translated title from getTitle, case-sensitively.
     */
    private boolean isSubcategoryNameIncluded(@NonNull List<Subcategory> subcategories, @NonNull String name) {
        for (Subcategory subcategory : subcategories) {
            if (name.equals(subcategory.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Negative ids, such as NO_SUBCATEGORY, come back unchanged without a database query.
     */
    public int findRootCategoryId(int categoryId) {
        if (categoryId<0){
            return categoryId;
        }else {
            return  databaseHandler.findRootCategoryIdForCategoryId(categoryId);
        }
    }

    /**
     * Title lookup first, then code; see the two-argument overload.
     */
    public int findCategoryId(@NonNull String categoryTitle) {
        return findCategoryId(categoryTitle, false);
    }

    /**
     * With inverseLookup false: titles, then codes, else -1. With true: codes first, then one
     * recursive call with false that checks titles and codes again, so recursion is never deeper
     * than one level. Example: ("beach", true) returns CATEGORY_ID_BEACH from the code table
     * without looking at titles.
     */
    public int findCategoryId(@NonNull String categoryTitleOrCode, boolean inverseLookup) {
        if (!inverseLookup) {
            for (final Map.Entry<Integer, String> entry : categoryNameById.entrySet()) {
                final Integer value = entry.getKey();
                String catTitleParent = entry.getValue();
                if (catTitleParent.equalsIgnoreCase(categoryTitleOrCode)) {
                    return value;
                }
            }
        }
        for (int index = 0; index < categoryCodeById.size(); index++) {
            final Integer value = categoryCodeById.keyAt(index);
            final String code = categoryCodeById.valueAt(index);
            if (code.equalsIgnoreCase(categoryTitleOrCode)) {
                return value;
            }
        }

        if (inverseLookup) {
            return findCategoryId(categoryTitleOrCode, false);
        } else {
            return -1;
        }
    }

    /**
     * Lower-cases the database's root code and turns spaces into underscores, then maps
     * "shops_and_services" onto "shop_and_services". Example: "Shops and Services" becomes
     * "shop_and_services".
     */
    public String findCategoryCode(int categoryId) {
        String rootCategory = databaseHandler.findRootCategoryCodeById(categoryId);
        rootCategory = rootCategory.toLowerCase().replaceAll(" ", "_");
        if ("shops_and_services".equalsIgnoreCase(rootCategory)) {
            rootCategory="shop_and_services";
        }
        return rootCategory;
    }

    /**
     * Null when the id isn't in the map.
     */
    public String findCategoryName(int rootCategoryId) {
        return categoryNameById.get(rootCategoryId);
    }

    /**
     * Passes this DataManager into the query; identical to entryById.
     */
    public Entry findEntryById(int entryId) {
        return databaseHandler.findEntryById(entryId, this);
    }

    /**
     * The caller owns the returned Cursor and has to close it.
     */
    public Cursor cursorSearch(@NonNull String keyword) {
        return databaseHandler.cursorEntryByKeyword(keyword, this);
    }
    public int countSearch(@NonNull String keyword) {

        return   databaseHandler.countEntryByKeyword(keyword, this);
    }
    /**
     * Category matches come before entry matches in the result, and cancelSearch is forwarded to
     * both queries.
     */
    public List<Entry> search(@NonNull String keyword, Cancellable cancelSearch) {

        final List<Entry> entries = new ArrayList<>();
        entries.addAll(databaseHandler.findCategoriesByKeyword(keyword, this, cancelSearch));
        entries.addAll(databaseHandler.findEntryByKeyword(keyword, this, cancelSearch));
        return entries;
    }

    /**
     * True when the database counts at least one entry for the root, with no subcategory filter.
     */
    public boolean hasEntriesForRootCategoryId(@RootCategoryId @NonNull int rootCategoryId) {
        return databaseHandler.countEntriesByCategoryId(rootCategoryId, NO_SUBCATEGORY) > 0;
    }
    /**
     * Counts with the special-offers id in the root position.
     */
    public boolean hasSpecialOffers() {
        int count = databaseHandler.countEntriesByCategoryId(Constants.SUBCATEGORY_ID_SPECIAL_OFFERS, NO_SUBCATEGORY);

        return count > 0;
    }

    /**
     * Any query failure yields an EntryIterator built from nulls instead of an exception; the
     * dataManager argument, not this, is passed on.
     */
    public EntryIterator itearateEntries(DataManager dataManager, LatLngBounds visibleRegion,  Integer[] rootCategoryIds, Integer[] categoryIds) {
        try {
            return databaseHandler.itearateEntries(dataManager,visibleRegion, rootCategoryIds, categoryIds);
        } catch (final Exception ex) {
            return new EntryIterator(null, null, null,   dataManager);
        }
    }

    /**
     * Errors are swallowed and an immutable empty list returned, so callers can't tell a failure
     * from having no entries.
     */
    public List<Entry> entriesByCategoryId( int rootCategoryId, int categoryId) {
        try {
            return databaseHandler.findEntriesByCategoryId( rootCategoryId, categoryId, this);
        } catch (final Exception ex) {
            return Collections.emptyList();
        }
    }

    public Entry entryById(int entryId) {
        return databaseHandler.findEntryById(entryId, this);
    }

    /**
     * commit() writes the preference synchronously before returning.
     */
    private void setLatestUpdateLOCALTIME(long latestUpdate) {
        final Context context = TourGuidesApplication.getContext();
        final SharedPreferences.Editor edit = context
                .getSharedPreferences(this.getClass().getName(), 0)
                .edit();
        edit.putLong(PREF_LASTUPDATE_LOCALTIME, latestUpdate);
        edit.commit();
    }

    /**
     * 0 when never set, which makes the next sync's one-hour check pass.
     */
    public long getLatestUpdateLOCALTIME() {
        final Context context = TourGuidesApplication.getContext();
        final SharedPreferences sharedPreferences = context.getSharedPreferences(this.getClass().getName(), 0);
        return sharedPreferences.getLong(PREF_LASTUPDATE_LOCALTIME, 0);
    }

    /**
     * Written only by updateEntries, which reads it back as its starting timestamp;
     * getLatestUpdate below reads the database, not this preference.
     */
    private void setLatestUpdate(long latestUpdate) {
        final Context context = TourGuidesApplication.getContext();
        final SharedPreferences.Editor edit = context
                .getSharedPreferences(this.getClass().getName(), 0)
                .edit();
        edit.putLong(PREF_LASTUPDATE, latestUpdate);
        edit.commit();
    }

    /**
     * Database value, used by isInitialised and as the fallback sync start when the preference is
     * absent.
     */
    private long getLatestUpdate() {
        return databaseHandler.getLatestUpdate();
    }

    /**
     * True from the start of a sync until it sets the field back to null, on success or failure.
     */
    public boolean isUpdateEntriesRunning() {
        return this.updateEntries != null;
    }

    /**
     * Zeroing lastCall and the local request time makes both throttle checks in updateEntries
     * pass, so a sync with a server request starts now; the callback rebuilds the home grid from
     * the activity's views and reloads the map.
     */
    public void enforceUpdateEntries(@NonNull MainActivity activity) {
        lastCall.set(0);
        //Enforces the update check
        //getLatestUpdate() will remain intact since a diff is still being used
        setLatestUpdateLOCALTIME(0);
        updateEntries(activity, new Runnable() {
            @Override
            public void run() {
                HomeGridManager.layout(activity, activity, DataManager.this, (GridView) activity.findViewById(com.dravetro.travelguide.R.id.main_menu_grid), (ViewGroup) activity.findViewById(com.dravetro.travelguide.R.id.filters));
                activity.reloadMap();

            }
        });
    }

    /**
     * True once the database holds a positive latest-update time, that is, once some sync has
     * stored data.
     */
    public boolean isInitialised() {
        return getLatestUpdate() > 0;
    }

    /**
     * Example: guide id 7 gives getRootUrl() followed by "api/v2/guide/7/".
     */
    private String getBaseUrl() {
        final String guideId = databaseHandler.getGuideId();

        return getRootUrl() + "api/v2/guide/" + guideId + "/";
    }

    /**
     * False for guides whose country code is "CY" and for the push-notification id; true for every
     * other id, including unknown ones.
     */
    public boolean isRatingSupported(@RootCategoryId int rootCategoryId) {

        if (isGuideCypriotic()) {
            return false;
        }
        if (rootCategoryId == Constants.SUBCATEGORY_ID_PUSH_NOTIFICATIONS){
            return false;
        } else {

            return true;
        }
    }
    /**
     * Queries the database on each call; a null code gives false.
     */
    public boolean isGuideCypriotic() {
        return "CY".equalsIgnoreCase(getGuideCountryCode());
    }

    /**
     * Sends the request on the AsyncTask's background thread and calls runnable on the UI thread
     * only after a successful response was stored. Entry id and rating travel in the URL path.
     */
    public void sendRating(@NonNull final Context context, @NonNull final Entry entry, final int rating, final Runnable runnable) {
        final AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void[] objects) {
                try {
                    final String urlStr = getRootUrl() + "api/entry/" + entry.getEntryId() + "/rate/" + rating;

                    final URL url = new URL(urlStr);
                    final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // setDoOutput plus writing an empty array sends a POST with a zero-length
                    // body; redirects are not followed, so a redirect response is read as it is.
                    urlConnection.setDoOutput(true);
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                    try (final OutputStream outputStream = urlConnection.getOutputStream()) {
                        outputStream.write(new byte[]{});
                    }

                    final InputStream responseInputStream = urlConnection.getInputStream();
                    final BufferedReader bufferedReader =
                            new BufferedReader(new InputStreamReader(responseInputStream, "UTF-8"));
                    String line = null;
                    final StringBuffer buffer = new StringBuffer();
                    while ((line = bufferedReader.readLine()) != null) {
                        buffer.append(line);
                    }
                    // The body is joined without newlines and parsed; a missing data object leaves
                    // responseJson null so the next line throws, and the catch turns that into a
                    // failed result. A missing rating_average reads as 0.
                    final JSONObject jsonObject = new JSONObject(buffer.toString());
                    final JSONObject responseJson = jsonObject.optJSONObject("data");
                    final int ratingAverage = responseJson.optInt("rating_average");
                    entry.setRating_average(ratingAverage);
                    databaseHandler.save(entry);

                    bufferedReader.close();
                    urlConnection.disconnect();
                    return true;
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
                // null, not false, signals failure; onPostExecute treats null and false alike.
                return null;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);
                if (result != null && result) {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }
        };
        asyncTask.execute();
    }

    public boolean isRatingSent(int entryId) {
        return databaseHandler.isRatingSent(entryId);
    }

    public void markRatingSent(int entryId, int rating) {
        databaseHandler.markRatingSent(entryId, rating);
    }

    /**
     * Blocking network call that has to run off the UI thread; updateEntries queues it on the
     * executor. Saves data.usefulInformations to the database when present.
     */
    public void updateUsefulInformation(@NonNull final Context context) throws IOException, JSONException {
        final String urlStr = getBaseUrl() + "usefulInformation/";

        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e1) {
            throw new RuntimeException(e1);
        }

        // Plain GET with default connection settings; the whole body is read before parsing.
        final InputStream inputStream = url.openConnection().getInputStream();
        final String content = CommonUtils.toString(inputStream);
        final JSONObject jsonObject = new JSONObject(content);
        inputStream.close();

            final JSONObject dataContainerJson = jsonObject.optJSONObject("data");
            if (dataContainerJson != null) {
                final String guide = dataContainerJson.optString("guide");
                final String phonePrefix = dataContainerJson.optString("phonePrefix");
                final JSONArray usefulInformations = dataContainerJson.optJSONArray("usefulInformations");
                if (usefulInformations != null) {
                    final DatabaseHandler databaseHandler = DatabaseHandler.get(context);
                    databaseHandler.saveUsefulInformation(usefulInformations);
                }
            }

    }
    /**
     * Passes null error and skipped callbacks to the full overload.
     */
    public void updateEntries(@NonNull final Context context, @Nullable final Runnable runnable) {
        //detect if a call was made recently, in such a case don't bother checking again
        updateEntries(context, runnable, null,null);
    }

    /**
     * Under UPDATE_ENTRIES_LOCK this applies the 100-second throttle, records the call time,
     * cancels any running sync and starts a new AsyncTask. runnableSkipped runs synchronously on
     * the caller's thread when throttled, while runnable and runnableError run on the task's
     * background thread.
     */
    public void updateEntries(@NonNull final Context context, @Nullable final Runnable runnable, @Nullable final Runnable runnableError, @Nullable final Runnable runnableSkipped) {
        DebugActivity.addDownloadingProgressLog(context, "BEGIN");
        synchronized (UPDATE_ENTRIES_LOCK) {
            // Example: lastCall at T and a call at T+60,000 ms gives 60,000 < 100,000, so it is
            // skipped; at T+100,000 the check fails and the sync proceeds.
            if (System.currentTimeMillis() - lastCall.get() < TIME_LIMIT_BETWEEN_UPDATES) {
                if (runnableSkipped != null) {
                    runnableSkipped.run();
                }
                DebugActivity.addDownloadingProgressLog(context, "Skipped since it has passed less than " + TIME_LIMIT_BETWEEN_UPDATES + "ms");
                return;
            }
            // Recorded before the task starts, so a second call within 100 s is skipped even while
            // this sync is still running.
            lastCall.set(System.currentTimeMillis());

            if (this.updateEntries != null) {
                // cancel(true) interrupts the old task; its banner, entry and download loops check
                // isCancelled and stop early.
                this.updateEntries.cancel(true);
            }
            this.updateEntries = new AsyncTask<Void, Void, Void>() {
                private int iteration = 0;
                @Override
                protected Void doInBackground(final Void... arg0) {

                    {
                        // Synchronised on the instance so shutdown and creation from two task
                        // threads can't interleave. shutdownNow interrupts work still queued or
                        // running from an earlier sync, including its photo downloads.
                        synchronized (DataManager.this) {
                            if (executor != null) {
                                executor.shutdownNow();
                            }
                            executor = new ScheduledThreadPoolExecutor(5);
                        }
                    }


                    // The server sends only entries changed since this timestamp; 0 asks for
                    // everything. It is the one the last sync wrote, else the newest entry stored.
                    final long latestUpdate = getLatestUpdate();
                    long syncFrom = TourGuidesApplication.getContext().getSharedPreferences(DataManager.class.getName(), 0).getLong(PREF_LASTUPDATE, latestUpdate);

                    // Captured for the executor runnables below, where this refers to the
                    // Runnable.
                    final AsyncTask<Void, Void, Void> updateEntries = this;

                    try {

                        // Only a MainActivity context gets the progress indicator; any other
                        // context syncs without one.
                        if (MainActivity.class.isInstance(context)) {
                            final MainActivity mainActivity = (MainActivity) context;
                            mainActivity.setSyncProgressIndicatorVisible(true);
                        }

                        // Example: last request at T; at T+30 min the difference is 1,800,000, not
                        // above 3,600,000, so no request is made and only the reload and download
                        // steps below run.
                        if (System.currentTimeMillis() - getLatestUpdateLOCALTIME() > TIME_LIMIT_BETWEEN_API_CALLS) {

                            DebugActivity.addDownloadingProgressLog(context, "Updates will be retrieved via API Call since more than " + TIME_LIMIT_BETWEEN_API_CALLS + "ms passed since last update");

                            try {
                                {

                                    // Useful information and categories update in parallel on the
                                    // executor; they are not awaited, and their failures are only
                                    // printed.
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                updateUsefulInformation(context);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                /** Updates categories from server */
                                                CategoryManager.updateCategoriesFromServer(context, DataManager.dataManager, updateEntries);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    // Example: syncFrom 0 requests the base URL plus "entries/0",
                                    // the full set.
                                    final String url = getBaseUrl() + "entries/";

                                    URL url1 = null;
                                    try {
                                        url1 = new URL(url + syncFrom);
                                    } catch (MalformedURLException e) {
                                        if (runnableError != null) {
                                            runnableError.run();
                                        }
                                        lastCall.set(0);
                                        throw new RuntimeException(e);
                                    }


                                    final InputStream inputStream = url1.openConnection().getInputStream();
                                    // Stored as soon as the connection opens, before the body is
                                    // read, so a parse failure below still starts a new one-hour
                                    // wait for server requests.
                                    setLatestUpdateLOCALTIME(System.currentTimeMillis());
                                    final String content = CommonUtils.toString(inputStream);
                                    final JSONObject jsonObject = new JSONObject(content);
                                    inputStream.close();

                                    // Starts at the response's latest_update, or syncFrom when
                                    // absent, and rises to the largest entry timestamp. Example:
                                    // syncFrom 1000, response 1500 and entries at 1400 and 1700
                                    // give 1700.
                                    long latest_update = jsonObject.optLong("latest_update", syncFrom);

                                    // All stored banners are dropped before the response's banners
                                    // are saved, so banners missing from the response disappear; a
                                    // failed delete is ignored.
                                    try {
                                        databaseHandler.deleteBanners();
                                    } catch (final Exception ex) {
                                    }

                                    // Each banner is parsed and saved on its own, and a bad one is
                                    // skipped silently.
                                    if (jsonObject.has("banners")) {
                                        final JSONArray banners = jsonObject.getJSONArray("banners");
                                        for (int i = 0; i < banners.length(); i++) {
                                            try {
                                                // latestUpdate is the database value, so on a first
                                                // sync (0) cancellation is ignored and every banner
                                                // is stored.
                                                if (latestUpdate > 0 && isCancelled()) {
                                                    //No need to continue if loaded successfully at least one time
                                                    return null;
                                                }
                                                final JSONObject bannerJsonObject = banners.getJSONObject(i);
                                                final Banner banner = new Banner(bannerJsonObject);
                                                databaseHandler.save(banner);
                                            } catch (final Exception ex) {
                                            }
                                        }
                                    }

                                    // Entries are saved one at a time, so those before a failure
                                    // stay stored even when the timestamp isn't advanced.
                                    if (jsonObject.has("entries")) {
                                        final JSONArray entries = jsonObject.getJSONArray("entries");
                                        boolean entryFailed = false;

                                        for (int i = 0; i < entries.length(); i++) {
                                            try {

                                                // Same rule as the banner loop: a first sync keeps
                                                // going even when cancelled.
                                                if (latestUpdate > 0 && isCancelled()) {
                                                    //No need to continue if loaded successfully at least one time
                                                    return null;
                                                }

                                                JSONObject jsonEntry = entries.getJSONObject(i);
                                                final Entry entry = new Entry(jsonEntry);
                                                databaseHandler.save(entry);
                                                latest_update = Math.max(latest_update, entry.getLatest_update());
                                            } catch (final Exception ex) {
                                                entryFailed = true;
                                            }
                                        }
                                        // Only written when the response has "entries"; without
                                        // it, or when an entry failed, the timestamp stays the
                                        // same, so the next sync asks for those entries again.
                                        setLatestUpdate(entryFailed ? syncFrom : latest_update);
                                    }
                                    if (runnable != null) {
                                        runnable.run();
                                    }
                                }
                            } finally {
                                // Runs whether the request branch finished, returned early on
                                // cancellation or threw.
                                if (MainActivity.class.isInstance(context)) {
                                    final MainActivity mainActivity = (MainActivity) context;
                                    mainActivity.setSyncProgressIndicatorVisible(false);
                                }
                            }
                        }

                        // Refreshes the subcategory maps from whatever the database now holds.
                        loadSubcategories();
                        // Cleared before the downloads, so isUpdateEntriesRunning reports false
                        // while they continue on this thread and the executor.
                        DataManager.this.updateEntries = null;


                        {
                            final Context applicationContext = context.getApplicationContext();
                            // Downloads go in order: category images, then KML, then photos; each
                            // receives this task, and the KML and photo loops stop once it is
                            // cancelled.
                            CategoryManager.downloadCategoryImages(applicationContext, DataManager.dataManager, this);
                        }
                        downloadPendingKml(context.getApplicationContext(), this);
                        downloadPendingPhotos(context.getApplicationContext(), this);


                        if (runnable != null) {
                            runnable.run();
                        }

                    } catch (final Exception ex) {
                        // Any exception from the request or parsing lands here; clearing the
                        // reference makes isUpdateEntriesRunning report false again.
                        DataManager.this.updateEntries = null;
                        if (runnableError != null) {
                            runnableError.run();
                        }
                        // Facilitates secondary call possibility in case of error
                        lastCall.set(System.currentTimeMillis() - TIME_LIMIT_BETWEEN_API_CALLS + 60000);
                    }

                    return null;
                }
            }.execute();
        }
    }

    /**
     * Instance-level lock around the throttle check and task replacement in updateEntries.
     */
    private final Object UPDATE_ENTRIES_LOCK = new Object();

    /**
     * Deletes every regular file in the private photoes folder whose name isn't in the database's
     * photo list once category-image names are removed from that list. Any exception, including a
     * null directory listing, ends the cleanup silently.
     */
    public void cleanupUnusedPhotos(@NonNull final Context context) {
        try {
            TreeSet usedPhotos = new TreeSet(databaseHandler.getPendingPhotos());

            TreeSet categoryImages = new TreeSet(CategoryManager.getAllCategoryImages(this));

            usedPhotos.removeAll(categoryImages);

            // getDir("photoes", 0) is the app_photoes folder in the app's private data directory,
            // a different folder from filesDir/app_photoes, where new downloads land.
            File folder = context.getDir("photoes", 0);
            for (final File file : folder.listFiles()) {
                if (!file.isDirectory()) {
                    if (!usedPhotos.contains(file.getName())) {
                        file.delete();
                    }
                }
            }
        } catch (final Exception ex) {
        }

    }

    /**
     * Same scheme as cleanupUnusedPhotos over the KML folder, using the database's KML list.
     */
    public void cleanupUnusedKmls(@NonNull final Context context) {
        try {
            TreeSet usedKmls = new TreeSet(databaseHandler.getPendingKml());

            TreeSet categoryImages = new TreeSet(CategoryManager.getAllCategoryImages(this));

            usedKmls.removeAll(categoryImages);

            File folder = Entry.getKmlFolder(context);
            for (final File file : folder.listFiles()) {
                if (!file.isDirectory()) {
                    if (!usedKmls.contains(file.getName())) {
                        file.delete();
                    }
                }
            }
        } catch (final Exception ex) {
        }

    }

    /**
     * Queues an Ion download for each KML name the database lists, over Wi-Fi only. Cleanup runs
     * first, even off Wi-Fi, and if the connectivity check itself throws the method carries on and
     * downloads anyway.
     */
    private void downloadPendingKml(@NonNull final Context context, @NonNull final AsyncTask task) {

        final Ion batchDownloadKml = Ion.getInstance(context, "batchDownloadKml");

        try {
            batchDownloadKml.cancelAll(BATCH_DOWNLOAD_KML);
            cleanupUnusedKmls(context);

            if (!((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                // Only make this download happen over a wifi connection.
                DebugActivity.addDownloadingProgressLog(context, "Skipped since user is not connected using Wifi");
                return;
            }
        } catch (final Exception ex) {
            // Do nothing
        }

        final List<String> pendingKml = new ArrayList<>();

        {
            final List<String> pendingKml2 = databaseHandler.getPendingKml();
            if (pendingKml2 != null) {
                pendingKml.addAll(pendingKml2);
            }
        }

        final File target = Entry.getKmlFolder(context);
        if (!target.exists()) {
            target.mkdirs();
        }
        // Cancellation is checked before each name, so a cancelled sync stops queueing, but
        // requests already handed to Ion keep running.
        for (final String kmlName : pendingKml) {

            if (task != null && task.isCancelled()) {
                return;
            }
            try {

                if (kmlName.length() == 0) {
                    continue;
                }

                final File target2 = new File(target, kmlName);
                // Names whose canonical path leaves the folder, such as ones containing "..", are
                // logged as failed and skipped.
                if (!isInsideFolder(target, target2)) {
                    DebugActivity.addDownloadingProgressLog(context, "Downloading:" + kmlName + " FAILED");
                    continue;
                }
                // A file of 5000 bytes or more counts as present; smaller ones are fetched again.
                if (target2.exists() && target2.length() >= 5000) {
                    continue;
                }

                // Ion writes into a temp file in the cache directory, and the callback renames it
                // into place.
                final File tmpTarget = File.createTempFile(kmlName, "tmp", context.getCacheDir());

                final String urlString = GEOPHILEAS_KML_ROOT_STR + kmlName;
                final long downloadStart = System.currentTimeMillis();
                DebugActivity.addDownloadingProgressLog(context, "Downloading:" + kmlName + " from Remote URL:" + urlString);
                final Builders.Any.B load = batchDownloadKml.build(context).load(urlString);
                // Returns at once; the callback runs when Ion finishes, possibly after this method
                // and the sync task have ended.
                load.followRedirect(true).group(BATCH_DOWNLOAD).write(tmpTarget).setCallback(new FutureCallback<File>() {

                    @Override
                    public void onCompleted(final Exception e, final File result) {

                        // A failed request, or anything under 500 bytes, is treated as corrupt.
                        // The rename into place happens only after both checks, so a partial
                        // file never takes the real name.
                        if (e != null || tmpTarget.length() < 500) {
                            DebugActivity.addDownloadingProgressLog(context, "Downloading:" + kmlName + " " + "CORRUPTED FILE");
                            tmpTarget.delete();
                        } else {
                            DebugActivity.addDownloadingProgressLog(context, "Downloading:" + kmlName + " downlaoded in " + (System.currentTimeMillis() - downloadStart) + "ms");
                            tmpTarget.renameTo(target2);
                        }

                    }
                });
            } catch (final Exception ex) {
                DebugActivity.addDownloadingProgressLog(context, "Downloading:" + kmlName + " FAILED");
            }
        }
    }

    /**
     * Photo counterpart of downloadPendingKml, but each download runs on the sync executor through
     * a plain URL stream instead of Ion. Relies on executor having been created by the current
     * sync.
     */
    private void downloadPendingPhotos(@NonNull final Context context, @NonNull final AsyncTask task) {

        final Ion batchDownload = Ion.getInstance(context, "batchDownload");
        try {
            batchDownload.cancelAll(BATCH_DOWNLOAD);

            cleanupUnusedPhotos(context);

            if (!((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                // Only make this download happen over a wifi connection.
                DebugActivity.addDownloadingProgressLog(context, "Skipped since user is not connected using Wifi");
                return;
            }
        } catch (final Exception ex) {
            /** Do nothing */
        }
        final List<String> pendingPhotos = new ArrayList<>();


        final List<String> pendingPhotos2 = databaseHandler.getPendingPhotos();
        if (pendingPhotos2 != null) {
            pendingPhotos.addAll(pendingPhotos2);
        }

        // New downloads land in filesDir/app_photoes; the private getDir("photoes") folder is only
        // checked for existing copies.
        final File target = new File(context.getFilesDir(), "app_photoes/");

        if (!target.exists()) {

            target.mkdirs();
        }

        for (final String pendingPhoto : pendingPhotos) {

            if (task != null && task.isCancelled()) {
                return;
            }

            try {

                if (pendingPhoto.length() == 0) {
                    continue;
                }

                // Decodes the image to test it: a readable copy in any looked-up location skips
                // the download, and a missing one is marked not downloaded in the database.
                if (photoLocalFilenameExists(context, null, pendingPhoto)) {
                    continue;
                }

                final File photoesFolder = context.getDir("photoes", 0);
                final File target2 = new File(photoesFolder, pendingPhoto);
                final File target3 = new File(target, pendingPhoto);
                // Both candidate paths must stay inside their folders, or the name is logged as
                // failed.
                if (!isInsideFolder(photoesFolder, target2) || !isInsideFolder(target, target3)) {
                    DebugActivity.addDownloadingProgressLog(context, "Downloading:" + pendingPhoto + " FAILED");
                    continue;
                }
                // A copy over 5000 bytes in the private folder is recorded as downloaded without
                // fetching.
                if (target2.exists() && target2.length() > 5000) {
                    markPhotoAsDownloaded(pendingPhoto);
                    continue;
                }

                // Created on this thread, so a creation failure is caught by the per-photo catch
                // below.
                final File tmpTarget = File.createTempFile( pendingPhoto, "tmp", context.getCacheDir());

                // Each photo is a separate executor task; up to five run at once, and the next
                // sync's shutdownNow interrupts the rest.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String urlString = PHOTOS_ROOT_STR + pendingPhoto;
                            final long downloadStart = System.currentTimeMillis();
                            DebugActivity.addDownloadingProgressLog(context, "Downloading:" + pendingPhoto + " from Remote URL:" + urlString);

                            FileOutputStream out=new FileOutputStream(tmpTarget);
                            InputStream inputStream = new URL(urlString).openConnection().getInputStream();
                            CommonUtils.copyFile(inputStream,out);
                            inputStream.close();
                            out.close();

                            // Under 500 bytes counts as corrupt and is deleted; otherwise the temp
                            // file is renamed into app_photoes and the database records the photo.
                            if (tmpTarget.length() < 500) {
                                DebugActivity.addDownloadingProgressLog(context, "Downloading:" + pendingPhoto + " " + "CORRUPTED FILE");
                                tmpTarget.delete();
                            } else {
                                DebugActivity.addDownloadingProgressLog(context, "Downloading:" + pendingPhoto + " downlaoded in " + (System.currentTimeMillis() - downloadStart) + "ms");
                                tmpTarget.renameTo(target3);
                                markPhotoAsDownloaded(pendingPhoto);
                            }
                        } catch (final Exception ex) {
                            DebugActivity.addDownloadingProgressLog(context, "Downloading:" + pendingPhoto + " FAILED");
                        }
                    }
                });

            } catch (final Exception ex) {
                DebugActivity.addDownloadingProgressLog(context, "Downloading:" + pendingPhoto + " FAILED");
            }
        }
    }

    /**
     * Appending the separator stops prefix matches on sibling folders: with folder /data/photoes,
     * /data/photoes2/a.jpg fails while /data/photoes/a.jpg passes. Canonical paths resolve ".."
     * and symbolic links before the comparison.
     */
    private static boolean isInsideFolder(@NonNull final File folder, @NonNull final File file) throws IOException {
        final String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    private void markPhotoAsNotDownloaded(@NonNull final String pendingPhoto) {
        Logger.Log(this.getClass(), "markPhotoAsNotDownloaded", pendingPhoto);
        databaseHandler.markPhotoAsNotDownloaded(pendingPhoto);
    }

    /**
     * Public because PhotoDownloadCallback calls it after a successful rename.
     */
    public void markPhotoAsDownloaded(@NonNull final String pendingPhoto) {
        Logger.Log(this.getClass(), "markPhotoAsDownloaded", pendingPhoto);
        databaseHandler.markPhotoAsDownloaded(pendingPhoto);
    }

    /**
     * Produces a content URI for a file in filesDir/app_photoes: it copies the bundled asset
     * photos/<name> over the target when one exists, otherwise moves a copy in from the private
     * photoes folder, and returns null when neither yields a file or anything fails. The authority
     * must match a FileProvider declared for this application id.
     */
    public Uri getUriForLocalPDF(@NonNull Context context, @NonNull String pendingPhoto) {
        Uri ret = null;
        try {
            final File target = new File(context.getFilesDir(), "app_photoes/");

            if (!target.exists()) {
                target.mkdirs();
            }

            File target2 = new File(target, pendingPhoto);
            if (!isInsideFolder(target, target2)) {
                return null;
            }
            // Try to unpack the expected asset from the apk
            try {
                // Overwrites the target on every call when the asset exists; a missing asset
                // throws and is ignored.
                InputStream open = context.getAssets().open("photos/" + pendingPhoto);
                CommonUtils.copyFile(open, new FileOutputStream(target2));
            } catch (Exception err) {
            }

            if (!target2.exists()) {
                final File photoesFolder = context.getDir("photoes", 0);
                final File target3 = new File(photoesFolder, pendingPhoto);
                if (isInsideFolder(photoesFolder, target3) && target3.exists()) {
                    target3.renameTo(target2);
                }
            }
            if (target2.exists()) {
                ret = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", target2);

            }
        } catch (final Exception ex) {
            Log.e("GuideApp", "getUriForLocalPDF error", ex);
        }
        return ret;
    }

    /**
     * Returns a "file:" URI string for an existing local copy, checking the private photoes folder
     * before filesDir/app_photoes. The name needs a dot after its first character: "a.jpg" passes,
     * ".jpg" and "jpg" return null.
     */
    public String photoLocalFilenameStr(@NonNull Context context, String pendingPhoto) {

        try {
            if (pendingPhoto == null || !(pendingPhoto.lastIndexOf('.') > 0)) {
                return null;
            }
            File target2 = new File(context.getDir("photoes", 0), pendingPhoto);
            if (!target2.exists()) {
                target2 = new File(context.getFilesDir(), "app_photoes/" + pendingPhoto);
            }

            if (!target2.exists()) {
                return null;
            }

            return "file:" + target2.getAbsolutePath();

        } catch (final Exception ex) {
        }
        return null;

    }

    /**
     * Lookup order: asset photoes/<name>, then low-res WebP assets in two folders by base name,
     * then the private photoes folder, then filesDir/app_photoes. Example: "harbour.jpg" tries
     * webp_low/premium/harbour.webp third. Returns null when no source exists or decoding fails.
     */
    private Drawable photoLocalFilename(@NonNull Context context, String pendingPhoto, final boolean lowRes, boolean listImage) {

        if (pendingPhoto == null) {
            return null;
        }
        final String substring;
        InputStream inputStream;
        try {
            if (!(pendingPhoto.lastIndexOf('.') > 0)) {
                return null;
            }
            // Base name without the last extension, used to build the WebP asset paths.
            substring = pendingPhoto.substring(0, pendingPhoto.lastIndexOf('.'));
            inputStream = null;
        } catch (final Exception ex) {
            return null;
        }

        try {
            inputStream = context.getAssets().open("photoes/" + pendingPhoto);
        } catch (final Exception ex) {
        }
        if (inputStream == null) {
            try {
                inputStream = context.getAssets().open("webp_low/beach_sights_etc/" + substring + ".webp");
            } catch (final Exception ex) {
            }
        }
        if (inputStream == null) {
            try {
                inputStream = context.getAssets().open("webp_low/premium/" + substring + ".webp");
            } catch (final Exception ex) {
            }
        }
        try {
            if (inputStream == null) {
                final File target3 = new File(context.getDir("photoes", 0), pendingPhoto);
                if (target3.exists()) {
                    inputStream = new FileInputStream(target3);
                } else {
                    final File target2 = new File(context.getFilesDir(), "app_photoes/" + pendingPhoto);
                    if (target2.exists()) {
                        inputStream = new FileInputStream(target2);
                    } else {
                        return null;
                    }
                }
            }

            // lowRes and listImage reach CategoryManager's decoder unchanged.
            return  CategoryManager.loadImageFromStream(context, inputStream, lowRes, listImage);


        } catch (final Exception ex) {
        }
        return null;
    }


    /**
     * Sums only the private photoes folder, not filesDir/app_photoes.
     */
    public static long getAssetsSize(@NonNull final Context context) {
        // Photo folder in the app's private data directory
        File file = context.getDir("photoes", 0);
        return folderSize(file);
    }

    /**
     * Recursive: each file adds its length and each subdirectory adds its own total.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    /**
     * Holds up to ten drawables, since LruCache counts each entry as 1 without a sizeOf override;
     * static, so shared by every caller.
     */
    private static LruCache<String, Drawable> PHOTO_FALLBACK_BY_KEY = new LruCache<String, Drawable>(10);

    /**
     * Category background keyed by category and flags, so category 12 with lowRes true and
     * listImage false uses "pf_12_low". Null results aren't cached and are retried on the next
     * call; access is synchronised on the cache.
     */
    public Drawable photoFallback(@NonNull Context context, final Entry entry, boolean lowRes, boolean listImage) {
        if (entry == null) {
            return null;
        }

        synchronized (PHOTO_FALLBACK_BY_KEY) {
            final String key = "pf_" + entry.getCategoryId() + (lowRes ? "_low" : "") + (listImage ? "_list" : "");
            Drawable ret = PHOTO_FALLBACK_BY_KEY.get(key);

            if (ret == null) {
                ret = CategoryManager.getCategoryBackground(entry.getCategoryId(), lowRes, listImage);
                if (key != null && ret != null) {
                    PHOTO_FALLBACK_BY_KEY.put(key, ret);
                }
            }

            return ret;
        }
    }


    /**
     * The two public variants differ only in listImage: false here, true in
     * photoLocalFilenameForList.
     */
    public Drawable photoLocalFilename(@NonNull Context context, Entry entry, String pendingPhoto) {
        return photoLocalFilename(context, entry, pendingPhoto, false);
    }

    public Drawable photoLocalFilenameForList(@NonNull Context context, Entry entry, String pendingPhoto) {
        return photoLocalFilename(context, entry, pendingPhoto, true);
    }

    /**
     * Tries the local photo at full resolution, marks it not downloaded when missing, then falls
     * back to the category background. Catches Throwable, so decoding errors such as
     * OutOfMemoryError also end in null.
     */
    private Drawable photoLocalFilename(@NonNull Context context, Entry entry, String pendingPhoto, boolean listImage) {

        try {
            Drawable pendingPhotoLocalFilename = null;
            if (pendingPhoto != null) {
                pendingPhotoLocalFilename = photoLocalFilename(context, pendingPhoto, false, listImage);
                if (pendingPhotoLocalFilename == null) {
                    markPhotoAsNotDownloaded(pendingPhoto);
                }
            }

            if(pendingPhotoLocalFilename == null && entry != null){
                pendingPhotoLocalFilename = photoFallback(context, entry, false , listImage);
            }

            return pendingPhotoLocalFilename;
        } catch (final Throwable ex) {
        }
        return null;
    }

    public void favourite(int entryId) {
        this.databaseHandler.favourite(entryId);
    }

    public void unfavourite(int entryId) {
        this.databaseHandler.unfavourite(entryId);
    }

    public List<Entry> favourites() {
        return this.databaseHandler.favourites(this);
    }

    public void onDestroy() {
        this.databaseHandler.close();
    }

    public String getGuideInfo() {
        return this.databaseHandler.getGuideInfo();
    }

    public String getGuideFacebook() {
        return this.databaseHandler.getGuideFacebook();
    }

    public String getGuideCountryCode() {
        return this.databaseHandler.getGuideCountryCode();
    }

    public List<Guide> getOtherGuides() {
        return this.databaseHandler.getOtherGuides();
    }

    /**
     * Never null: a missing prefix becomes an empty string.
     */
    public String getGuidePhonePrefix() {
        final String phonePrefix = this.databaseHandler.getGuidePhonePrefix();
        return phonePrefix == null ? "" : phonePrefix;
    }

    public double getGuideLat() {
        return this.databaseHandler.getGuideLat();
    }

    public double getGuideLon() {
        return this.databaseHandler.getGuideLon();
    }

    /**
     * Looks for a bundled banner asset, first the guide-specific banners/<slug>_banner_<code>.jpg,
     * then banners/banner_<code>.jpg, with code from findCategoryCode. Returns a UI with no Banner
     * and true as its flag, or null when neither asset exists or decoding fails.
     */
    private Banner.UI getFallbackBanner(@NonNull final Context context, final int rootCategoryId, final int categoryId, final int subcategoryId) {
        final String categoryCode = findCategoryCode(rootCategoryId).toLowerCase().replaceAll(" ", "_");
        final String guideSlug = this.databaseHandler.getGuideSlug();

        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open(String.format("banners/%s_banner_%s.jpg", guideSlug, categoryCode));
        } catch (final Exception ex) {
        }

        if (inputStream == null) {
            try {
                inputStream = context.getAssets().open(String.format("banners/banner_%s.jpg", categoryCode));
            } catch (final Exception ex) {
            }
        }

        if (inputStream == null) {
            return null;
        }
        // try-with-resources closes the stream whether decoding succeeds or throws.
        try (InputStream stream = inputStream) {
            final Drawable drawable = Drawable.createFromStream(stream, null);
            return new Banner.UI(null, drawable, true);
        } catch (final Exception ex) {
        }
        return null;
    }

    /**
     * When the database offers exactly one banner and it is shown everywhere, half of the calls
     * show the bundled fallback instead. Otherwise one banner is picked by the clock and its local
     * image decoded; a missing image is marked not downloaded and the fallback used. With no
     * banners the fallback is returned directly.
     */
    public Banner.UI getBanner(@NonNull final Context context, int rootCategoryId, int categoryId, int subcategoryId) {

        List<Banner> validBannersForCategory = this.databaseHandler.getValidBannersForCategory(rootCategoryId, categoryId, subcategoryId);
        if (validBannersForCategory.size() == 1 &&
                validBannersForCategory.get(0).isShownEverywhere() &&
                Math.random() < 0.5) {
            return getFallbackBanner(context, rootCategoryId, categoryId, subcategoryId);
        } else if (!validBannersForCategory.isEmpty()) {
            long currentTimeMillis = System.currentTimeMillis();
            // Example: three banners and a clock value of 1,000,001 give 1,000,001 % 3 = 2, the
            // third banner; the clamp keeps the index within 0..size-1.
            int rndValue = (int) (currentTimeMillis % validBannersForCategory.size());
            int index = Math.max(Math.min(Math.abs(rndValue), validBannersForCategory.size() - 1), 0);

            final Banner banner1 = validBannersForCategory.get(index);

            // Root-level screens (categoryId -1) use the full image URL and others the list image
            // URL; both decode at full resolution.
            if (categoryId == NO_SUBCATEGORY) {
                final String pendingBanner = banner1.getImageUrl();
                final Drawable localBitmap = photoLocalFilename(context, pendingBanner, false, false);
                if (localBitmap != null) {

                    return new Banner.UI(banner1, localBitmap, false);

                } else {
                    markPhotoAsNotDownloaded(pendingBanner);
                }
            } else {
                final String pendingBanner = banner1.getListImageUrl();
                final Drawable localBitmap = photoLocalFilename(context, pendingBanner, false, false);
                if (localBitmap != null) {
                    return new Banner.UI(banner1, localBitmap, false);
                } else {
                    markPhotoAsNotDownloaded(pendingBanner);
                }
            }
        }
        return getFallbackBanner(context, rootCategoryId, categoryId, subcategoryId);
    }

    public Drawable getCategoryBackground(@NonNull final Context context, int rootCategoryId) {
        return CategoryManager.getCategoryBackground(rootCategoryId);
    }

    /**
     * Decodes the low-res image to test existence, so each check costs a full decode; a null image
     * also marks the photo not downloaded, and zero-sized drawables count as missing.
     */
    public boolean photoLocalFilenameExists(@NonNull Context context, Entry entry, String pendingPhoto) {
        try {
            final Drawable image = photoLocalFilename(context, pendingPhoto, true, false);
            if (image == null) {
                if (pendingPhoto != null) {
                    markPhotoAsNotDownloaded(pendingPhoto);
                }
            }
            if (image == null || image.getIntrinsicWidth() <= 0 || image.getIntrinsicHeight() <= 0) {
                return false;
            }
        } catch (final Exception ex) {
            return false;
        }
        return true;
    }

    public List<Integer> findRootCategoryIds() {
        return this.databaseHandler.findRootCategoryIds();
    }
    public List<Integer> findCategoryIds() {
        return this.databaseHandler.findCategoryIds();
    }
    /**
     * Lower-cases and maps three aliases onto the code table's spellings: "shops and services",
     * "daily life" and "swim" become "shop and services", "dailylife" and "beach". Null passes
     * through.
     */
    private static String normaliseRootCategoryId(@NonNull String rootCategoryCode) {
        if (rootCategoryCode != null) {
            rootCategoryCode = rootCategoryCode.toLowerCase();
            if (rootCategoryCode.equals("shops and services")) {
                rootCategoryCode = "shop and services";
            } else if (rootCategoryCode.equals("daily life")) {
                rootCategoryCode = "dailylife";
            } else if (rootCategoryCode.equals("swim")) {
                rootCategoryCode = "beach";
            }
        }
        return rootCategoryCode;
    }

    /**
     * Read on every call from the guide.server system property, with a built-in default; the two
     * file roots below read the same property once, when the class loads.
     */
    public String getRootUrl() {
        return System.getProperty("guide.server", "https://cms.guides.example/");
    }
    /**
     * When guide.server is set, photos, KML files and the API all share that one root.
     */
    private static final String PHOTOS_ROOT_STR = System.getProperty("guide.server", "https://files.guides.example/");
    private static final String GEOPHILEAS_KML_ROOT_STR = System.getProperty("guide.server", "https://files.guides.example/");

    /**
     * Source-only annotation: lint checks int arguments against these eleven ids, with no effect
     * at run time.
     */
    @IntDef({
            Constants.CATEGORY_ID_DAILY,
            Constants.CATEGORY_ID_ENERGY,
            Constants.CATEGORY_ID_BEACH,
            Constants.CATEGORY_ID_ACTIVITIES,
            Constants.CATEGORY_ID_DRIVE,
            Constants.CATEGORY_ID_EVENTS,
            Constants.CATEGORY_ID_DRINK,
            Constants.CATEGORY_ID_FOOD,
            Constants.CATEGORY_ID_SHOP,
            Constants.CATEGORY_ID_SLEEP,
            Constants.CATEGORY_ID_SIGHTS
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface RootCategoryId {
    }
    //id 409 (shops and services) -> Education
    //id 10 (shops and services) -> Fashion
}
