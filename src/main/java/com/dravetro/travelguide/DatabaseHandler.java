/*
 * Keeps the travel guide's local SQLite store, shipped as an asset database, and serves reads and
 * writes of entries with their category links and photo rows, the category tree, banners, useful
 * information and the guide record. Favourites are kept apart in shared preferences. Callers reach
 * one shared instance through get(), and most database methods hold a single static monitor while
 * they work, with writes run inside explicit transactions. Saving an entry upserts its row, syncs
 * its photo rows, then rewrites its category links; listing queries read those rows back, filtered
 * to visible entries and joined through the link table. getPendingPhotos turns the stored comma
 * lists into a list of names to fetch, which the downloaded flags set by markPhotoAsDownloaded
 * then shorten. Localised titles come from a translations JSON column keyed by the device's
 * language code.
 */
package com.dravetro.travelguide;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.dravetro.travelguide.models.Guide;
import com.google.android.gms.maps.model.LatLngBounds;
import com.koushikdutta.async.future.Cancellable;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the asset helper, so the first open copies database.db out of the app's assets and later
 * opens compare the stored schema version with DATABASE_VERSION.
 */
public class DatabaseHandler extends SQLiteAssetHelper {

    /**
     * Schema version handed to the helper; raising it starts the upgrade path on devices holding
     * an older copy, and the constructor also passes it to setForcedUpgrade.
     */
    private static final int DATABASE_VERSION = 507;
    private static final String DATABASE_NAME = "database.db";
    /**
     * Version thresholds read only by onUpgrade: a device upgrading from below 454 gets every
     * photo row marked as not downloaded, and one from below 462 gets the priority column added to
     * entry_category.
     */
    private static final int DELETE_PHOTOS_IF_PREVIOU_DB_VERSION_OLDER_THAN = 454;
    private static final int ADD_PRIORITY_COLUMN_TO_ENTRY_CATEGORY_IF_DB_VERSION_OLDER_THAN = 462;
    private static final String TABLE_CATEGORY = "category";
    private static final String TABLE_SUBCATEGORY = "subcategory";
    private static final String TABLE_SUBCATEGORY_NESTED = "subcategory_nested";
    /**
     * Subcategory id kept as text because getPendingPhotos binds it straight as an SQL argument;
     * visible entries in this subcategory, and in the hot springs one below, have their photos
     * listed whatever their priority.
     */
    public static final String SUBCATEGORY_ID_DAILY_LIFE = "470";
    private static final String TABLE_ENTRY = "entry";
    private static final String TABLE_ENTRY_CATEGORY = "entry_category";
    private static final String TABLE_PHOTO = "photos";
    private static final String TABLE_USEFUL_INFORMATION = "useful_information";
    private static final String TABLE_BANNER = "banner";
    private static final String TABLE_BANNER_CATEGORY = "banner_category";
    private static final String KEY_NAME = "name";
    private static final String KEY_DOWNLOADED = "downloaded";
    private static final String KEY_RATING_SENT = "rating_sent";

    /**
     * Column names of the subcategory_nested table; the queries and saveSubcategory build their
     * SQL from these, so each value has to match the column name as it is spelled in the database.
     */
    private static final String KEY_SUBCATEGORY_NESTED_ID = "id";
    private static final String KEY_SUBCATEGORY_NESTED_SUBCATEGORY_ID = "subcagegory_id";
    private static final String KEY_SUBCATEGORY_NESTED_TITLE = "title";
    private static final String KEY_SUBCATEGORY_NESTED_PRIORITY = "priority";


    /**
     * Column names of the entry table and its link tables, used to build the queries below;
     * several names such as id, title and priority recur across different tables.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_ENTRY_ID = "entry_id";
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_NESTED_SUBCATEGORY_ID = "subcategory_id";
    public static final String KEY_SLUG = "slug";
    public static final String KEY_ACTUAL_ENTRY_ID = "actual_entry_id";
    public static final String KEY_SEARCH = "search";
    public static final String KEY_TITLE = "title";
    public static final String KEY_INFORMATION = "information";
    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_PHONE_NUMBER_2 = "phone_number_2";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_WEBSITE = "website";
    public static final String KEY_FACEBOOK = "facebook";
    public static final String KEY_VK = "vk";
    public static final String KEY_TWITTER = "twitter";
    public static final String KEY_INSTAGRAM = "instagram";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_PHOTOS = "photos";
    public static final String KEY_MENU = "menu";
    public static final String KEY_LATEST_UPDATE = "latest_update";
    public static final String KEY_BOOKINGCOM = "booking_com";
    public static final String KEY_TRANSLATIONS = "translations";
    public static final String KEY_YOUTUBE = "youtube_url";
    public static final String KEY_TRIPADVISOR = "tripadvisor_url";
    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_DATEFROM = "datefrom";
    public static final String KEY_DATETO = "dateto";
    public static final String KEY_CENTER_LATITUDE = "centerLat";
    public static final String KEY_CENTER_LONGITUDE = "centerLon";
    private static final String KEY_FAVOURITE = "favourite";

    /**
     * Columns of the subcategory table; its category_id holds the id of the parent row in the
     * category table, which the nested selects in the where-clause builders rely on.
     */
    public static final String KEY_SUBCATEGORY_ID = "id";
    public static final String KEY_SUBCATEGORY_CATEGORY_ID = "category_id";
    public static final String KEY_SUBCATEGORY_CODE = "code";
    public static final String KEY_SUBCATEGORY_TITLE = "title";
    public static final String KEY_SUBCATEGORY_PRIORITY = "priority";

    public static final String SUBCATEGORY_ID_HOT_SPRINGS = "440";
    public static final String KEY_RATING_AVERAGE = "rating_average";
    public static final String KEY_COLOR = "color";
    /**
     * Columns of useful_information as filled by saveUsefulInformation; the same names serve as
     * keys in the incoming JSON objects.
     */
    public static final String KEY_USEFUL_INFORMATION_LOCATION = "location";
    public static final String KEY_USEFUL_INFORMATION_PRIORITY = "priority";
    public static final String KEY_USEFUL_INFORMATION_LATITUDE = "latitude";
    public static final String KEY_USEFUL_INFORMATION_LONGITUDE = "longitude";
    public static final String KEY_USEFUL_INFORMATION_PHONE = "phone";
    public static final String KEY_USEFUL_INFORMATION_SERVICE = "service";


    /**
     * Lazily created single instance handed out by get(); it is only assigned while LOCK is held.
     */
    private static DatabaseHandler instance;
    /**
     * Guards only the creation of the singleton, kept apart from the database lock so that, once
     * the instance exists, calls to get() never wait on a running query.
     */
    private static final Object LOCK = new Object();
    /**
     * Monitor held around database work. It serialises callers within this process only, and
     * because Java monitors are reentrant a method holding it may call another that takes it
     * again, as save(Entry) does through savePhoto and deletePhoto.
     */
    private static final Object WRITE_LOCK = new Object();
    // Reads and writes share a single lock.
    private static final Object READ_LOCK = WRITE_LOCK;

    /**
     * Root category ids held as text so they can be bound as SQL arguments; within this class
     * getPendingPhotos reads the beach, events, sights and daily ones.
     */
    String CATEGORY_EVENTS_ID = "-9";
    String CATEGORY_BEACH_ID = "-8";
    String CATEGORY_ACTIVITIES_ID = "-7";
    String CATEGORY_DRIVE_ID = "-6";
    String CATEGORY_SHOP_ID = "-5";
    String CATEGORY_DRINK_ID = "-4";
    String CATEGORY_FOOD_ID = "-3";
    String CATEGORY_SLEEP_ID = "-2";
    String CATEGORY_SIGHTS_ID = "-1";
    String CATEGORY_DAILY_ID = "-12";

