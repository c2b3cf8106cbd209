/*
 * Reports app usage to two analytics back ends, Firebase Analytics and Crashlytics Answers,
 * through public on* callbacks that the UI calls for screen views and user actions. Each callback
 * builds a map from integer dimension ids to string values, often with the add*ToMap helpers, and
 * hands it to one of three private loggers. Each logger adds the guide id and sends the map twice:
 * as a Firebase Bundle keyed by DIM_NAMES and as an Answers CustomEvent keyed by getDimKey. Search
 * and rating also go to Answers through its own search and rating events. The loggers write into
 * the map they receive, so callers pass a fresh one each time.
 */
package com.dravetro.travelguide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class AnalyticsManager {

    /**
     * Screen names passed to setCurrentScreen and sent both as the ScreenView ITEM_NAME and as an
     * attribute of the VIEW_SCREEN event.
     */
    private static final String SCREEEN_HOME = "HOME";
    private static final String SCREEEN_FAVORITE = "FAVORITE";
    private static final String SCREEEN_GUIDE_INFO = "GUIDE_INFO";
    private static final String SCREEEN_CATEGORY = "CATEGORY";
    private static final String SCREEEN_MAP = "MAP";
    private static final String SCREEEN_USEFUL_INFO = "USEFUL_INFO";
    private static final String SCREEEN_ENTRY = "ENTRY";
    private static final String SCREEEN_ENTRY_INFO = "ENTRY_INFO";
    private static final String SCREEEN_ENTRY_CONTACT = "ENTRY_CONTACT";
    private static final String SCREEEN_ENTRY_MAP = "ENTRY_MAP";
    private static final String SCREEEN_ENTRY_MENU = "ENTRY_MENU";
    private static final String SCREEEN_PAYMENTS_COMING_SOON = "PAYMENTS_COMING_SOON";

    /**
     * Event names used as the Firebase event name and, unless listed in FABRIC_EVENTS, as the
     * Answers custom event name.
     */
    private static final String EVENT_SEARCH = "SEARCH";
    private static final String EVENT_RATE = "RATE";
    private static final String EVENT_CONTACT_INFO_SELECTED = "CONTACT_INFO_SELECTED";
    private static final String EVENT_ADD_ENTRY_TO_FAVORITE = "ADD_ENTRY_TO_FAVORITE";
    private static final String EVENT_SHOW_BOOKING_COM = "SHOW_BOOKING_COM";
    private static final String EVENT_SHOW_GMAP_NAVIGATION = "SHOW_GMAP_NAVIGATION";
    private static final String EVENT_SHOW_BANNER = "SHOW_BANNER";
    private static final String EVENT_TAP_BANNER = "TAP_BANNER";

    /**
     * SEARCH and RATE reach Answers through logSearch and logRating in onSearch and onRate, so
     * onEntryEvent skips its generic custom event for these two names; the banner events are not
     * listed and always get one.
     */
    private static final List<String> FABRIC_EVENTS = Arrays.asList(EVENT_SEARCH, EVENT_RATE);

    /**
     * Dimension ids start at 1: each id minus one indexes DIM_NAMES, and each id needs a case in
     * getDimKey, so a new id must be added in all three places in matching order.
     */
    private static final int DIM_ENTRY_ID = 1;
    private static final int DIM_ENTRY_TITLE = 2;
    private static final int DIM_CATEGORY_ID = 3;
    private static final int DIM_CATEGORY = 4;
    private static final int DIM_CONTACT_TYPE = 5;
    private static final int DIM_CONTACT_VALUE = 6;
    private static final int DIM_KEYWORD = 7;
    private static final int DIM_RATE = 8;
    private static final int DIM_BANNER_ID = 9;
    private static final int DIM_BANNER_TITLE = 10;
    private static final int DIM_GUIDE_ID = 11;

    /**
     * Firebase parameter names in id order. The first two are Firebase's standard item id and item
     * name, so DIM_ENTRY_TITLE shares its key with the ITEM_NAME value the loggers set before
     * copying params.
     */
    private static final String[] DIM_NAMES = new String[]{
            FirebaseAnalytics.Param.ITEM_ID,
            FirebaseAnalytics.Param.ITEM_NAME,
            "CATEGORY_ID",
            "CATEGORY",
            "CONTACT_TYPE",
            "CONTACT_VALUE",
            "KEYWORD",
            "RATE",
            "BANNER_ID",
            "BANNER_TITLE",
            "GUIDE_ID",
    };

    /**
     * Obtained once in the constructor and used for every Firebase call; Answers is reached
     * through its singleton instead.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private final String guideId;

    /**
     * The guide id comes from a string resource and is attached as DIM_GUIDE_ID to every screen
     * view, entry event and banner event.
     */
    public AnalyticsManager(@NonNull Context context) {
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.guideId = context.getString(R.string.configuration_guide_id);
    }

    /**
     * Screens without extra dimensions still carry the guide id, which the overload puts into this
     * fresh map.
     */
    private void onShowScreen(Activity activity, @NonNull String screen) {
        onShowScreen(activity, screen, new HashMap<Integer, String>());
    }

    /**
     * Makes three calls in order: sets the Firebase current screen for the activity, logs a
     * Firebase ScreenView event with the screen as ITEM_NAME, then logs an Answers VIEW_SCREEN
     * custom event with the screen and every dimension.
     */
    private void onShowScreen(Activity activity, @NonNull String screen, @NonNull Map<Integer, String> params) {
        // Written into the caller's map, so both loops below include it.
        params.put(DIM_GUIDE_ID, guideId);

        mFirebaseAnalytics.setCurrentScreen(activity, screen, null);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screen);
        for (Map.Entry<Integer, String> entry : params.entrySet()) {
            int paramId = entry.getKey();
            String paramValue = entry.getValue();
            // Maps id to name by position: DIM_GUIDE_ID 11 gives DIM_NAMES[10], GUIDE_ID, and
            // DIM_ENTRY_ID 1 gives ITEM_ID. An id outside 1 to 11 would throw
            // ArrayIndexOutOfBoundsException. Because DIM_ENTRY_TITLE maps to ITEM_NAME, an entry
            // screen's bundle ends with the entry title under ITEM_NAME in place of the screen
            // name.
            bundle.putString(DIM_NAMES[paramId - 1], paramValue);
        }
        mFirebaseAnalytics.logEvent("ScreenView", bundle);

        CustomEvent event = new CustomEvent("VIEW_SCREEN");
        event.putCustomAttribute("SCREEN_NANE", screen);
        for (Map.Entry<Integer, String> entry : params.entrySet()) {
            event.putCustomAttribute(getDimKey(entry.getKey()), entry.getValue());
        }

        Answers.getInstance().logCustom(event);
    }

    /**
     * Logs a Firebase event named by the event constant, tagged with ITEM_CATEGORY Entry and the
     * given title as ITEM_NAME, plus each dimension. The title is not sent to Answers, whose
     * custom event carries only the dimensions.
     */
    private void onEntryEvent(@NonNull String event, String title, @NonNull Map<Integer, String> params) {
        params.put(DIM_GUIDE_ID, guideId);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Entry");
        // Set before the loop, so a DIM_ENTRY_TITLE dimension overwrites it; for
        // onEntryAddToFavourite the bundle's ITEM_NAME ends up as the bare entry title.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);

        for (Map.Entry<Integer, String> entry : params.entrySet()) {
            int paramId = entry.getKey();
            String paramValue = entry.getValue();
            bundle.putString(DIM_NAMES[paramId - 1], paramValue);
        }
        mFirebaseAnalytics.logEvent(event, bundle);

        if (!FABRIC_EVENTS.contains(event)) {
            CustomEvent fEvent = new CustomEvent(event);
            for (Map.Entry<Integer, String> entry : params.entrySet()) {
                fEvent.putCustomAttribute(getDimKey(entry.getKey()), entry.getValue());
            }

            Answers.getInstance().logCustom(fEvent);
        }
    }

    /**
     * Same flow as onEntryEvent but with ITEM_CATEGORY Banner. No banner dimension maps to
     * ITEM_NAME, so the title passed in stays in the bundle.
     */
    private void onBannerEvent(@NonNull String event, String title, @NonNull Map<Integer, String> params) {
        params.put(DIM_GUIDE_ID, guideId);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Banner");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);

        for (Map.Entry<Integer, String> entry : params.entrySet()) {
            int paramId = entry.getKey();
            String paramValue = entry.getValue();
            bundle.putString(DIM_NAMES[paramId - 1], paramValue);
        }
        mFirebaseAnalytics.logEvent(event, bundle);

        if (!FABRIC_EVENTS.contains(event)) {
            CustomEvent fEvent = new CustomEvent(event);
            for (Map.Entry<Integer, String> entry : params.entrySet()) {
                fEvent.putCustomAttribute(getDimKey(entry.getKey()), entry.getValue());
            }

            Answers.getInstance().logCustom(fEvent);
        }
    }

    /**
     * Each add*ToMap helper writes its dimensions into the given map and returns that same map, so
     * calls can be nested as in onShowEntryContactInfoSelected.
     */
    private HashMap<Integer, String> addContactInfoToMap(HashMap<Integer, String> map, Entry.ContactInfo contactInfo) {
        map.put(DIM_CONTACT_TYPE, contactInfo.type);
        map.put(DIM_CONTACT_VALUE, contactInfo.value);

        return map;
    }

    private HashMap<Integer, String> addBannerToMap(@NonNull HashMap<Integer, String> map, @NonNull Banner banner) {
        // Numeric ids become strings by concatenation, since every dimension value is a String.
        map.put(DIM_BANNER_ID, banner.getId() + "");
        map.put(DIM_BANNER_TITLE, banner.getTitle());

        return map;
    }

    private HashMap<Integer, String> addEntryToMap(@NonNull HashMap<Integer, String> map, @NonNull Entry entry) {
        map.put(DIM_ENTRY_ID, entry.getEntryId() + "");
        map.put(DIM_ENTRY_TITLE, entry.getTitle());

        return map;
    }

    /*
     * PUBLIC METHODS
     */

    public void onSearch(@NonNull String keyword) {
        // Copied into a HashMap because Collections.singletonMap is immutable and onEntryEvent
        // puts the guide id into the map it receives.
        HashMap<Integer, String> params = new HashMap<>(Collections.singletonMap(DIM_KEYWORD, keyword));
        onEntryEvent(EVENT_SEARCH, "Search for " + keyword, params);

        // The Firebase SEARCH event gets no generic Answers event, so Answers receives this search
        // event instead, with the keyword as its query.
        Answers.getInstance().logSearch(new SearchEvent().putQuery(keyword));
    }

    public void onRate(@NonNull Entry entry, int rate) {
        // Holds DIM_RATE, entry id and entry title before the guide id is added; rating entry 12
        // with 4 stores the strings "4" and "12".
        HashMap<Integer, String> map = addEntryToMap(new HashMap<>(Collections.singletonMap(DIM_RATE, String.valueOf(rate))), entry);
        onEntryEvent(EVENT_RATE, "Rate " + entry.getTitle(), map);

        // The rating is passed to Answers as an int, while the Firebase bundle carries it as text.
        Answers.getInstance().logRating(new RatingEvent()
                .putRating(rate)
                .putContentName(entry.getTitle())
                .putContentType("Entry")
                .putContentId(String.valueOf(entry.getEntryId())));
    }

    public void onShowInfo(Activity activity) {
        onShowScreen(activity, SCREEEN_GUIDE_INFO);
    }

    public void onShowHome(Activity activity) {
        onShowScreen(activity, SCREEEN_HOME);
    }

    public void onShowMap(Activity activity) {
        onShowScreen(activity, SCREEEN_MAP);
    }

    public void onShowUsefulInfo(Activity activity) {
        onShowScreen(activity, SCREEEN_USEFUL_INFO);
    }

    public void onShowFavourites(Activity activity) {
        onShowScreen(activity, SCREEEN_FAVORITE);
    }

    /**
     * Category id and name arrive as strings and are stored without conversion.
     */
    public void onShowCategory(Activity activity, String category_id, String category_name) {
        HashMap<Integer, String> params = new HashMap<>();
        params.put(DIM_CATEGORY_ID, category_id);
        params.put(DIM_CATEGORY, category_name);
        onShowScreen(activity, SCREEEN_CATEGORY, params);
    }

    public void onShowPaymentsComingSoon(Activity activity) {
        onShowScreen(activity, SCREEEN_PAYMENTS_COMING_SOON);
    }

    public void onShowEntry(Activity activity, @NonNull Entry entry) {
        // Every entry screen uses this shape: the entry's id and title as dimensions, with a
        // different screen constant for each.
        onShowScreen(activity, SCREEEN_ENTRY, addEntryToMap(new HashMap<Integer, String>(), entry));
    }

    public void onShowEntryInfo(Activity activity, @NonNull Entry entry) {
        onShowScreen(activity, SCREEEN_ENTRY_INFO, addEntryToMap(new HashMap<Integer, String>(), entry));
    }

    public void onShowEntryContactInfo(Activity activity, Entry entry) {
        onShowScreen(activity, SCREEEN_ENTRY_CONTACT, addEntryToMap(new HashMap<Integer, String>(), entry));
    }

    /**
     * Takes no Activity, so this is a Firebase event rather than a screen view; the map holds
     * entry id, entry title, contact type and contact value.
     */
    public void onShowEntryContactInfoSelected(Entry entry, Entry.ContactInfo contactInfo) {
        HashMap<Integer, String> map = addEntryToMap(new HashMap<Integer, String>(), entry);
        onEntryEvent(EVENT_CONTACT_INFO_SELECTED, entry.getTitle(), addContactInfoToMap(map, contactInfo));
    }

    public void onShowEntryMenu(Activity activity, Entry entry) {
        onShowScreen(activity, SCREEEN_ENTRY_MENU, addEntryToMap(new HashMap<Integer, String>(), entry));
    }

    public void onShowEntryMap(Activity activity, Entry entry) {
        onShowScreen(activity, SCREEEN_ENTRY_MAP, addEntryToMap(new HashMap<Integer, String>(), entry));
    }

    public void onEntryAddToFavourite(Entry entry) {
        onEntryEvent(EVENT_ADD_ENTRY_TO_FAVORITE, "Add to favourite '" + entry.getTitle() + "'", addEntryToMap(new HashMap<Integer, String>(), entry));
    }

    public void onShowEntryBookingCom(Entry entry) {
        onEntryEvent(EVENT_SHOW_BOOKING_COM, "Show booking.com for '" + entry.getTitle() + "'", addEntryToMap(new HashMap<Integer, String>(), entry));
    }

    public void onShowEntryGoogleMapNavigation(Entry entry) {
        onEntryEvent(EVENT_SHOW_GMAP_NAVIGATION, "Show Google Map Navigation for '" + entry.getTitle() + "'", addEntryToMap(new HashMap<Integer, String>(), entry));
    }

    public void onShowBanner(Banner banner) {
        // Banner events use the banner title as ITEM_NAME and the banner id and title as
        // dimensions.
        onBannerEvent(EVENT_SHOW_BANNER, banner.getTitle() + "'", addBannerToMap(new HashMap<Integer, String>(), banner));
    }

    public void onTapBanner(Banner banner) {
        onBannerEvent(EVENT_TAP_BANNER, banner.getTitle() + "'", addBannerToMap(new HashMap<Integer, String>(), banner));
    }

    /*
     * HELPERS
     */

    private String getDimKey(int dimId) {
        // Ids without a case return "undefined".
        String key = "undefined";
        // These lowercase keys name the Answers attributes only; Firebase uses DIM_NAMES, so one
        // dimension is keyed differently in the two back ends, such as bannerId versus BANNER_ID.
        switch (dimId) {
            case DIM_GUIDE_ID:
                key = "guide_id";
                break;
            case DIM_ENTRY_ID:
                key = "entry_id";
                break;
            case DIM_ENTRY_TITLE:
                key = "entry_title";
                break;
            case DIM_CATEGORY_ID:
                key = "category_id";
                break;
            case DIM_CATEGORY:
                key = "category";
                break;
            case DIM_CONTACT_TYPE:
                key = "contact_type";
                break;
            case DIM_CONTACT_VALUE:
                key = "contact_value";
                break;
            case DIM_KEYWORD:
                key = "keyword";
                break;
            case DIM_RATE:
                key = "rate";
                break;
            case DIM_BANNER_ID:
                key = "bannerId";
                break;
            case DIM_BANNER_TITLE:
                key = "bannerTitle";
                break;
        }

        return key;
    }
}
