/*
 * Models one guide entry (a place or event) and builds it from a server JSON object, from a
 * database cursor row, or as a synthetic category card through the protected constructor. The
 * cursor constructor reads a lighter listing form or a detail form, and it withholds contact and
 * media fields unless isFullVersion allows them. getContactInfos turns the stored fields into
 * tappable ContactInfo rows. COMPARATOR orders lists using the shared static SORT_MODE and
 * MainActivity.currentLocation. The Greek normalisation helpers give matching rules for in-memory
 * search text and for the SQL search expression.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entry implements Comparable<Entry> {

    /**
     * ID
     */
    private int entryId;
    /**
     * Name
     */
    private String title;
    /**
     * Description
     */
    private String information;
    /**
     * Phone Number
     */
    private String phone_number;
    /**
     * Address
     */
    private String address;
    /**
     * Email
     */
    private String email;
    /**
     * URL
     */
    private String website;
    /**
     * Average Rate
     */
    private int rating_average;
    /**
     * CategoryID
     */
    private int categoryId;
    /**
     * Stays 0 unless the JSON or cursor row supplies actual_entry_id; synthetic entries copy their
     * generated entryId here.
     */
    private int actualEntryId = 0;
    /**
     * Boxed so that null can mean "not resolved yet"; the JSON constructor never sets it, and
     * getRootCategoryId(DataManager) then falls back to a lookup.
     */
    private Integer rootcategoryId;
    /**
     * Hidden
     */
    private int hidden;
    /**
     * priority
     */
    private int priority;
    /**
     * Latitude
     */
    private double latitude;
    /**
     * Longitude
     */
    private double longitude;

    /**
     * -1 from JSON when absent, 0 from the cursor for no subcategory, and the subcat_id argument
     * for synthetic entries.
     */
    private int nestedSubcategoryId;

    private long latest_update;

    /**
     * Stays null when the source had no photo data, and is an empty list when the cursor row had
     * photos but the entry is not a full version.
     */
    private List<String> photos;

    /**
     * Epoch values; each is null when absent or not positive, so callers must handle null before
     * unboxing.
     */
    private Long datefrom, dateto;

    private String fb_id;

    private String vk, twitter, instagram, phone_number_2, youtube_url, booking_com, tripadvisor_url;

    private String menu;

    private String kml;

    /**
     * Maps a language code to an object with optional title, information and address overrides.
     */
    private JSONObject translationJSON;

    /**
     * Lazily filled cache of normaliseTtile(title), used only by COMPARATOR so each title is
     * normalised once per entry; a later setTitle does not refresh it.
     */
    private String titleNormalised;

    private JSONArray categoriesJSON;

    /**
     * -1 means never computed; calculateDistance stores metres, or Integer.MAX_VALUE when the
     * device location is unknown.
     */
    private float distance = -1;
    /**
     * Built once from latitude and longitude on the first calculateDistance call, so later
     * coordinate setters do not move it.
     */
    private Location location;

    /**
     * Builds a synthetic category card with a packed id: root*100,000,000 + category*10,000 +
     * subcategory, with negative parts clamped to 0. For example, root 3, category 12 and
     * subcategory 5 give 300,120,005. Ids stay distinct only while category and subcategory are
     * below 10,000, and a root above 21 overflows int.
     */
    protected Entry(@NonNull String title, int rootcategoryId, int categoryId, int subcat_id) {
        this.entryId = rootcategoryId * 100_000_000 + Math.max(categoryId, 0) * 10_000 + Math.max(subcat_id, 0);//custom entries!
        this.actualEntryId = entryId;
        this.rootcategoryId = rootcategoryId;
        this.categoryId = categoryId;
        this.nestedSubcategoryId = subcat_id;
        this.title = title;
        // The address holds a fixed label instead of a real address, so getContactInfos will offer
        // it as an address row that opens the map.
        this.address = subcat_id > 0 ? "Nested Subcategory" : "Subcategory";
        this.information = null;
        this.phone_number = null;
        this.email = null;
        this.website = null;
        this.fb_id = null;
        this.rating_average = 0;
        // The synthetic card takes the special priority, so isMilgranCards is true for it and
        // COMPARATOR ranks it among those cards.
        this.priority = PRIORITY_MILGRAN_CARDS;
        this.hidden = 0;
        this.latitude = 0;
        this.longitude = 0;
        this.latest_update = 0l;
        this.vk = null;
        this.twitter = null;
        this.instagram = null;
        this.phone_number_2 = null;
        this.youtube_url = null;
        this.booking_com = null;
        this.tripadvisor_url = null;
        this.kml = null;
        this.datefrom = null;
        this.dateto = null;
        this.translationJSON = null;
        this.categoriesJSON = null;
    }

    /**
     * Only "id" is required; a missing id throws JSONException, and the other keys fall back to
     * defaults. optString without a fallback yields an empty string for missing keys, so the
     * string fields are "" rather than null here.
     */
    public Entry(@NonNull JSONObject jsno) throws JSONException {
        entryId = jsno.getInt("id");
        actualEntryId = jsno.optInt("actual_entry_id", 0);
        // Integer.MIN_VALUE marks an entry with no category; the hidden default below depends on
        // it.
        categoryId = jsno.optInt("category_id", Integer.MIN_VALUE);//all categories vs random places
        nestedSubcategoryId = jsno.optInt("subcategory_id", -1);//all subcategories vs main category
        title = jsno.optString("title", "");
        information = jsno.optString("information");
        phone_number = jsno.optString("phone_number");
        address = jsno.optString("address");
        email = jsno.optString("email");
        website = jsno.optString("website");
        fb_id = jsno.optString("facebook");
        rating_average = jsno.optInt("rating_average", 0);
        priority = jsno.optInt("priority", 0);
        // An explicit "hidden" value wins; otherwise an entry without a category defaults to
        // hidden (1) and a categorised one to visible (0).
        hidden = jsno.optInt("hidden", categoryId == Integer.MIN_VALUE ? 1 : 0);//entries without a category are hidden by default
        latitude = jsno.optDouble("latitude", 0);
        // The key is read as spelled, "longtitude", so the payload must use that spelling or
        // longitude stays 0.
        longitude = jsno.optDouble("longtitude", 0);
        latest_update = jsno.optLong("latest_update", 0);
        vk = jsno.optString("vk");
        twitter = jsno.optString("twitter");
        instagram = jsno.optString("instagram");
        phone_number_2 = jsno.optString("phone_number_2");
        youtube_url = jsno.optString("youtube_url");
        booking_com = jsno.optString("booking_com");
        tripadvisor_url = jsno.optString("tripadvisor_url");
        kml = jsno.optString("kml_file");
        // optLong returns 0 for a missing key, and 0 is mapped to null so it is stored the same
        // way as an absent date.
        datefrom = jsno.optLong("datefrom");
        if (datefrom == 0) datefrom = null;
        dateto = jsno.optLong("dateto");
        if (dateto == 0) dateto = null;

        if (jsno.has("photo_gallery")) {
            photos = new ArrayList<>();
            JSONArray arr = jsno.getJSONArray("photo_gallery");
            for (int i = 0; i < arr.length(); i++) {
                photos.add(arr.getString(i));
            }
        }
        // Only the first menu image is kept; an empty array leaves menu null.
        if (jsno.has("menu_gallery")) {
            JSONArray arr = jsno.getJSONArray("menu_gallery");
            if (arr.length() > 0) {
                menu = arr.getString(0);
            }
        }

        translationJSON = jsno.optJSONObject("translations");
        categoriesJSON = jsno.optJSONArray("categories");
    }

    public JSONArray getCategoriesJSON() {
        return categoriesJSON;
    }

    /**
     * Builds the contact rows in a fixed order: phones, address, email, website, Facebook, VK,
     * Twitter, Instagram, Booking.com, YouTube, TripAdvisor. A row is added only when its field is
     * non-null and non-empty. Every row except the address carries an Intent; the address row
     * carries a callback that opens this entry on the map in ctx.
     */
    public List<ContactInfo> getContactInfos(@NonNull final MainActivity ctx) {
        String cityPrefix = ctx.dataManager.getGuidePhonePrefix();
        List<ContactInfo> infos = new ArrayList<>();
        // "0" is treated as no number. The guide's phone prefix is prepended to the dialled URI
        // but not to the displayed value; for example, prefix "+357" with "22123456" dials
        // tel:+35722123456.
        if (phone_number != null && phone_number.length() > 0 && !phone_number.equals("0")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cityPrefix + phone_number));
            ContactInfo info = new ContactInfo(R.drawable.contact_phone, ContactInfo.TYPE_PHONE, phone_number, intent, null);
            infos.add(info);
        }
        if (phone_number_2 != null && phone_number_2.length() > 0 && !phone_number_2.equals("0")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cityPrefix + phone_number_2));
            ContactInfo info = new ContactInfo(R.drawable.contact_phone, ContactInfo.TYPE_PHONE, phone_number_2, intent, null);
            infos.add(info);
        }
        if (address != null && address.length() > 0) {
            ContactInfo info = new ContactInfo(R.drawable.contact_address, ContactInfo.TYPE_ADDRESS, address, null, new Runnable() {
                @Override
                public void run() {
                    ctx.showEntryMap(Entry.this);
                }
            });
            infos.add(info);
        }
        if (email != null && email.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
            ContactInfo info = new ContactInfo(R.drawable.contact_email, ContactInfo.TYPE_EMAIL, email, intent, null);
            infos.add(info);
        }
        if (website != null && website.length() > 0) {
            if (!website.startsWith("http")) website = "http://" + website;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
            ContactInfo info = new ContactInfo(R.drawable.contact_website, ContactInfo.TYPE_WEBSITE, website, intent, null);
            infos.add(info);
        }

        // The stored value is appended directly to the host, so it is expected to start with "/".
        // Which link is used depends on the installed Facebook app: at or above the version-code
        // threshold a facewebmodal link wrapping the web URL, below it a page link, and without
        // the app the plain web URL.
        if (fb_id != null && fb_id.length() > 0) {
            PackageManager packageManager = TourGuidesApplication.getContext().getPackageManager();
            String facebookUrl = "http://www.facebook.com" + fb_id;
            String puri;
            try {
                int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
                if (versionCode >= 3002850) { //newer versions of fb app
                    puri = "fb://facewebmodal/f?href=" + facebookUrl;
                } else { //older versions of fb app
                    puri = "fb://page/" + fb_id;
                }
            } catch (PackageManager.NameNotFoundException e) {
                puri = facebookUrl;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(puri));
            ContactInfo info = new ContactInfo(R.drawable.contact_fb, ContactInfo.TYPE_FB, fb_id, intent, null);
            infos.add(info);
        }
        // Like Facebook, each social and booking value is a path appended to the service host.
        if (vk != null && vk.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vk.com" + vk));
            ContactInfo info = new ContactInfo(R.drawable.contact_vk, ContactInfo.TYPE_VK, vk, intent, null);
            infos.add(info);
        }
        if (twitter != null && twitter.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com" + twitter));
            ContactInfo info = new ContactInfo(R.drawable.contact_twitter, ContactInfo.TYPE_TWITTER, twitter, intent, null);
            infos.add(info);
        }
        if (instagram != null && instagram.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com" + instagram));
            ContactInfo info = new ContactInfo(R.drawable.contact_instagram, ContactInfo.TYPE_INSTAGRAM, instagram, intent, null);
            infos.add(info);
        }
        if (booking_com != null && booking_com.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.booking.com" + booking_com));
            // Booking.com, YouTube and TripAdvisor rows show a fixed service label instead of the
            // stored path.
            ContactInfo info = new ContactInfo(R.drawable.contact_booking, ContactInfo.TYPE_BOOKING_COM, "Booking.com", intent, null);
            infos.add(info);
        }
        if (youtube_url != null && youtube_url.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com" + youtube_url));
            ContactInfo info = new ContactInfo(R.drawable.contact_youtube, ContactInfo.TYPE_YOUTUBE, "YouTube.com", intent, null);
            infos.add(info);
        }
        if (tripadvisor_url != null && tripadvisor_url.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tripadvisor.com" + tripadvisor_url));
            ContactInfo info = new ContactInfo(R.drawable.contact_tripadvisor, ContactInfo.TYPE_TRIPADVISOR, "TripAdvisor.com", intent, null);
            infos.add(info);
        }

        return infos;
    }

    /**
     * True when the build's application id contains any of the listed substrings; such builds
     * treat every entry as full version in isFullVersion.
     */
    public static boolean isDownloadAllPhotos() {
        return BuildConfig.APPLICATION_ID.contains("karpathos")
                || BuildConfig.APPLICATION_ID.contains("paphos")
                || BuildConfig.APPLICATION_ID.contains("nicosia")
                || BuildConfig.APPLICATION_ID.contains("limassol")
                || BuildConfig.APPLICATION_ID.contains("larnaca")
                || BuildConfig.APPLICATION_ID.contains("famagusta")
                || BuildConfig.APPLICATION_ID.contains("demo")
                || BuildConfig.APPLICATION_ID.contains("piraeus");
    }

    /**
     * An entry is full version if any one condition holds: the build qualifies, priority is at
     * least 1, its root category is one of the four image-showing roots, or DataManager enables
     * images for its category tree. For example, priority 0 under the events root still returns
     * true.
     */
    private static boolean isFullVersion(int priority, int categoryId, @NonNull DataManager dataManager) {
        boolean full = isDownloadAllPhotos();
        full = full || priority >= 1;//prioritized
        full = full || shouldShowImagesForRootCategoryId(dataManager.findRootCategoryId(categoryId));
        full = full || dataManager.isShowImagesForCategoryAndNested(categoryId);
        return full;
    }

    private static boolean shouldShowImagesForRootCategoryId(@NonNull int rootCategoryId) {
        boolean should = false;
        switch (rootCategoryId) {
            case Constants.CATEGORY_ID_DAILY:
            case Constants.CATEGORY_ID_EVENTS:
            case Constants.CATEGORY_ID_BEACH:
            case Constants.CATEGORY_ID_SIGHTS:
                should = true;
                break;
       }
        return should;
    }


    /**
     * Makes text match regardless of case and accents. The first loop maps accented Greek capitals
     * and final sigma to plain lowercase letters. The second loop does the same for the lowercase
     * forms of those capitals, for example 'ά' to 'α'. The unaccented capitals are then lowered
     * explicitly before the general toLowerCase. For example, "Άγιος" becomes "αγιοσ".
     */
    public static final String getNormalisedText(String str) {
        final Map<Character, Character> symbols = new HashMap<>();
        symbols.put('Ά', 'α');
        symbols.put('Ϋ', 'υ');
        symbols.put('Ϊ', 'ι');
        symbols.put('Ώ', 'ω');
        symbols.put('Ή', 'η');
        symbols.put('Ό', 'ο');
        symbols.put('Ύ', 'υ');
        symbols.put('Έ', 'ε');
        symbols.put('Ί', 'ι');
        symbols.put('ς', 'σ');

        final List<Character> capitals = Arrays.asList('Α', 'Β', 'Γ', 'Δ', 'Ε', 'Ζ', 'Η', 'Θ', 'Ι', 'Κ', 'Λ', 'Μ', 'Ν', 'Ξ', 'Ο', 'Π', 'Ρ', 'Σ', 'Τ', 'Υ', 'Φ', 'Χ', 'Ψ', 'Ω');

        for (Map.Entry<Character, Character> entry : symbols.entrySet()) {
            str = str.replace(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<Character, Character> entry : symbols.entrySet()) {
            str = str.replace(Character.toLowerCase(entry.getKey()), entry.getValue());
        }

        for (Character cap : capitals) {
            str = str.replace(cap, Character.toLowerCase(cap));
        }

        str = str.toLowerCase();

        return str;
    }

    /**
     * Builds an SQL expression applying the same accent and final-sigma mapping to a column named
     * search: each map entry adds one nested replace call, twice over (capital and lowercase key),
     * all wrapped in lower(). With one entry the result would read lower(replace(replace(search,
     * 'Ά', 'α'), 'ά', 'α')). Both the Java and SQL sides must keep the same map for matches to
     * line up.
     */
    public static final String buildKeyTranslationsNormalisedSql() {
        final Map<Character, Character> symbols = new HashMap<>();
        symbols.put('Ά', 'α');
        symbols.put('Ϋ', 'υ');
        symbols.put('Ϊ', 'ι');
        symbols.put('Ώ', 'ω');
        symbols.put('Ή', 'η');
        symbols.put('Ό', 'ο');
        symbols.put('Ύ', 'υ');
        symbols.put('Έ', 'ε');
        symbols.put('Ί', 'ι');
        symbols.put('ς', 'σ');

        final List<Character> capitals = Arrays.asList('Α', 'Β', 'Γ', 'Δ', 'Ε', 'Ζ', 'Η', 'Θ', 'Ι', 'Κ', 'Λ', 'Μ', 'Ν', 'Ξ', 'Ο', 'Π', 'Ρ', 'Σ', 'Τ', 'Υ', 'Φ', 'Χ', 'Ψ', 'Ω');

        String a = "";
        String b = "";
        for (Map.Entry<Character, Character> entry : symbols.entrySet()) {
            a += "replace(";
            b += ", '" + entry.getKey() + "', '" + entry.getValue() + "')";
        }

        for (Map.Entry<Character, Character> entry : symbols.entrySet()) {
            a += "replace(";
            b += ", '" + Character.toLowerCase(entry.getKey()) + "', '" + entry.getValue() + "')";
        }

        return "lower(" + a + "search" + b + ")";
    }

    /**
     * Defaults to the listing form, which reads only the columns in LISTING_COLUMNS.
     */
    public Entry(@NonNull Cursor cursor, @NonNull DataManager dataManager) {
        this(cursor, dataManager, true);
    }

    /**
     * When listingOnly is true, only the LISTING_COLUMNS fields are read, at most one photo is
     * kept, and the distance is computed at once. When false, the detail columns are read as well,
     * so the cursor must contain kml_file, website, facebook, vk, twitter, instagram,
     * phone_number_2, youtube_url, booking_com, tripadvisor_url and menu. The required columns are
     * read without checks, whereas actual_entry_id and datefrom are optional.
     */
    public Entry(@NonNull Cursor cursor, @NonNull DataManager dataManager, boolean listingOnly) {
        entryId = cursor.getInt(cursor.getColumnIndex("id"));
        try {
            if (cursor.getColumnIndex("actual_entry_id") >= 0) {
                actualEntryId = cursor.getInt(cursor.getColumnIndex("actual_entry_id"));
            }
        } catch (Exception ex) {
        }

        priority = cursor.getInt(cursor.getColumnIndex("priority"));
        categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
        nestedSubcategoryId = cursor.getInt(cursor.getColumnIndex("subcategory_id"));
        // The root category is resolved before isFullVersion, which also takes the category id.
        rootcategoryId = dataManager.findRootCategoryId(categoryId);
        boolean fullVersion = isFullVersion(priority, categoryId, dataManager);
        hidden = cursor.getInt(cursor.getColumnIndex("hidden"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        address = cursor.getString(cursor.getColumnIndex("address"));
        latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        rating_average = cursor.getInt(cursor.getColumnIndex("rating_average"));
        phone_number = cursor.getString(cursor.getColumnIndex("phone_number"));
        //STUFF WE DONT SHOW!
        email = fullVersion ? cursor.getString(cursor.getColumnIndex("email")) : null;
        datefrom = cursor.getColumnIndex("datefrom") < 0 || cursor.isNull(cursor.getColumnIndex("datefrom")) || cursor.getLong(cursor.getColumnIndex("datefrom")) <= 0L ? null : cursor.getLong(cursor.getColumnIndex("datefrom"));
        dateto = cursor.getColumnIndex("datefrom") < 0 || cursor.isNull(cursor.getColumnIndex("dateto")) || cursor.getLong(cursor.getColumnIndex("dateto")) <= 0L ? null : cursor.getLong(cursor.getColumnIndex("dateto"));

        try {
            if (cursor.getColumnIndex("actual_entry_id") >= 0) {
                actualEntryId = cursor.getInt(cursor.getColumnIndex("actual_entry_id"));
            }
        } catch (Exception ex) {
        }

        // Overrides title, information and address with the device-language translation when it is
        // non-blank. Any failure (null column, missing column or malformed JSON) is swallowed and
        // the untranslated values stay. The translated information is kept in preference to the
        // column value read later in detail mode.
        try {
            String lng = Locale.getDefault().getLanguage();
            translationJSON = new JSONObject(cursor.getString(cursor.getColumnIndex("translations")));
            if (translationJSON.has(lng)) {
                JSONObject tr = translationJSON.getJSONObject(lng);

                String translTitle = tr.optString("title");
                if (translTitle != null && translTitle.trim().length() > 0) {
                    title = translTitle;
                }

                String translInformation = tr.optString("information");
                if (translInformation != null && translInformation.trim().length() > 0) {
                    information = translInformation.replace("&phi;", "φ");
                }

                String translAddress = tr.optString("address");
                if (translAddress != null && translAddress.trim().length() > 0) {
                    address = translAddress;
                }
            }
        } catch (Exception ex) {
        }

        // A non-null photos column always yields a non-null list, which stays empty when the entry
        // is not full version. Empty pieces from the comma split, such as the trailing one written
        // by getPhotosAsString, are skipped, and listing mode stops after the first usable URL.
        String photosStr = cursor.getString(cursor.getColumnIndex("photos"));
        if (photosStr != null) {
            photos = new ArrayList<>();
            if (fullVersion) {
                String arr[] = photosStr.split(",");
                for (String photoUrl : arr) {
                    if (photoUrl.length() > 0) {
                        photos.add(photoUrl);
                        if (listingOnly) {
                            break;
                        }
                    }
                }
            }
        }
        if (!listingOnly) {
            kml = cursor.getString(cursor.getColumnIndex("kml_file"));
            //STUFF WE DONT SHOW!
            information = fullVersion ? (information == null ? cursor.getString(cursor.getColumnIndex("information")) : information) : null;
            website = fullVersion ? cursor.getString(cursor.getColumnIndex("website")) : null;
            fb_id = fullVersion ? cursor.getString(cursor.getColumnIndex("facebook")) : null;
            vk = fullVersion ? cursor.getString(cursor.getColumnIndex("vk")) : null;
            twitter = fullVersion ? cursor.getString(cursor.getColumnIndex("twitter")) : null;
            instagram = fullVersion ? cursor.getString(cursor.getColumnIndex("instagram")) : null;
            phone_number_2 = fullVersion ? cursor.getString(cursor.getColumnIndex("phone_number_2")) : null;
            youtube_url = fullVersion ? cursor.getString(cursor.getColumnIndex("youtube_url")) : null;
            // Unlike the other detail fields, booking_com is read regardless of fullVersion.
            booking_com = cursor.getString(cursor.getColumnIndex("booking_com"));
            tripadvisor_url = fullVersion ? cursor.getString(cursor.getColumnIndex("tripadvisor_url")) : null;

            String menuStr = cursor.getString(cursor.getColumnIndex("menu"));
            if (menuStr != null) {
                // Only the first comma-separated menu item is kept.
                menu = menuStr.split(",")[0];
                Log.i("Foo", "Has Menu");
            }
        } else {
            calculateDistance();
        }
    }

    public long getLatest_update() {
        return latest_update;
    }

    public void setLatest_update(long latest_update) {
        this.latest_update = latest_update;
    }

    public int getEntryId() {
        return entryId;
    }

    /**
     * Concatenates the text fields without separators, plus the raw translations JSON, then
     * normalises the result, so a search can match any translated value and also JSON keys.
     */
    public String getSearch() {
        String s = "";
        s += title != null ? title : "";
        s += information != null ? information : "";
        s += address != null ? address : "";
        s += phone_number != null ? phone_number : "";
        s += phone_number_2 != null ? phone_number_2 : "";
        s += translationJSON != null ? translationJSON.toString() : "";
        s = getNormalisedText(s);
        return s;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Returns 0 when the root was never resolved, for example for JSON-built entries.
     */
    public int getRootCategoryId() {
        return rootcategoryId == null ? 0 : rootcategoryId;
    }

    public void setRootCategoryId(int rootcategoryId) {
        this.rootcategoryId = rootcategoryId;
    }

    public int getHidden() {
        return hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Trims on read; the stored value keeps its whitespace.
     */
    public String getInformation() {
        return information == null ? null : information.trim();
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public String getPhone_number() {
        return phone_number == null ? "" : phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getAddress() {
        return address == null ? "" : address;
    }

    /**
     * Recomputes the distance against the current device location. It returns the formatted
     * distance with a trailing space, or "" when the location is unknown (MAX_VALUE) or the
     * distance is 0.
     */
    public String getDistance() {
        calculateDistance();
        return distance != Integer.MAX_VALUE && distance > 0 ? CommonUtils.toFormattedDistance(distance) + " " : "";
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website == null ? "" : website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getFacebook() {
        return fb_id == null ? "" : fb_id;
    }

    public void setFacebook(String fb_id) {
        this.fb_id = fb_id;
    }

    public int getRating_average() {
        return rating_average;
    }

    public void setRating_average(int rating_average) {
        this.rating_average = rating_average;
    }

    public boolean isMilgranCards() {
        return PRIORITY_MILGRAN_CARDS == priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * True when both coordinates are non-zero and within ±180, or when the KML file for this entry
     * exists on local storage; the second check touches the file system.
     */
    public boolean hasPoint() {
        boolean isPoint = latitude != 0 && longitude != 0 && longitude >= -180 && longitude <= 180 && latitude >= -180 && latitude <= 180;
        isPoint = isPoint || getKmlLocalFile(TourGuidesApplication.getContext()) != null;
        return isPoint;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setNestedSubcategoryId(int nestedSubcategoryId) {
        this.nestedSubcategoryId = nestedSubcategoryId;
    }

    public int getNestedSubcategoryId() {
        return nestedSubcategoryId;
    }

    public String getVk() {
        return vk;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getPhone_number_2() {
        return phone_number_2;
    }

    public String getBooking_com() {
        return booking_com;
    }

    public String getYoutube_url() {
        return youtube_url;
    }

    public String getTripadvisor_url() {
        return tripadvisor_url;
    }

    public JSONObject getTranslationsJSON() {
        return translationJSON;
    }

    /**
     * Joins the photos with a trailing comma after each one, for example "a.jpg,b.jpg,"; the
     * cursor constructor skips the empty last piece when reading it back.
     */
    public String getPhotosAsString() {
        if (photos == null || photos.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String photo : photos) {
            builder.append(photo).append(",");
        }
        return builder.toString();
    }

    public List<String> getPhotos() {
        return photos;
    }

    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public boolean haasBookingCom() {
        return !TextUtils.isEmpty(booking_com);
    }

    public int getActualEntryId() {
        return actualEntryId;
    }

    public Long getDateFrom() {
        return datefrom;
    }

    public Long getDateTo() {
        return dateto;
    }

    public boolean hasContact() {
        if (!TextUtils.isEmpty(phone_number)) return true;
        if (!TextUtils.isEmpty(email)) return true;
        if (!TextUtils.isEmpty(address)) return true;
        if (!TextUtils.isEmpty(website)) return true;
        if (!TextUtils.isEmpty(fb_id)) return true;
        if (!TextUtils.isEmpty(vk)) return true;
        if (!TextUtils.isEmpty(twitter)) return true;
        if (!TextUtils.isEmpty(instagram)) return true;
        if (!TextUtils.isEmpty(phone_number_2)) return true;
        if (!TextUtils.isEmpty(booking_com)) return true;
        if (!TextUtils.isEmpty(youtube_url)) return true;
        if (!TextUtils.isEmpty(tripadvisor_url)) return true;
        return false;
    }

    /**
     * Uses the cached root when set and otherwise asks DataManager, without storing the result.
     */
    public int getRootCategoryId(DataManager dataManager) {
        return rootcategoryId != null ? rootcategoryId : dataManager.findRootCategoryId(categoryId);
    }

    public String getKml() {
        return kml;
    }

    public static File getKmlFolder(@NonNull Context context) {
        return new File(context.getFilesDir(), "app_kml/");
    }

    /**
     * Resolves the KML name under the app's files directory in app_kml/. It returns null when the
     * name is blank or the file has not been downloaded.
     */
    public File getKmlLocalFile(@NonNull Context context) {
        if ((kml == null) || (kml.trim().length() == 0)) {
            return null;
        }
        File file = new File(getKmlFolder(context), kml);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * One tappable contact row: the icon and value to display, a type tag from the TYPE_
     * constants, and either an Intent to launch or a Runnable to run; getContactInfos sets exactly
     * one of the two.
     */
    public static class ContactInfo {
        @DrawableRes
        public final int icon;
        @NonNull
        public final String value;
        @NonNull
        public final String type;
        @Nullable
        public final Intent action;
        @Nullable
        public final Runnable callback;

        public static final String TYPE_PHONE = "phone";
        public static final String TYPE_ADDRESS = "address";
        public static final String TYPE_EMAIL = "email";
        public static final String TYPE_WEBSITE = "website";
        public static final String TYPE_FB = "fb";
        public static final String TYPE_VK = "vk";
        public static final String TYPE_TWITTER = "twitter";
        public static final String TYPE_INSTAGRAM = "instagram";
        public static final String TYPE_BOOKING_COM = "booking.com";
        public static final String TYPE_YOUTUBE = "youtube";
        public static final String TYPE_TRIPADVISOR = "tripadvisor";

        private ContactInfo(@DrawableRes int icon, @NonNull String type, @NonNull String value, @Nullable Intent action, @Nullable Runnable callback) {
            this.icon = icon;
            this.type = type;
            this.value = value;
            this.action = action;
            this.callback = callback;
        }
    }

    public static final int PRIORITY_MILGRAN_CARDS = 2;

    /**
     * Columns read by the listing-form cursor constructor; any column that the listing path reads
     * without a presence check must be listed here, or the lookup gets index -1 and the read
     * fails.
     */
    public static String[] LISTING_COLUMNS = {
            "priority", "category_id",
            "id", "rating_average",
            "title", "hidden",
            "subcategory_id", "hidden", "address", "latitude", "longitude", "photos", "translations", "email", "phone_number"
    };

    public enum SortMode {
        ALPHABETIC, DISTANCE;
    }

    /**
     * Mutable global setting consulted by COMPARATOR; switching it changes the order of any list
     * sorted afterwards.
     */
    public static SortMode SORT_MODE = SortMode.ALPHABETIC;

    /**
     * Orders entries in stages, each used only when the previous ones tie. First,
     * EntryMockCategory instances come before all other entries and compare among themselves
     * through compareToAnother. Then entries with the special priority come first, then higher
     * priority. Next, a later datefrom comes first, then distance in DISTANCE mode when a device
     * location exists, and finally the normalised title ignoring case.
     */
    public static final Comparator<Entry> COMPARATOR = new Comparator<Entry>() {
        @Override
        public int compare(Entry left, Entry right) {
            if (EntryMockCategory.class.isInstance(left)) {
                if (EntryMockCategory.class.isInstance(right)) {
                    return ((EntryMockCategory) left).compareToAnother(((EntryMockCategory) right));
                } else {//right is normal entry
                    return -1;//show categoies first
                }
            } else if (EntryMockCategory.class.isInstance(right)) {//left is normal entry but right is mock category
                return 1;//show categoies first
            }
            if (left.isMilgranCards() && !right.isMilgranCards()) {
                return -1;//milgrancards to the top
            }
            if (!left.isMilgranCards() && right.isMilgranCards()) {
                return 1;//milgrancards to the bottom
            }
            // Descending priority: left 5 and right 1 give -4, so left sorts first.
            int compare = right.getPriority() - left.getPriority();
            if (compare == 0) {
                if (left.datefrom != null && right.datefrom != null) {
                    if (right.datefrom.longValue() != left.datefrom.longValue() && right.datefrom > 0 && left.datefrom > 0) {
                        // Applies only when both dates are positive and differ; the later start
                        // date sorts first.
                        compare = (right.datefrom > left.datefrom) ? 1 : -1;
                    }
                }
            }
            if (compare == 0) {
                if (left.isMilgranCards() && !right.isMilgranCards()) {
                    compare = -1;//milgrancards to the top
                }
            }

            if ((compare == 0) && (SORT_MODE == SortMode.DISTANCE && MainActivity.currentLocation != null)) {
                left.calculateDistance();
                right.calculateDistance();
                // Distances are in metres and scaled by 1000 before rounding, so sub-metre gaps
                // still decide the order. For example, 120.4 and 120.9 give -500, so left comes
                // first.
                compare = Math.round(1000 * (left.distance - right.distance));
            }

            if (compare == 0) {

                // The cached normalised titles are filled here on first comparison and reused
                // afterwards.
                if (left.titleNormalised == null) {
                    left.titleNormalised = normaliseTtile(left.title);
                }
                if (right.titleNormalised == null) {
                    right.titleNormalised = normaliseTtile(right.title);
                }
                compare = left.titleNormalised.compareToIgnoreCase(right.titleNormalised);
            }
            return compare;
        }
    };

    /**
     * The address string is used as the Location provider name.
     */
    private void calculateDistance() {
        if (location == null) {
            location = new Location(address);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }

        if (MainActivity.currentLocation != null) {
            distance = MainActivity.currentLocation.distanceTo(location);
        } else {
            distance = Integer.MAX_VALUE;
        }
    }

    @Override
    public int compareTo(@NonNull Entry another) {
        return COMPARATOR.compare(this, another);
    }

    /**
     * A lighter normalisation for sorting: it lowercases, trims and strips the acute accent from
     * the seven Greek vowels, returning "" for null. Unlike getNormalisedText, it leaves final
     * sigma and diaeresis letters unchanged.
     */
    private static String normaliseTtile(String title) {
        if (title == null) {
            return "";
        }
        return title.toLowerCase().trim().replace('ά', 'α').replace('έ', 'ε').replace('ή', 'η').replace('ί', 'ι').replace('ό', 'ο').replace('ύ', 'υ').replace('ώ', 'ω');
    }
}