    /**
     * Returns the shared handler, creating it on the first call; the context given on that first
     * call is the one passed to the helper, and contexts passed later are ignored. Creation runs
     * under LOCK, so two threads racing on the first call still build only one instance.
     */
    public static DatabaseHandler get(@NonNull Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new DatabaseHandler(context);
            }
            return instance;
        }
    }

    /**
     * Private so instances come only from get().
     */
    private DatabaseHandler(@NonNull Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        setForcedUpgrade(DATABASE_VERSION);
        // guideId is read once here, which already opens the database during construction; it
        // stays fixed for the life of the instance, so a guide row written later is not seen by
        // the getters that filter on it.
        guideId = calculateGuideId();
    }

    /**
     * Runs migration steps cumulatively: each step checks only the old version, so a device that
     * skipped several releases applies every step whose threshold it is below, in this order. For
     * example oldVersion 400 skips the first two blocks, resets every photo's downloaded flag and
     * then adds the priority column to entry_category.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Columns are added without a declared type, so SQLite gives them no type affinity and
        // stores each value as it is written.
        if (oldVersion < 8) db.execSQL("ALTER TABLE " + TABLE_ENTRY + " ADD COLUMN " + KEY_NESTED_SUBCATEGORY_ID);
        if (oldVersion < 369) {
            db.execSQL("ALTER TABLE " + TABLE_ENTRY + " ADD COLUMN " + KEY_VK);
            db.execSQL("ALTER TABLE " + TABLE_ENTRY + " ADD COLUMN " + KEY_TWITTER);
            db.execSQL("ALTER TABLE " + TABLE_ENTRY + " ADD COLUMN " + KEY_INSTAGRAM);
            db.execSQL("ALTER TABLE " + TABLE_ENTRY + " ADD COLUMN " + KEY_PHONE_NUMBER_2);
        }
        if (oldVersion < DELETE_PHOTOS_IF_PREVIOU_DB_VERSION_OLDER_THAN) {
            // Resetting the flag instead of deleting rows keeps every photo known while making
            // getPendingPhotos list all of them again on its next call.
            db.execSQL("UPDATE " + TABLE_PHOTO + " SET " + KEY_DOWNLOADED + "=0");
        }
        if (oldVersion < ADD_PRIORITY_COLUMN_TO_ENTRY_CATEGORY_IF_DB_VERSION_OLDER_THAN) {
            db.execSQL("ALTER TABLE " + TABLE_ENTRY_CATEGORY + " ADD COLUMN " + KEY_PRIORITY);
        }
    }

    /**
     * Returns the largest latest_update value over all entries; the result stays 0 when the query
     * throws or yields no row.
     */
    public long getLatestUpdate() {
        synchronized (READ_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = null;
            long id = 0;
            try {
                // MAX always yields one row, even when the entry table is empty.
                cursor = db.rawQuery("SELECT MAX(" + KEY_LATEST_UPDATE + ") FROM " + TABLE_ENTRY, new String[]{});
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return id;
        }
    }

    /**
     * Replaces the whole useful_information table with the rows in array. All JSON is converted
     * first, outside the lock, so an object without an id throws JSONException before anything is
     * deleted; the delete and the inserts then share one transaction, so a failure midway rolls
     * back to the previous set.
     */
    public void saveUsefulInformation(@NonNull JSONArray array) throws JSONException {
        ArrayList<ContentValues> listContentValues = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put(KEY_ID, object.getString(KEY_ID));
            // Optional fields fall back to empty text or "0", so a row missing latitude, longitude
            // or priority still gets a value for each of them.
            values.put(KEY_USEFUL_INFORMATION_LOCATION, object.optString(KEY_USEFUL_INFORMATION_LOCATION, ""));
            values.put(KEY_USEFUL_INFORMATION_LATITUDE, object.optString(KEY_USEFUL_INFORMATION_LATITUDE, "0"));
            values.put(KEY_USEFUL_INFORMATION_LONGITUDE, object.optString(KEY_USEFUL_INFORMATION_LONGITUDE, "0"));
            values.put(KEY_USEFUL_INFORMATION_PHONE, object.optString(KEY_USEFUL_INFORMATION_PHONE, ""));
            values.put(KEY_PRIORITY, object.optString(KEY_PRIORITY, "0"));
            values.put(KEY_USEFUL_INFORMATION_SERVICE, object.optString(KEY_USEFUL_INFORMATION_SERVICE, ""));
            // translations is stored as raw JSON text, or as NULL when the key is absent or does
            // not hold a JSON object.
            JSONObject obj = object.optJSONObject(KEY_TRANSLATIONS);
            if (obj == null) {
                values.putNull(KEY_TRANSLATIONS);
            } else {
                values.put(KEY_TRANSLATIONS, obj.toString());
            }
            listContentValues.add(values);
        }
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(TABLE_USEFUL_INFORMATION, null, new String[]{});
                for(ContentValues values : listContentValues) {
                    db.insert(TABLE_USEFUL_INFORMATION, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Clears both banner tables in one transaction, so a failure leaves both of them untouched.
     */
    public void deleteBanners() {
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(TABLE_BANNER, null, new String[]{});
                db.delete(TABLE_BANNER_CATEGORY, null, new String[]{});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Picks banners in widening steps, with -1 meaning an id does not apply: banners linked to the
     * subcategory, else those linked to the category, then, when either id is given, every banner
     * flagged as shown everywhere. Only if nothing was found does it fall back to banners whose
     * own category_id is rootCategory and, with both ids at -1, to banners flagged for all
     * categories. Each step swallows its own errors, so a failing query adds nothing, and a banner
     * found by two steps appears twice.
     */
    public List<Banner> getValidBannersForCategory(int rootCategory, int categoryId, int subcategoryId) {
        SQLiteDatabase db = getReadableDatabase();
        List<Banner> banners = new ArrayList<>();
        if(subcategoryId != -1) {
            try {
                // One ? placeholder is appended per linked banner id; for example banners 3 and 5
                // linked to subcategory 12 give " in (?,?)" with params ["3","5"].
                StringBuilder subcategoryIds = new StringBuilder(" in (");
                List<String> params = new ArrayList<>();
                Cursor cursor = db.query(TABLE_BANNER_CATEGORY, new String[]{"banner_id"}, KEY_NESTED_SUBCATEGORY_ID + "=?", new String[]{String.valueOf(subcategoryId)}, null, null, null);
                if (cursor != null) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        if (params.size() > 0) {
                            subcategoryIds.append(",");
                        }
                        subcategoryIds.append("?");
                        params.add(String.valueOf(cursor.getInt(0)));
                    }
                    cursor.close();
                }
                subcategoryIds.append(")");
                // The banner query runs only when at least one link was found, so an empty " in
                // ()" list is never sent.
                if (params.size() > 0) {
                    cursor = db.query(true, TABLE_BANNER, null, KEY_ID + subcategoryIds.toString(), params.toArray(new String[params.size()]), null, null, null, null);
                    if (cursor != null) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            banners.add(new Banner(cursor));
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e){}
        }
        // This step runs only when the subcategory step found nothing, so subcategory banners take
        // precedence over category ones.
        if(categoryId != -1 && banners.isEmpty()) {
            try {
                StringBuilder subcategoryIds = new StringBuilder(" in (");
                List<String> params = new ArrayList<>();
                Cursor cursor = db.query(TABLE_BANNER_CATEGORY, new String[]{"banner_id"}, KEY_CATEGORY_ID + "=?", new String[]{String.valueOf(categoryId)}, null, null, null);
                if (cursor != null) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        if (params.size() > 0) {
                            subcategoryIds.append(",");
                        }
                        subcategoryIds.append("?");
                        params.add(String.valueOf(cursor.getInt(0)));
                    }
                    cursor.close();
                }
                subcategoryIds.append(")");
                if (params.size() > 0) {
                    cursor = db.query(true, TABLE_BANNER, null, KEY_ID + subcategoryIds.toString(), params.toArray(new String[params.size()]), null, null, null, null);
                    if (cursor != null) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            banners.add(new Banner(cursor));
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e){}
        }
        // Banners shown everywhere are added on top of any found above, but only on a category or
        // subcategory page, not when both ids are -1.
        if(categoryId != -1 || subcategoryId != -1) {
            try {
                Cursor cursor = db.query(true, TABLE_BANNER, null, "is_shown_everywhere=1", new String[]{}, null, null, null, null);
                if (cursor != null) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        banners.add(new Banner(cursor));
                    }
                    cursor.close();
                }
            }catch (Exception e){}
        }
        // Reached only when every earlier step came up empty; matches banners by their own
        // category_id column rather than through banner_category.
        if(banners.isEmpty()) {
            try {
                Cursor cursor = db.query(true, TABLE_BANNER, null, KEY_CATEGORY_ID + "=?", new String[]{String.valueOf(rootCategory)}, null, null, null, null);
                if (cursor != null) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        banners.add(new Banner(cursor));
                    }
                    cursor.close();
                }
            }catch (Exception e){}
            // With no category or subcategory chosen, banners flagged for all categories are added
            // to the root ones.
            if(categoryId == -1 && subcategoryId == -1) {
                try {
                    Cursor cursor = db.query(true, TABLE_BANNER, null, "is_all_categories=1", new String[]{}, null, null, null, null);
                    if (cursor != null) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            banners.add(new Banner(cursor));
                        }
                        cursor.close();
                    }
                }catch (Exception e){}
            }
        }
        return banners;
    }

    /**
     * Collects both image urls of every banner, skipping null or empty ones, so a banner with two
     * images contributes two names; getPendingPhotos starts its list with these.
     */
    public List<String> getBannerImages() {
        List<String> images = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(true, TABLE_BANNER, new String[]{"image_url", "list_image_url"}, null, new String[]{}, null, null, null, null);
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String image = cursor.getString(cursor.getColumnIndex("image_url"));
                if(image != null && image.length() > 0)
                    images.add(image);
                image = cursor.getString(cursor.getColumnIndex("list_image_url"));
                if(image != null && image.length() > 0)
                    images.add(image);
            }
            cursor.close();
        }
        return images;
    }

    /**
     * Inserts the banner row and then one banner_category row per category of the banner, all in
     * one transaction. SQLiteDatabase.insert reports a rejected row by returning -1 instead of
     * throwing, so the loop still writes the links when the banner row itself was not inserted.
     */
    public void save(@NonNull Banner banner) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, banner.getId());
        values.put(KEY_CATEGORY_ID, banner.getCategoryId());
        values.put(KEY_ENTRY_ID, banner.getEntryId());
        values.put("image_url", banner.getImageUrl());
        values.put("link_url", banner.getLinkUrl());
        values.put("list_image_url", banner.getListImageUrl());
        values.put(KEY_TITLE, banner.getTitle());
        // Flags are stored as 1 or 0 because getValidBannersForCategory filters with
        // is_shown_everywhere=1 and is_all_categories=1.
        values.put("is_shown_everywhere", banner.isShownEverywhere() ? 1 : 0);
        values.put("is_all_categories", banner.isAllCategories() ? 1 : 0);
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                db.insert(TABLE_BANNER, null, values);
                for (Banner.BannerCategory bannerCategory : banner.getCategories()) {
                    ContentValues v = new ContentValues();
                    v.put("banner_id", bannerCategory.getBannerId());
                    v.put(KEY_CATEGORY_ID, bannerCategory.getCategoryId());
                    v.put(KEY_NESTED_SUBCATEGORY_ID, bannerCategory.getSubcategoryId());
                    db.insert(TABLE_BANNER_CATEGORY, null, v);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Writes an entry in three phases: upsert its row, bring its photo rows in line with its
     * visibility, then rebuild its category links from its categories JSON. Each phase commits in
     * its own transactions, so a failure in a later phase leaves the earlier ones in place; errors
     * while rebuilding links are reported through Logger and never reach the caller.
     */
    public void save(@NonNull Entry entry) {
        ContentValues values = new ContentValues();
        values.put(KEY_SEARCH, entry.getSearch());
        values.put(KEY_ID, entry.getEntryId());
        values.put(KEY_ACTUAL_ENTRY_ID, entry.getActualEntryId());
        values.put(KEY_HIDDEN, entry.getHidden());
        values.put(KEY_CATEGORY_ID, entry.getCategoryId());
        values.put(KEY_TITLE, entry.getTitle());
        values.put(KEY_RATING_AVERAGE, entry.getRating_average());
        values.put(KEY_PRIORITY, entry.getPriority());
        values.put(KEY_INFORMATION, entry.getInformation());
        values.put(KEY_PHONE_NUMBER, entry.getPhone_number());
        values.put(KEY_ADDRESS, entry.getAddress());
        values.put(KEY_EMAIL, entry.getEmail());
        values.put(KEY_WEBSITE, entry.getWebsite());
        values.put(KEY_FACEBOOK, entry.getFacebook());
        values.put(KEY_LATITUDE, entry.getLatitude());
        values.put(KEY_LONGITUDE, entry.getLongitude());
        values.put(KEY_PHOTOS, entry.getPhotosAsString());
        values.put(KEY_MENU, entry.getMenu());
        values.put(KEY_NESTED_SUBCATEGORY_ID, entry.getNestedSubcategoryId());
        values.put(KEY_LATEST_UPDATE, entry.getLatest_update());
        values.put(KEY_VK, entry.getVk());
        values.put(KEY_TWITTER, entry.getTwitter());
        values.put(KEY_INSTAGRAM, entry.getInstagram());
        values.put(KEY_PHONE_NUMBER_2, entry.getPhone_number_2());
        values.put(KEY_BOOKINGCOM, entry.getBooking_com());
        values.put(KEY_YOUTUBE, entry.getYoutube_url());
        values.put(KEY_TRIPADVISOR, entry.getTripadvisor_url());
        values.put("kml_file", entry.getKml());
        values.put(KEY_DATEFROM, entry.getDateFrom());
        values.put(KEY_DATETO, entry.getDateTo());
        // A missing translations object is written as an explicit NULL, so updating an existing
        // row clears any earlier value.
        if(entry.getTranslationsJSON() == null) {
            values.putNull(KEY_TRANSLATIONS);
        } else {
            values.put(KEY_TRANSLATIONS, entry.getTranslationsJSON().toString());
        }
        // Entries placed in a nested subcategory are logged in full on every save.
        if(entry.getNestedSubcategoryId() > 0)
            Logger.Log(getClass(), "save", entry.toString());
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                // Upsert by id: the existence check and the insert or update run in one
                // transaction under the lock, so no other writer in this class can add the same id
                // in between.
                Cursor cursor = db.query(TABLE_ENTRY, new String[]{KEY_ID}, KEY_ID + "=?", new String[]{String.valueOf(entry.getEntryId())}, null, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    db.insert(TABLE_ENTRY, null, values);
                } else {
                    db.update(TABLE_ENTRY, values, KEY_ID + "=?", new String[]{String.valueOf(entry.getEntryId())});
                }
                if (cursor != null) {
                    cursor.close();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Photos are synced only when the entry carries a photo list. A hidden entry (hidden
            // == 1) loses the rows for its photos and its menu; a visible one gets a
            // not-downloaded row for each name not yet known, so the downloader picks it up.
            if (entry.getPhotos() != null) {
                if (entry.getHidden() == 1) {
                    for (String item : entry.getPhotos()) {
                        deletePhoto(item);
                    }
                    if (entry.getMenu() != null && entry.getMenu().length() > 0)
                        deletePhoto(entry.getMenu());
                } else {
                    for (String item : entry.getPhotos()) {
                        savePhoto(item);
                    }
                    if (entry.getMenu() != null && entry.getMenu().length() > 0)
                        savePhoto(entry.getMenu());
                }
            }
        }
        // Links are deleted first and then recreated, so after a successful save the
        // entry_category rows match the latest categories JSON; a null JSON leaves the entry with
        // no links at all.
        try {
            deleteEntryCategories(entry);
            JSONArray array = entry.getCategoriesJSON();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject v = array.optJSONObject(i);
                    if (v == null) {
                        continue;
                    }
                    // Missing keys become -1, which saveEntryCategory treats as absent: a link
                    // without a category is skipped, a missing subcategory is stored as NULL, and
                    // priority defaults to 0.
                    saveEntryCategory(entry, v.optInt(KEY_CATEGORY_ID, -1), v.optInt(KEY_NESTED_SUBCATEGORY_ID, -1), v.optInt(KEY_PRIORITY, 0));
                }
            }
        } catch (Exception e){
            Logger.report(DatabaseHandler.class, "saveEntry", e);
        }
    }

    /**
     * Removes every entry_category row for this entry id in a transaction of its own, committed
     * before any new link is inserted.
     */
    private void deleteEntryCategories(@NonNull Entry entry) {
        SQLiteDatabase db = this.getWritableDatabase();
        synchronized (WRITE_LOCK) {
            try {
                db.beginTransaction();
                db.delete(TABLE_ENTRY_CATEGORY, KEY_ENTRY_ID + "=?", new String[]{String.valueOf(entry.getEntryId())});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Inserts one link row for the entry. Negative ids are turned into null, and a null category
     * ends the call, so only links with a category id of 0 or more are stored; for example (entry
     * 9, -1, 4, 2) writes nothing.
     */
    private void saveEntryCategory(@NonNull Entry entry, Integer categoryId, Integer subcategoryId, Integer priority) {
        if(categoryId == null || categoryId < 0) { categoryId = null; }
        if(subcategoryId == null || subcategoryId < 0) { subcategoryId = null; }
        if(priority == null) { priority = 0; }
        if(categoryId == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ENTRY_ID, entry.getEntryId());
            values.put(KEY_CATEGORY_ID, categoryId);
            values.put(KEY_NESTED_SUBCATEGORY_ID, subcategoryId);
            values.put(KEY_PRIORITY, priority);
            synchronized (WRITE_LOCK) {
                SQLiteDatabase db = this.getWritableDatabase();
                db.beginTransaction();
                try {
                    db.insert(TABLE_ENTRY_CATEGORY, null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }catch (Exception e){
            // If the first insert throws, the same link is written again without the priority
            // column, so the link itself is kept; an exception from this second attempt propagates
            // to save(Entry), which reports it.
            ContentValues values = new ContentValues();
            values.put(KEY_ENTRY_ID, entry.getEntryId());
            values.put(KEY_CATEGORY_ID, categoryId);
            values.put(KEY_NESTED_SUBCATEGORY_ID, subcategoryId);
            synchronized (WRITE_LOCK) {
                SQLiteDatabase db = this.getWritableDatabase();
                db.beginTransaction();
                try {
                    db.insert(TABLE_ENTRY_CATEGORY, null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Deletes the photo row with exactly this name; when no row matches, nothing changes.
     */
    private void deletePhoto(@NonNull String item) {
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(TABLE_PHOTO, KEY_NAME + "= ?", new String[]{item});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Adds a row for a photo name not yet known, with downloaded set to 0. An existing row is left
     * untouched, so a photo already marked downloaded keeps its flag when its entry is saved
     * again.
     */
    private void savePhoto(@NonNull String item) {
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                Cursor cursor = db.query(TABLE_PHOTO, new String[]{KEY_NAME}, KEY_NAME + "=?", new String[]{item}, null, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    ContentValues c = new ContentValues();
                    c.put(KEY_NAME, item);
                    c.put(KEY_DOWNLOADED, 0);
                    db.insert(TABLE_PHOTO, null, c);
                }
                if (cursor != null) {
                    cursor.close();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns a cursor over visible entries, excluding category_id 0, whose phone numbers, title,
     * address, information or normalised translations contain the keyword, ordered by priority
     * then title. The cursor is already on its first row; the caller owns it and must close it,
     * and the lock covers only running the query, not the later reads.
     */
    public Cursor cursorEntryByKeyword(@NonNull String keyword, @NonNull DataManager dataManager) {
        keyword = Entry.getNormalisedText(keyword);
        // The keyword becomes %keyword%, so any % or _ inside it acts as a LIKE wildcard, and an
        // empty keyword matches every row that has a non-null value in one of the searched
        // columns.
        String pattern = "%" + keyword + "%";
        synchronized (READ_LOCK) {
            // Address is compared without lower(); SQLite's LIKE already ignores case, but only
            // for ASCII letters.
            Cursor cursor = getReadableDatabase().query(TABLE_ENTRY, Entry.LISTING_COLUMNS, "(lower(" + KEY_PHONE_NUMBER_2 + ") like ? OR lower(" + KEY_PHONE_NUMBER + ") like ? OR lower(" + KEY_TITLE + ") like ? OR " + KEY_ADDRESS + " like ? OR lower(" + KEY_INFORMATION + ") like ? OR " + Entry.buildKeyTranslationsNormalisedSql() + " like ?) AND " + KEY_HIDDEN + "=0 and " + KEY_CATEGORY_ID + " <> 0", new String[]{pattern, pattern, pattern, pattern, pattern, pattern}, null, null, KEY_PRIORITY + " desc, " + KEY_TITLE + " asc ");
            if (cursor != null) {
                cursor.moveToFirst();
            }
            return cursor;
        }
    }

    /**
     * Counts rows matching the same filter as the keyword searches, without ordering. The where
     * clause is copied, not shared, so it must be changed together with cursorEntryByKeyword and
     * findEntryByKeyword; with its limit, findEntryByKeyword returns at most 200 even when this
     * count is higher.
     */
    public int countEntryByKeyword(@NonNull String keyword, @NonNull DataManager dataManager) {
        keyword = Entry.getNormalisedText(keyword);
        String pattern = "%" + keyword + "%";
        synchronized (READ_LOCK) {
            int count = 0;
            Cursor cursor = getReadableDatabase().query(TABLE_ENTRY, Entry.LISTING_COLUMNS, "(lower(" + KEY_PHONE_NUMBER_2 + ") like ? OR lower(" + KEY_PHONE_NUMBER + ") like ? OR lower(" + KEY_TITLE + ") like ? OR " + KEY_ADDRESS + " like ? OR lower(" + KEY_INFORMATION + ") like ? OR " + Entry.buildKeyTranslationsNormalisedSql() + " like ?) AND " + KEY_HIDDEN + "=0 and " + KEY_CATEGORY_ID + " <> 0", new String[]{pattern, pattern, pattern, pattern, pattern, pattern}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getCount();
                cursor.close();
            }
            return count;
        }
    }

    /**
     * Searches category titles rather than entries: walks each root category, its subcategories in
     * priority order and their nested subcategories, and returns a mock category for every
     * localised title that contains the normalised keyword. Subcategories and nested ones with no
     * visible entry are skipped. On cancellation the results found so far are returned, unlike
     * findEntryByKeyword, which then returns an empty list.
     */
    public List<EntryMockCategory> findCategoriesByKeyword(@NonNull String keyword, @NonNull DataManager dataManager, Cancellable c) {
        keyword = Entry.getNormalisedText(keyword);
        List<EntryMockCategory> list = new ArrayList<>();
        List<Integer> subcategories = getValidSubcategories();
        List<Integer> nestedSubcategories = getValidNestedSubcategories();
        for(int i = 0, n = getRootCategoryNameById().size(); i < n; i++) {
            if(c != null && c.isCancelled()) return list;
            int key = getRootCategoryNameById().keyAt(i);
            String title = getRootCategoryNameById().valueAt(i);
            List<DataManager.Subcategory> list1 = getSubcategoriesByRootCategoryId().get(key);
            if(list1 != null) {
                for(DataManager.Subcategory subcategory : list1) {
                    if (c != null && c.isCancelled()) return list;
                    // getValidSubcategories may list an id more than once; contains only asks
                    // whether it is present, so repeats do not matter.
                    if(!subcategories.contains(subcategory.getId())) continue;
                    if(Entry.getNormalisedText(subcategory.getTitle()).contains(keyword)) {
                        // A matching subcategory is reported with nested id 0; its nested
                        // subcategories are still checked and may add more results under the same
                        // root and subcategory.
                        list.add(EntryMockCategory.mockCategory(subcategory.getTitle(), key, subcategory.getId(), 0));
                    }
                    List<Integer> list2 = getNestedsubcategoryIdsBySubcategoryId().get(subcategory.getId());
                    if(list2 != null) {
                        for(int nestedId : list2) {
                            if (c != null && c.isCancelled()) return list;
                            if(!nestedSubcategories.contains(nestedId)) continue;
                            String nestedTitle = getNestedsubcategoryNameById().get(nestedId);
                            if(Entry.getNormalisedText(nestedTitle).contains(keyword)) {
                                list.add(EntryMockCategory.mockCategory(nestedTitle, key, subcategory.getId(), nestedId));
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Keyword search with the 200-row limit on.
     */
    public List<Entry> findEntryByKeyword(@NonNull String keyword, @NonNull DataManager dataManager, Cancellable c) {
        return findEntryByKeyword(keyword, dataManager, true, c);
    }

    /**
     * Builds Entry objects from the same filter as cursorEntryByKeyword, returning at most 200
     * when allowLimit is true and every match otherwise. Cancellation is checked before each row;
     * once seen, the cursor is closed and an empty list returned, so a caller never receives a
     * partial result.
     */
    public List<Entry> findEntryByKeyword(@NonNull String keyword, @NonNull DataManager dataManager, boolean allowLimit, Cancellable c) {
        keyword = Entry.getNormalisedText(keyword);
        String pattern = "%" + keyword + "%";
        synchronized (READ_LOCK) {
            // The titles are ordered with the UNICODE collation; LIMIT 200 closes the ORDER BY text.
            Cursor cursor = getReadableDatabase().query(TABLE_ENTRY, Entry.LISTING_COLUMNS, "(lower(" + KEY_PHONE_NUMBER_2 + ") like ? OR lower(" + KEY_PHONE_NUMBER + ") like ? OR lower(" + KEY_TITLE + ") like ? OR " + KEY_ADDRESS + " like ? OR lower(" + KEY_INFORMATION + ") like ? OR " + Entry.buildKeyTranslationsNormalisedSql() + " like ?) AND " + KEY_HIDDEN + "=0 and " + KEY_CATEGORY_ID + " <> 0", new String[]{pattern, pattern, pattern, pattern, pattern, pattern}, null, null, KEY_PRIORITY + " desc, " + KEY_TITLE + " COLLATE UNICODE asc" + (allowLimit ? " LIMIT 200" : ""));
            List<Entry> entries = new ArrayList<>();
            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    if (c != null && c.isCancelled()) {
                        try { cursor.close(); } catch (Exception e) {}
                        return Collections.emptyList();
                    }
                    entries.add(new Entry(cursor, dataManager));
                }
                cursor.close();
            }
            return entries;
        }
    }

    public boolean isEmpty() {
        Cursor cursor = getReadableDatabase().query(TABLE_ENTRY, null, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Pairs an SQL where fragment with its arguments, listed in the order of its ? placeholders,
     * so count and list queries can share one builder.
     */
    class WhereClauseWithParams {

        final String whereClause;
        final String[] params;

        WhereClauseWithParams(String whereClause, String[] params) {
            this.whereClause = whereClause;
            this.params = params;
        }
    }

    /**
     * Chooses the selection for a category page. With categoryId set, it matches entries whose own
     * nested subcategory is categoryId or that link to it; else a negative rootCategoryId is
     * treated as a root category, matching entries whose own or linked category is one of its
     * subcategories; otherwise rootCategoryId is matched directly as a subcategory id. Every
     * branch binds its id twice, once per placeholder: (-3, -1) takes the middle branch with
     * ["-3","-3"], and (25, 7) takes the first with ["7","7"].
     */
    private WhereClauseWithParams buildWhereClauseForEntriesByCategoryId(int rootCategoryId, int categoryId) {
        String whereClause;
        String params[];
        if (categoryId != -1) {
            whereClause = KEY_HIDDEN + "=0 " +
                    " AND (" + KEY_NESTED_SUBCATEGORY_ID + "=? or " + KEY_ID + " in (select " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_NESTED_SUBCATEGORY_ID + "=?)) ";
            params = new String[]{String.valueOf(categoryId), String.valueOf(categoryId)};
        } else if (rootCategoryId < 0) {
            whereClause = KEY_HIDDEN + "=0 " +
                    " AND (" + KEY_CATEGORY_ID + " in (select " + KEY_SUBCATEGORY_ID + " from " + TABLE_SUBCATEGORY + " where " + KEY_SUBCATEGORY_CATEGORY_ID + "=?) or " + KEY_ID + " in  (select " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_CATEGORY_ID + " in (select " + KEY_SUBCATEGORY_ID + " from " + TABLE_SUBCATEGORY + " where " + KEY_SUBCATEGORY_CATEGORY_ID + "=?))) ";
            params = new String[]{String.valueOf(rootCategoryId), String.valueOf(rootCategoryId)};
        } else {
            whereClause = KEY_HIDDEN + "=0 " +
                    " AND (" + KEY_CATEGORY_ID + "=? or " + KEY_ID + " in  (select " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_CATEGORY_ID + "=?)) ";
            params = new String[]{String.valueOf(rootCategoryId), String.valueOf(rootCategoryId)};
        }
        return new WhereClauseWithParams(whereClause, params);
    }

    /**
     * Counts the rows findEntriesByCategoryId lists, since both use the same where builder;
     * returns 0 when no cursor comes back.
     */
    public int countEntriesByCategoryId(int rootCategoryId, int categoryId) {
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            WhereClauseWithParams data = buildWhereClauseForEntriesByCategoryId(rootCategoryId, categoryId);
            String whereClause = data.whereClause;
            String[] params = data.params;
            Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_ENTRY + " WHERE " + whereClause, params);
            int count = 0;
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
            return count;
        }
    }

    /**
     * Loads the entries of a category page in two passes. First it reads the matching
     * entry_category rows into a map from entry id to link priority, skipping negative priorities.
     * Then it lists the entries through the shared where clause, stamps each with the page's ids
     * and, where a link priority exists, replaces the entry's priority with it. The list order
     * comes from the SQL and is not recomputed after those replacements.
     */
    public List<Entry> findEntriesByCategoryId(int rootCategoryId, int categoryId, @NonNull DataManager dataManager) {
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            Map<Integer, Integer> priorities = new HashMap<>();
            {
                String query;
                String params[];
                // This branch choice mirrors buildWhereClauseForEntriesByCategoryId, so the map
                // covers the same links the entry query follows.
                if (categoryId != -1) {
                    query = "SELECT * FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_NESTED_SUBCATEGORY_ID + "=? ";
                    params = new String[]{String.valueOf(categoryId)};
                } else if (rootCategoryId < 0) {
                    query = "SELECT * FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_CATEGORY_ID + " in (select " + KEY_SUBCATEGORY_ID + " from " + TABLE_SUBCATEGORY + " where " + KEY_SUBCATEGORY_CATEGORY_ID + "=?) ";
                    params = new String[]{String.valueOf(rootCategoryId)};
                } else {
                    query = "SELECT * FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_CATEGORY_ID + "=? ";
                    params = new String[]{String.valueOf(rootCategoryId)};
                }
                Cursor cursor = db.rawQuery(query, params);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int entryIdIndex = cursor.getColumnIndex(KEY_ENTRY_ID);
                    int priorityIndex = cursor.getColumnIndex(KEY_PRIORITY);
                    while (!cursor.isAfterLast()) {
                        int entryId = cursor.getInt(entryIdIndex);
                        int priority;
                        // A database without the priority column gives -1 here, which the check
                        // below drops, so every entry keeps its own priority.
                        if (priorityIndex < 0) {
                            priority = -1;
                        } else {
                            priority = cursor.getInt(priorityIndex);
                        }
                        if (priority >= 0) {
                            priorities.put(entryId, priority);
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            WhereClauseWithParams data = buildWhereClauseForEntriesByCategoryId(rootCategoryId, categoryId);
            String whereClause = data.whereClause;
            String[] params = data.params;
            // Entries of the push notification root id are ordered by datefrom, newest first;
            // every other page orders by priority then title.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ENTRY + " WHERE " + whereClause + (rootCategoryId == Constants.SUBCATEGORY_ID_PUSH_NOTIFICATIONS ? " ORDER BY " + KEY_DATEFROM + " desc, " + KEY_PRIORITY + " desc, " + KEY_TITLE + " asc" : (" ORDER BY " + KEY_PRIORITY + " desc, " + KEY_TITLE + " asc")), params);
            List<Entry> entries = new ArrayList<>();
            // Looked up once per call under the same reentrant lock; an id with no subcategory row
            // gives 0.
            int rootId = findRootCategoryIdForCategoryId(rootCategoryId);
            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    Entry entry =  new Entry(cursor, dataManager);
                    entry.setRootCategoryId(rootId);
                    // Each entry is labelled with the ids of the page it is listed on, overriding
                    // the values read from its own row; on a nested page the nested id is set as
                    // well.
                    entry.setCategoryId(rootCategoryId);
                    if(categoryId != -1) {
                        entry.setNestedSubcategoryId(categoryId);
                    }
                    // The priorities map is keyed by entry_id, so it is looked up with the entry's
                    // id.
                    if(priorities.containsKey(entry.getEntryId())) {
                        entry.setPriority(priorities.get(entry.getEntryId()));
                    }
                    entries.add(entry);
                }
                cursor.close();
            }
            return entries;
        }
    }

    /**
     * Reads all columns of one entry, hidden or not, and returns null when no row has this id.
     */
    public Entry findEntryById(int entryId, @NonNull DataManager dataManager) {
        synchronized (READ_LOCK) {
            Cursor cursor = getReadableDatabase().query(TABLE_ENTRY, null, KEY_ID + "=?", new String[]{String.valueOf(entryId)}, null, null, null);
            Entry entry = null;
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    entry = new Entry(cursor, dataManager, false);
                }
                cursor.close();
            }
            return entry;
        }
    }

    /**
     * Returns the category_id of the subcategory row with this id, that is its parent root
     * category; 0 when there is no such row, and the last row read if several match.
     */
    public int findRootCategoryIdForCategoryId(int categoryId) {
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            int id = 0;
            Cursor cursor = db.query(TABLE_SUBCATEGORY, new String[]{KEY_CATEGORY_ID}, KEY_ID + "=?", new String[]{String.valueOf(categoryId)}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int index = cursor.getColumnIndex(KEY_CATEGORY_ID);
                    id = cursor.getInt(index);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return id;
        }
    }

    /**
     * Returns the subcategory's code, or a placeholder such as "CategoryCode#12" when no row has
     * id 12.
     */
    public String findSubcategoryCode(int categoryId) {
        String code = "CategoryCode#" + categoryId;
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_SUBCATEGORY, new String[]{KEY_SUBCATEGORY_CODE}, KEY_ID + "=?", new String[]{String.valueOf(categoryId)}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int index = cursor.getColumnIndex(KEY_SUBCATEGORY_CODE);
                    code = cursor.getString(index);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return code;
        }
    }

    /**
     * Returns the subcategory's stored title without applying translations, or "Category#12" when
     * no row has id 12.
     */
    public String findSubcategoryTitle(int categoryId) {
        String title = "Category#" + categoryId;
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_SUBCATEGORY, new String[]{KEY_SUBCATEGORY_TITLE}, KEY_ID + "=?", new String[]{String.valueOf(categoryId)}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int index = cursor.getColumnIndex(KEY_SUBCATEGORY_TITLE);
                    title = cursor.getString(index);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return title;
        }
    }

    /**
     * Lists every useful_information row ordered by priority then service, each model built for
     * the given language.
     */
    public List<RowUsefulInformation.Model> usefulInformation(String language) {
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_USEFUL_INFORMATION, null, null, null, null, null, KEY_PRIORITY + " asc, " + KEY_USEFUL_INFORMATION_SERVICE + " asc");
            List<RowUsefulInformation.Model> list = new ArrayList<>();
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(new RowUsefulInformation.Model(cursor, language));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return list;
        }
    }

    /**
     * Builds the root-category part of itearateEntries' selection for several root ids at once.
     * The fragment begins with " AND", so it must be appended to an existing condition, and the id
     * list is bound twice: for ids {-1, -3} the clause is "?,?" and the params are
     * ["-1","-3","-1","-3"]. itearateEntries handles an empty array in a branch of its own.
     */
    private WhereClauseWithParams buildWhereClauseForEntriesByMultipleRootCategoryIds(Integer rootCategoryIds[]) {
        List<String> params = new ArrayList<>();
        String clause = "";
        for(int i = 0; i < rootCategoryIds.length; i++) {
            if(i > 0) {
                clause += ",";
            }
            clause += "?";
            params.add(String.valueOf(rootCategoryIds[i]));
        }
        for(int i = 0; i < rootCategoryIds.length; i++) {
            params.add(String.valueOf(rootCategoryIds[i]));
        }
        String whereClause =
                " AND (" + KEY_CATEGORY_ID + " in (select " + KEY_SUBCATEGORY_ID + " from " + TABLE_SUBCATEGORY + " where " + KEY_SUBCATEGORY_CATEGORY_ID + " in (" + clause +  ")) or " + KEY_ID + " in  (select " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_CATEGORY_ID + " in (select " + KEY_SUBCATEGORY_ID + " from " + TABLE_SUBCATEGORY + " where " + KEY_SUBCATEGORY_CATEGORY_ID + " in (" + clause + ")))) ";
        return new WhereClauseWithParams(whereClause, params.toArray(new String[0]));
    }

    /**
     * Returns an iterator over up to 300 visible entries, ordered by priority then id descending,
     * optionally limited to a map viewport and to categories. A non-empty categoryIds array takes
     * precedence over rootCategoryIds. When exactly one root or category id is given, that id is
     * passed to the iterator, otherwise null. The cursor is handed over still open, so closing it
     * is up to the iterator or its user.
     */
    public EntryIterator itearateEntries(DataManager dataManager, LatLngBounds latLngBounds, Integer rootCategoryIds[], Integer categoryIds[]) {
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            List<String> params = new ArrayList<>();
            String whereClause = KEY_HIDDEN + "=0 ";
            if (latLngBounds != null) {
                // Bounds are written as text with up to five decimals, a US decimal point whatever
                // the device locale, and rounding towards positive infinity. The box is first
                // widened by 0.00001 on each side; for latitudes 35.1234567 and 35.2000049 the
                // south edge becomes 35.1234467, written 35.12345, and the north edge 35.2000149,
                // written 35.20002.
                DecimalFormat df = new DecimalFormat("#.#####");
                df.setRoundingMode(RoundingMode.CEILING);
                DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(Locale.US);
                df.setDecimalFormatSymbols(sym);
                // min and max make the edges independent of which corner the bounds report as
                // northeast.
                String southWestLat = df.format(Math.min(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude) - 0.00001);
                String northEastLat = df.format(Math.max(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude) + 0.00001);
                String southWestLon = df.format(Math.min(latLngBounds.northeast.longitude, latLngBounds.southwest.longitude) - 0.00001);
                String northEastLon = df.format(Math.max(latLngBounds.northeast.longitude, latLngBounds.southwest.longitude) + 0.00001);
                params.addAll(Arrays.asList(southWestLat, northEastLat, southWestLon, northEastLon));
                whereClause = KEY_HIDDEN + "=0 " +
                        " and " + KEY_LATITUDE + " BETWEEN ? AND ? AND " +
                        KEY_LONGITUDE + " BETWEEN ? AND ? ";
            }
            // Each category id appears in two IN lists, so the id list is appended to params
            // twice, after the four bound values when a viewport is set.
            if(categoryIds != null && categoryIds.length > 0) {
                String clause = "";
                for(int i = 0; i < categoryIds.length; i++) {
                    if(i == 0) {
                        clause = "?";
                    } else {
                        clause += ",?";
                    }
                }
                whereClause = whereClause + " and (" + KEY_CATEGORY_ID + " IN (" + clause +  ") or " + KEY_ID + " in (SELECT " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_CATEGORY_ID + " IN (" + clause + ")))";
                List<String> param = new ArrayList<>();
                for (Integer id : categoryIds) {
                    param.add(String.valueOf(id));
                }
                params.addAll(param);
                params.addAll(param);
            } else if(rootCategoryIds.length == 0) {
                whereClause = whereClause + " and (" + KEY_CATEGORY_ID + " IN (SELECT " + KEY_SUBCATEGORY_ID + " FROM " + TABLE_SUBCATEGORY + ") or " + KEY_ID + " in (SELECT " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_CATEGORY_ID + " IN (SELECT " + KEY_SUBCATEGORY_ID + " FROM " + TABLE_SUBCATEGORY + ")))";
            } else {
                WhereClauseWithParams clause = buildWhereClauseForEntriesByMultipleRootCategoryIds(rootCategoryIds);
                whereClause += clause.whereClause;
                params.addAll(Arrays.asList(clause.params));
            }
            // The limit applies after ordering, so on a crowded viewport the entries with the
            // highest priority are the ones kept.
            Cursor cursor = db.query(TABLE_ENTRY, Entry.LISTING_COLUMNS, whereClause, params.toArray(new String[0]), null, null, KEY_PRIORITY + " desc, " + KEY_ID + " desc", "300");
            cursor.moveToFirst();
            return new EntryIterator(cursor, (rootCategoryIds != null && rootCategoryIds.length == 1 ? rootCategoryIds[0] : null), (categoryIds != null && categoryIds.length == 1 ? categoryIds[0] : null), dataManager);
        }
    }

    /**
     * Favourites live in a private preferences file, as a JSON array of id strings under idsJSON,
     * kept apart from the database file.
     */
    private SharedPreferences getFavouritePreferences() {
        return TourGuidesApplication.getContext().getSharedPreferences(KEY_FAVOURITE, Context.MODE_PRIVATE);
    }

    /**
     * Rewrites the stored id array without this id. Synchronising on the shared instance keeps
     * favourite and unfavourite from overwriting each other's edits; parse errors are ignored, and
     * apply() writes the preferences asynchronously.
     */
    public void unfavourite(int id) {
        synchronized (this) {
            SharedPreferences sharedPreferences = getFavouritePreferences();
            try {
                String json = sharedPreferences.getString("idsJSON", "[]");
                JSONArray array = new JSONArray(json);
                TreeSet<String> set = new TreeSet<>();
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
                // Ids are compared as strings, so the id must be in the same decimal form in which
                // it was added.
                set.remove(String.valueOf(id));
                array = new JSONArray();
                for (String item : set) {
                    array.put(item);
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("idsJSON", array.toString());
                editor.apply();
            } catch (Exception e){}
        }
    }

    /**
     * Adds the id to the stored set; a repeated call changes nothing because the TreeSet drops
     * duplicates. The set sorts as text, so ids 12 and 3 are stored as ["12","3"].
     */
    public void favourite(int entryId) {
        synchronized (this) {
            SharedPreferences sharedPreferences = getFavouritePreferences();
            try {
                String json = sharedPreferences.getString("idsJSON", "[]");
                JSONArray array = new JSONArray(json);
                TreeSet<String> set = new TreeSet<>();
                for(int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
                set.add(String.valueOf(entryId));
                array = new JSONArray();
                for(String newId : set) {
                    array.put(newId);
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("idsJSON", array.toString());
                editor.apply();
            } catch (Exception e){}
        }
    }

    /**
     * Loads favourite entries from the ids in preferences, ordered by priority then title; an
     * unreadable or empty array returns an empty list without touching the database. Ids with no
     * entry row are simply missing from the result, and hidden entries are not filtered out.
     */
    public List<Entry> favourites(@NonNull DataManager dataManager) {
        SharedPreferences sharedPreferences = getFavouritePreferences();
        TreeSet<String> set = new TreeSet<>();
        try {
            String json = sharedPreferences.getString("idsJSON", "[]");
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                set.add(array.getString(i));
            }
        } catch (Exception e){}
        String[] ids = set.toArray(new String[0]);
        if(ids.length == 0) return new ArrayList<>();
        // One placeholder per id: three favourites give "id in (?,?,?)".
        String clause = "";
        for(int i = 0; i < ids.length; i++) {
            if(i > 0) {
                clause += ",";
            }
            clause += "?";
        }
        SQLiteDatabase db = getReadableDatabase();
        synchronized (READ_LOCK) {
            Cursor cursor = db.query(TABLE_ENTRY, Entry.LISTING_COLUMNS, KEY_ID + " in (" + clause + ")", ids, null, null, KEY_PRIORITY + " desc, " + KEY_TITLE + " asc");
            List<Entry> entries = new ArrayList<>();
            if(cursor != null) {
                for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    entries.add(new Entry(cursor, dataManager));
                }
                cursor.close();
            }
            return entries;
        }
    }

    /**
     * Groups subcategories under their root category id, each list in priority order, with the
     * title replaced by the device language's translation when that is present and not blank. Rows
     * whose resulting title is null or empty are left out. The parsed translations object is kept
     * on each Subcategory, or null when the text is missing or not valid JSON.
     */
    public Map<Integer, List<DataManager.Subcategory>> getSubcategoriesByRootCategoryId() {
        synchronized (READ_LOCK) {
            String langauge = Locale.getDefault().getLanguage();

            Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT " +
                    KEY_SUBCATEGORY_CATEGORY_ID + ", " +
                    "title, " +
                    KEY_TRANSLATIONS + ", " +
                    KEY_SUBCATEGORY_ID + " FROM " +
                    TABLE_SUBCATEGORY + " ORDER BY " +
                    KEY_PRIORITY, new String[]{});
            Map<Integer, List<DataManager.Subcategory>> ret = new HashMap<>();
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Integer categoryId = cursor.getInt(0);
                    String title = cursor.getString(1);

                    String translations = cursor.getString(2);
                    int id = cursor.getInt(3);

                    if(translations != null && translations.trim().length() > 0) {
                        try {
                            String t = new JSONObject(translations).optString(langauge);
                            if(t != null && t.trim().length() > 0) title = t;
                        } catch (Exception e) {
                        }
                    }

                    if (title != null && !title.isEmpty()) {
                        List<DataManager.Subcategory> list = null;

                        JSONObject trans;
                        if (translations == null) {
                            trans = null;
                        } else {
                            try {
                                trans = new JSONObject(translations);
                            } catch (Exception e) {
                                trans = null;
                            }
                        }
                        // Finds the existing list for this root id by comparing int values; the
                        // first row of a root creates its list.
                        for (Map.Entry<Integer, List<DataManager.Subcategory>> entry : ret.entrySet()) {
                            if (entry.getKey().intValue() == categoryId.intValue()) {
                                list = entry.getValue();
                                break;
                            }
                        }
                        if (list == null) {
                            list = new ArrayList<>();
                            ret.put(categoryId, list);
                        }
                        list.add(new DataManager.Subcategory(id, title, trans));
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return ret;
        }
    }

    /**
     * Returns the stored title column of the root category row, untranslated, or an empty string
     * when the id is unknown or the query fails.
     */
    public String findRootCategoryCodeById(int categoryId) {
        String name = "";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT title FROM category WHERE id = ?", new String[]{String.valueOf(categoryId)});
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            name = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return name;
        }
    }

    /**
     * Parses the root category's color column, stored as "r,g,b" text: "255,128,0" becomes
     * Color.rgb(255, 128, 0). An unknown id keeps the default "0,0,0" and gives black, while a
     * NULL column, fewer than three parts, spaces around a number or any non-number gives
     * Color.LTGRAY; parts after the third are ignored.
     */
    public int findRootCategoryColorById(int categoryId) {
        String color = "0,0,0";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        KEY_COLOR +
                        " FROM category WHERE id = ?", new String[]{String.valueOf(categoryId)});
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            color = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            String[] parts = color.split(",");
            if(parts.length >= 3) {
                int r = Integer.parseInt(parts[0]);
                int g = Integer.parseInt(parts[1]);
                int b = Integer.parseInt(parts[2]);
                return Color.rgb(r, g, b);
            }
        } catch (Exception e) {
        }
        return Color.LTGRAY;
    }

    /**
     * Maps each root category id to its title in the device language when a non-blank translation
     * exists, else to the stored title.
     */
    public SparseArray<String> getRootCategoryNameById() {
        synchronized (READ_LOCK) {
            String language = Locale.getDefault().getLanguage();
            Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT id, title, translations FROM " + TABLE_CATEGORY, new String[]{});
            SparseArray<String> ret = new SparseArray<>();
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String title = cursor.getString(1);
                    String translation = cursor.getString(2);
                    if(translation != null && translation.trim().length() > 0) {
                        try {
                            String t = new JSONObject(translation).optString(language);
                            if(t != null && t.trim().length() > 0) title = t;
                        } catch (Exception e) {}
                    }
                    ret.put(cursor.getInt(0), title);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return ret;
        }
    }

    /**
     * Same mapping for subcategories: the first put stores the stored title and the second
     * overwrites it with the translation when one is found.
     */
    public SparseArray<String> getCategoryNameById() {
        synchronized (READ_LOCK) {
            String language = Locale.getDefault().getLanguage();
            Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT " + KEY_SUBCATEGORY_ID + ", " + KEY_SUBCATEGORY_TITLE + ", " + KEY_TRANSLATIONS + " FROM " + TABLE_SUBCATEGORY, new String[]{});
            SparseArray<String> ret = new SparseArray<>();
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String title = cursor.getString(1);
                    ret.put(cursor.getInt(0), title);
                    String translationJSON = cursor.getString(2);
                    if(translationJSON != null && translationJSON.trim().length() > 0) {
                        try {
                            String translation = new JSONObject(translationJSON).optString(language);
                            if(translation != null && translation.trim().length() > 0) {
                                title = translation;
                            }
                        } catch (Exception e){
                        }
                    }
                    ret.put(cursor.getInt(0), title);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return ret;
        }
    }

    /**
     * Maps each subcategory id to its nested subcategory ids, each list ordered by nested priority
     * and then title.
     */
    public Map<Integer, List<Integer>> getNestedsubcategoryIdsBySubcategoryId() {
        synchronized (READ_LOCK) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT " + KEY_SUBCATEGORY_NESTED_SUBCATEGORY_ID + "," + KEY_SUBCATEGORY_NESTED_ID + " FROM " + TABLE_SUBCATEGORY_NESTED + " ORDER BY " + KEY_SUBCATEGORY_NESTED_PRIORITY + "," + KEY_SUBCATEGORY_NESTED_TITLE, new String[]{});
            Map<Integer, List<Integer>> ret = new HashMap<>();
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int categoryId = cursor.getInt(0);
                    int nestedcategoryId = cursor.getInt(1);
                    if (!ret.containsKey(categoryId)) {
                        ret.put(categoryId, new ArrayList<Integer>());
                    }
                    ret.get(categoryId).add(nestedcategoryId);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return ret;
        }
    }

    /**
     * Maps nested ids to localised titles like getNestedsubcategoryNameById, but in a HashMap and
     * without ids whose title ends up null or empty.
     */
    public Map<Integer, String> getNestedTitleById() {
        synchronized (READ_LOCK) {
            String language = Locale.getDefault().getLanguage();
            Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT " + KEY_SUBCATEGORY_NESTED_ID + "," + KEY_SUBCATEGORY_NESTED_TITLE + "," + KEY_SUBCATEGORY_NESTED_PRIORITY + ", " + KEY_TRANSLATIONS + " FROM " + TABLE_SUBCATEGORY_NESTED + " ORDER BY " + KEY_SUBCATEGORY_NESTED_PRIORITY + "," + KEY_SUBCATEGORY_NESTED_TITLE, new String[]{});
            Map<Integer, String> ret = new HashMap<>();
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int nestedcategoryId = cursor.getInt(0);
                    String title = cursor.getString(1);
                    String translationJSON = cursor.getString(3);
                    if(translationJSON != null && translationJSON.trim().length() > 0) {
                        try {
                            JSONObject object = new JSONObject(translationJSON);
                            String translation = object.optString(language);
                            if(translation != null && translation.trim().length() > 0) {
                                title = translation;
                            }
                        }catch (Exception e){}
                    }
                    if(title != null && !title.isEmpty()) {
                        ret.put(nestedcategoryId, title);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return ret;
        }
    }

    /**
     * Maps every nested id to its localised title, keeping ids whose title is null or empty.
     */
    public SparseArray<String> getNestedsubcategoryNameById() {
        synchronized (READ_LOCK) {
            String language = Locale.getDefault().getLanguage();
            Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT " + KEY_SUBCATEGORY_NESTED_ID + "," + KEY_SUBCATEGORY_NESTED_TITLE + ", " + KEY_TRANSLATIONS + " FROM " + TABLE_SUBCATEGORY_NESTED, new String[]{});
            SparseArray<String> ret = new SparseArray<>();
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String title = cursor.getString(1);
                    String translationJSON = cursor.getString(2);
                    if(translationJSON != null && translationJSON.trim().length() > 0) {
                        try {
                            String t = new JSONObject(translationJSON).optString(language);
                            if(t != null && t.trim().length() > 0) title = t;
                        } catch (Exception e) {}
                    }
                    ret.put(cursor.getInt(0), title);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return ret;
        }
    }

    /**
     * Collects nested subcategory ids that have at least one visible entry, either in the entry's
     * own column or through entry_category. The results of the two queries are appended, so an id
     * used both ways appears twice.
     */
    public List<Integer> getValidNestedSubcategories() {
        synchronized (READ_LOCK) {
            List<Integer> ids = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT DISTINCT " + KEY_NESTED_SUBCATEGORY_ID + " FROM " + TABLE_ENTRY + " WHERE " + KEY_HIDDEN + "=0", new String[]{});
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    ids.add(id);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            cursor = db.rawQuery("SELECT DISTINCT " + KEY_NESTED_SUBCATEGORY_ID + " FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_ENTRY_ID + " in (SELECT " + KEY_ID + " FROM " + TABLE_ENTRY + " WHERE " + KEY_HIDDEN + "=0)", new String[]{});
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    ids.add(id);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return ids;
        }
    }

    /**
     * Collects subcategory ids that have at least one visible entry, read from the entry's own
     * category_id and from entry_category; as with the nested version, an id used both ways
     * appears twice.
     */
    public List<Integer> getValidSubcategories() {
        synchronized (READ_LOCK) {
            List<Integer> ids = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT DISTINCT " + KEY_CATEGORY_ID + " FROM " + TABLE_ENTRY + " WHERE " + KEY_HIDDEN + "=0", new String[]{});
            if(cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    ids.add(id);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            cursor = db.rawQuery("SELECT DISTINCT " + KEY_CATEGORY_ID + " FROM " + TABLE_ENTRY_CATEGORY + " WHERE " + KEY_ENTRY_ID + " in (SELECT " + KEY_ID + " FROM " + TABLE_ENTRY + " WHERE " + KEY_HIDDEN + "=0)", new String[]{});
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    ids.add(id);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return ids;
        }
    }

    /**
     * Returns the distinct non-empty KML paths of all entries, hidden ones included.
     */
    public List<String> getPendingKml() {
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            List<String> list = new ArrayList<>();
            Cursor cursor = db.query(true, TABLE_ENTRY, new String[]{"kml_file"}, "kml_file is not null", null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String path = cursor.getString(0);
                    if (path != null && path.length() > 0) {
                        list.add(path);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return list;
        }
    }

    /**
     * Pending photo names with those already downloaded taken out.
     */
    public List<String> getPendingPhotos() {
        return getPendingPhotos(true);
    }

    /**
     * Gathers image names to fetch: banner images, photos of visible entries (all of them when
     * Entry.isDownloadAllPhotos() is true, else only those with priority above 0), photos of
     * visible entries in SUBCATEGORY_ID_HOT_SPRINGS and SUBCATEGORY_ID_DAILY_LIFE and in the
     * beach, events, sights and daily root categories, and every menu file. With
     * excludeDownloaded, names flagged downloaded in the photos table are then removed. A name may
     * appear more than once, since the queries overlap.
     */
    public List<String> getPendingPhotos(boolean excludeDownloaded) {
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            List<String> list = new ArrayList<>();
            list.addAll(getBannerImages());
            {
                Cursor cursor;
                if (Entry.isDownloadAllPhotos()) {
                    cursor = db.query(true, TABLE_ENTRY, new String[]{KEY_PHOTOS}, KEY_HIDDEN + "=0 ", null, null, null, null, null);
                } else {
                    cursor = db.query(true, TABLE_ENTRY, new String[]{KEY_PHOTOS}, KEY_HIDDEN + "=0 AND " + KEY_PRIORITY + ">0", null, null, null, null, null);
                }
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String path = cursor.getString(0);
                        if (path != null) {
                            // Photos are stored as one comma-joined string, so "a.jpg,b.jpg"
                            // yields two names; DISTINCT applies to the whole string, not to each
                            // name.
                            list.addAll(Arrays.asList(path.split(",")));
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            Cursor cursor = db.query(true, TABLE_ENTRY, new String[]{KEY_PHOTOS}, KEY_HIDDEN + "=0 AND " + KEY_CATEGORY_ID + " in (?,?)", new String[]{SUBCATEGORY_ID_HOT_SPRINGS, SUBCATEGORY_ID_DAILY_LIFE}, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String path = cursor.getString(0);
                    if (path != null) {
                        list.addAll(Arrays.asList(path.split(",")));
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            cursor = db.query(true, TABLE_ENTRY, new String[]{KEY_MENU}, KEY_HIDDEN + "=0", null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String path = cursor.getString(0);
                    if (path != null) {
                        // A menu value containing { is read as JSON and only its menu_name is
                        // taken; any other value is split on commas like the photos.
                        if (path.contains("{")) {
                            try {
                                JSONObject menu = new JSONObject(path);
                                path = menu.optString("menu_name");
                                if (path != null) {
                                    list.addAll(Arrays.asList(path));
                                }
                            } catch (JSONException e) {
                            }
                        } else {
                            list.addAll(Arrays.asList(path.split(",")));
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            cursor = db.query(true, TABLE_ENTRY, new String[]{KEY_PHOTOS}, KEY_HIDDEN + "=0 AND " + KEY_CATEGORY_ID + " in (select " + KEY_SUBCATEGORY_ID + " from " + TABLE_SUBCATEGORY + " where " + KEY_SUBCATEGORY_CATEGORY_ID + " in (?,?,?,?))", new String[]{CATEGORY_BEACH_ID, CATEGORY_EVENTS_ID, CATEGORY_SIGHTS_ID, CATEGORY_DAILY_ID}, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String path = cursor.getString(0);
                    if (path != null) {
                        list.addAll(Arrays.asList(path.split(",")));
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // Removal reads only photos rows flagged 1, so a name without such a row stays in the
            // list.
            if (excludeDownloaded) {
                cursor = db.query(true, TABLE_PHOTO, new String[]{KEY_NAME}, KEY_DOWNLOADED + "=1", null, null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String path = cursor.getString(0);
                        if (path != null) {
                            list.remove(path);
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            return list;
        }
    }

    public void markPhotoAsNotDownloaded(@NonNull String path) {
        updatePhotoDownloadStatus(path, false);
    }

    public void markPhotoAsDownloaded(@NonNull String path) {
        updatePhotoDownloadStatus(path, true);
    }

    /**
     * Sets the downloaded flag on the photo row with this name. A name with no row is not
     * inserted, so the call then changes nothing, and any error is swallowed.
     */
    private void updatePhotoDownloadStatus(@NonNull String path, boolean status) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_DOWNLOADED, status ? 1 : 0);
            synchronized (WRITE_LOCK) {
                SQLiteDatabase db = this.getWritableDatabase();
                db.beginTransaction();
                try {
                    db.update(TABLE_PHOTO, values, KEY_NAME + "=?", new String[]{String.valueOf(path)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when the entry with this id has a rating_sent value above 0; an unknown id gives false.
     */
    public boolean isRatingSent(int id) {
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            boolean response = false;
            Cursor cursor = db.query(TABLE_ENTRY, new String[]{KEY_ID}, KEY_RATING_SENT + ">0 and " + KEY_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                response = !cursor.isAfterLast();
                cursor.close();
            }
            return response;
        }
    }

    /**
     * Stores the rating itself in rating_sent, so a rating of 0 leaves isRatingSent false; an id
     * with no entry row changes nothing.
     */
    public void markRatingSent(int id, int rating) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        values.put(KEY_RATING_SENT, rating);
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                db.update(TABLE_ENTRY, values, KEY_ID + "=?", new String[]{String.valueOf(id)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the guide's info_content, replaced by translations[lang].info_content when the
     * guide's translations JSON holds an object for the device language. With language de and
     * translations {"de":{"info_content":"X"}} the result is X; a missing key or invalid JSON
     * keeps the base text, and a missing guide row gives an empty string.
     */
    public String getGuideInfo() {
        String info = "";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        "info_content" + "," +
                        KEY_TRANSLATIONS +
                        " FROM guide WHERE " +
                        KEY_ID + " = ?", new String[]{guideId});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            info = cursor.getString(0);
                            String translationsString = cursor.getString(1);
                            if(translationsString != null) {
                                try {
                                    JSONObject translationsJSonObject = new JSONObject(translationsString);
                                    String defaultLang = getDefaultLanguage();
                                    if (translationsJSonObject.has(defaultLang)) {
                                        JSONObject translation = translationsJSonObject.optJSONObject(defaultLang);
                                        if(translation != null) {
                                            info = translation.optString("info_content", info);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Same lookup as getGuideInfo, applied to the title field of the guide row.
     */
    public String getGuideTitle() {
        String title = "";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        KEY_TITLE + "," +
                        KEY_TRANSLATIONS +
                        " FROM guide WHERE " +
                        KEY_ID + " = ?", new String[]{guideId});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            title = cursor.getString(0);
                            String translationsString = cursor.getString(1);
                            if(translationsString != null) {
                                try {
                                    JSONObject translationsJSonObject = new JSONObject(translationsString);
                                    String defaultLang = getDefaultLanguage();
                                    if (translationsJSonObject.has(defaultLang)) {
                                        JSONObject translation = translationsJSonObject.optJSONObject(defaultLang);
                                        if(translation != null) {
                                            title = translation.optString(KEY_TITLE, title);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return title;
    }

    /**
     * Returns the guide's facebook value, or the built-in default when the row is missing or the
     * column is NULL.
     */
    public String getGuideFacebook() {
        String facebook = "/examplepage";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        KEY_FACEBOOK +
                        " FROM guide WHERE " +
                        KEY_ID + " = ?", new String[]{guideId});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                facebook = cursor.getString(0);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return facebook;
        }
    }

    /**
     * Returns the guide's country code column, or an empty string when the row or value is
     * missing.
     */
    public String getGuideCountryCode() {
        String countryCode = "";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        "country_code_iso3166_2" +
                        " FROM guide WHERE " +
                        KEY_ID + " = ?", new String[]{guideId});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                countryCode = cursor.getString(0);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return countryCode;
        }
    }

    /**
     * Returns the guide's phone prefix, or an empty string when the row or value is missing.
     */
    public String getGuidePhonePrefix() {
        String phonePrefix = "";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        "phone_prefix" +
                        " FROM guide WHERE " +
                        KEY_ID + " = ?", new String[]{guideId});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                phonePrefix = cursor.getString(0);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return phonePrefix;
        }
    }

    /**
     * Id of the first row of the guide table, read once by the constructor; every guide getter
     * below filters on it, and it is empty when the table has no row.
     */
    private final String guideId;


    public String getGuideId() {
        return guideId;
    }

    /**
     * Reads the id of the first row returned from guide, with no ordering, so a table with several
     * rows gives whichever one SQLite returns first; an empty table or an error gives an empty
     * string.
     */
    private String calculateGuideId() {
        String id = "";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        KEY_ID +
                        " FROM guide", new String[]{});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                id = cursor.getString(0);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return id;
        }
    }

    /**
     * Returns the slug of the current guide, or an empty string when the row or value is missing.
     */
    public String getGuideSlug() {
        String slug = "";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        KEY_SLUG +
                        " FROM guide WHERE " +
                        KEY_ID + " = ?", new String[]{getGuideId()});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                slug = cursor.getString(0);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return slug;
        }
    }

    /**
     * Reads centerLat as text and parses it with a US number format, so "35.5" gives 35.5 on any
     * device locale. Parsing stops at the first character it cannot use, and an empty or
     * unreadable value gives 0.0.
     */
    public double getGuideLat() {
        String lat = "";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        KEY_CENTER_LATITUDE +
                        " FROM guide WHERE " +
                        KEY_ID + " = ?", new String[]{getGuideId()});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                lat = cursor.getString(0);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        try {
            return format.parse(lat).doubleValue();
        } catch (Exception e){
            return 0.0;
        }
    }

    /**
     * Same parsing as getGuideLat, applied to centerLon.
     */
    public double getGuideLon() {
        String lon = "";
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        KEY_CENTER_LONGITUDE +
                        " FROM guide WHERE " +
                        KEY_ID + " = ?", new String[]{getGuideId()});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                lon = cursor.getString(0);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        try {
            return format.parse(lon).doubleValue();
        } catch (Exception e){
            return 0.0;
        }
    }

    /**
     * Lists the rows of the guides table other than the current guide as Guide objects; an
     * exception is printed and the guides built so far are returned.
     */
    public List<Guide> getOtherGuides() {
        List<Guide> guides = new ArrayList<>();
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT * FROM guides WHERE id <> ?", new String[]{getGuideId()});
                if(cursor != null) {
                    try {
                        cursor.moveToFirst();
                        do  {
                            Guide guide = new Guide(cursor);
                            guides.add(guide);
                        } while (cursor.moveToNext());
                    }finally {
                        cursor.close();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return guides;
    }

    /**
     * Language code of the device locale, for example en, used as the key into translations JSON.
     */
    public String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Ids of every row in category, in the order SQLite returns them; empty on error.
     */
    public List<Integer> findRootCategoryIds() {
        List<Integer> rootCategoryIds = new ArrayList<>();
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        KEY_ID +
                        " FROM category", new String[]{});
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            rootCategoryIds.add(cursor.getInt(0));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rootCategoryIds;
    }

    /**
     * Ids of every row in subcategory, in the order SQLite returns them; empty on error.
     */
    public List<Integer> findCategoryIds() {
        List<Integer> categoryIds = new ArrayList<>();
        synchronized (READ_LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("SELECT " +
                        KEY_ID +
                        " FROM subcategory", new String[]{});
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            categoryIds.add(cursor.getInt(0));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return categoryIds;
    }

    /**
     * Inserts or replaces the category row with this id. replaceOrThrow returns the new row id,
     * and the result is true only when that equals rootCategoryId; an SQLException gives false.
     */
    public boolean saveRootCategory(int rootCategoryId, String title, String color, String translations, int priority) {
        try {
            synchronized (WRITE_LOCK) {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_ID, rootCategoryId);
                values.put(KEY_TITLE, title);
                values.put(KEY_COLOR, color);
                values.put(KEY_TRANSLATIONS, translations);
                values.put(KEY_SUBCATEGORY_PRIORITY, priority);
                return db.replaceOrThrow(TABLE_CATEGORY, KEY_TITLE, values) == rootCategoryId;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts or replaces a subcategory row, storing the parent root id in its category_id column;
     * it returns true or false by the same rule as saveRootCategory.
     */
    public boolean saveCategory(int rootCategoryId, int categoryId, String title, String code, String translations, int priority) {
        try {
            synchronized (WRITE_LOCK) {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_ID, categoryId);
                values.put(KEY_CATEGORY_ID, rootCategoryId);
                values.put(KEY_SUBCATEGORY_TITLE, title);
                values.put(KEY_SUBCATEGORY_CODE, code);
                values.put(KEY_TRANSLATIONS, translations);
                values.put(KEY_SUBCATEGORY_PRIORITY, priority);
                return db.replaceOrThrow(TABLE_SUBCATEGORY, KEY_SUBCATEGORY_TITLE, values) == categoryId;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts or replaces a nested subcategory row under subcategory categoryId, storing its
     * priority in the column named priority; it returns true or false by the same rule as
     * saveRootCategory.
     */
    public boolean saveSubcategory(int categoryId, int subcategoryId, String title, String translations, int priority) {
        try {
            synchronized (WRITE_LOCK) {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_ID, subcategoryId);
                values.put(KEY_SUBCATEGORY_NESTED_SUBCATEGORY_ID, categoryId);
                values.put(KEY_SUBCATEGORY_NESTED_TITLE, title);
                values.put(KEY_TRANSLATIONS, translations);
                values.put(KEY_SUBCATEGORY_PRIORITY, priority);
                return db.replaceOrThrow(TABLE_SUBCATEGORY_NESTED, KEY_SUBCATEGORY_NESTED_TITLE, values) == subcategoryId;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
