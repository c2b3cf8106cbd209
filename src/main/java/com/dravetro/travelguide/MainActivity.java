/*
 * Runs the whole guide as one activity. Every section is a view in a single layout and is shown,
 * hidden or brought to front rather than started as its own screen: home grid, subcategories,
 * nested list, entries list, entry detail with its modals, maps, useful information, favourites,
 * search and guide info. Fields such as currentSectionShown, currentSubcategory,
 * currentNestedCategory and currentEntry record where the user is. onSaveInstanceState writes them
 * and restoreInstanceState replays the matching show calls. onCreate gets DataManager and location
 * updates, and onPostCreate wires views and then applies deep links and saved state. One onClick
 * routes taps by view class or id, and onKeyDown closes the topmost visible panel.
 */
package com.dravetro.travelguide;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetro.travelguide.adapters.ArrayEntriesAdapter;
import com.dravetro.travelguide.adapters.OnEntryClickListener;
import com.dravetro.travelguide.adapters.RecyclerEntriesAdapter;
import com.dravetro.travelguide.models.SubcategoryNested;
import com.dravetro.travelguide.settings.PreferencesManager;
import com.dravetro.travelguide.settings.SettingsActivity;
import com.dravetro.travelguide.sync.SyncAlarmReceiver;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.evlevan.routing.AppUrlCall;
import com.koushikdutta.async.future.Cancellable;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for almost every view it wires. It is also the location listener,
 * and the handler HomeGridManager calls when a category tile is tapped, through showCategory.
 */
public class MainActivity extends Activity implements View.OnClickListener, LocationListener, HomeGridManager.ShowCategoryHandler {

    /**
     * Used both as the permission request code in onClick and as an activity result code in
     * onActivityResult. Either a granted first permission or RESULT_OK sets Entry.SORT_MODE to
     * DISTANCE and reloads the entries list through fixSortButtons(true).
     */
    public static final int REQUEST_CODE_SORT_BY_DISTANCE = 20002;

    /**
     * Sections of the screen, used for restoring the state of this activity.
     */
    public static final int SECTION_HOME = 0;
    /**
     * The show methods store these values in currentSectionShown, and restoreInstanceState
     * switches on them. showEntryMap stores SECTION_MAP rather than SECTION_MAP_ENTRY, so
     * restoring SECTION_MAP checks for a saved entry first. restoreInstanceState has no case for
     * SECTION_GUIDE_INFO, so that value falls to its default branch and nothing is reshown.
     */
    public static final int SECTION_CATEGORY = 1;
    public static final int SECTION_SUBCATEGORY = 2;
    public static final int SECTION_NESTED = 3;
    public static final int SECTION_ENTRY = 4;
    public static final int SECTION_MAP = 5;
    public static final int SECTION_INFO = 6;
    public static final int SECTION_FAVORITE = 7;
    public static final int SECTION_SEARCH = 8;
    public static final int SECTION_MAP_USEFUL = 9;
    public static final int SECTION_MAP_ENTRY = 10;
    public static final int SECTION_GUIDE_INFO = 11;


    /**
     * keys for saving the state of this activity.
     */
    private static final String BUNDLE_KEY_ENTRY_ID = "entryId";

    /**
     * onSaveInstanceState writes currentCategoryId under both this key and
     * BUNDLE_KEY_CATEGORY_CODE. restoreInstanceState reads both keys, but only the value read from
     * this key drives the switch.
     */
    private static final String BUNDLE_KEY_CATEGORY = "category";

    private static final String BUNDLE_KEY_CATEGORY_CODE = "category_code";

    private static final String BUNDLE_KEY_SUBCATEGORY = "subcategory";

    /**
     * On restore this key defaults to currentNestedCategory rather than Integer.MIN_VALUE, so the
     * nested check after the switch only fails if the bundle itself held Integer.MIN_VALUE.
     */
    private static final String BUNDLE_KEY_SUBCATEGORY_NESTED = "subcategory_nested";

    private static final String BUNDLE_KEY_SECTION_SHOWN = "section_shown";

    private static final String BUNDLE_KEY_SEARCH = "search";

    /**
     * Holds the service string of currentUsefulInfo, not the model itself. On restore the first
     * useful-information model whose getService() equals it is picked.
     */
    private static final String BUNDLE_KEY_USEFUL_INFO = "useful_info";

    /**
     * The minimum distance to change updates in meters
     */
    private static final float MIN_DISTANCE = 1000;

    /**
     * The minimum time between updates in milliseconds
     */
    private static final long MIN_TIME = 400;

    /**
     * Order matters only for iteration. onClick walks this array to clear or set every filter, and
     * MapManager receives it in initializeMap. Each id is turned into a root category by
     * getCategoryIdByMapFilterBtnId.
     */
    public static final int[] map_filter_res_ids = {
            R.id.btn_filter_activities,
            R.id.btn_filter_beach,
            R.id.btn_filter_drink,
            R.id.btn_filter_drive,
            R.id.btn_filter_events,
            R.id.btn_filter_food,
            R.id.btn_filter_shop,
            R.id.btn_filter_sights,
            R.id.btn_filter_sleep,
            R.id.btn_filter_energy,
            R.id.btn_filter_daily,
    };
    /**
     * SIZES
     */
    private static final int VIEW_HEIGHT = 640;

    /**
     * Sizes here are design units that toAndroidLength converts to pixels. SIDE_MENU_WITH is also
     * added to the right margins of headers and the entry title, with 40 or 47 more units, so
     * those views stop short of the side menu.
     */
    private static final int SIDE_MENU_WITH = 120;
    private static final float SIDE_MENU_BUTTONS_MARGIN = 10f;


    private static final int BACK_BUTTON_SIZE = 80;

    private static final int SUBCATEGORIES_CATEGORY_ICON_SIZE = 90;
    private static final int SUBCATEGORIES_CATEGORY_ICON_MARGIN_LEFT = 20;
    private static final int SUBCATEGORIES_CATEGORY_ICON_MARGIN_TOP = 255;


    private static final int ENTRY_LEFT_SIDE_BUTTON_SIZE = 100;
    private static final int ENTRY_LEFT_SIDE_MENU_MARGIN_TOP = 130;
    private static final int ENTRY_BUTTONS_MARGIN = 36;


    /**
     * Passed to hasGrantedPermissions for the notification-policy request.
     * onRequestPermissionsResult only acts on REQUEST_CODE_SORT_BY_DISTANCE, so a result with this
     * code changes nothing here.
     */
    private static final int NOTIFICATION_PERMISSION_CODE = 123;

    /**
     * Zero means no star chosen. setEntryRating(UNDEFINED_RATING) clears all stars, and
     * submitEntryRating sends nothing unless currentEntryRating is above it. fixSizes also passes
     * it as a category id to isRatingEnabled when no entry is loaded.
     */
    private static final int UNDEFINED_RATING = 0;
    private static final boolean hasAdMoEnabled = false;

    private static final boolean isPaymentsActivated = true;

    /**
     * Reacts to connectivity broadcasts registered in onPostCreate and removed in onDestroy.
     */
    private final BroadcastMessageHelper.OnConnectivityChangedListener receiver = new BroadcastMessageHelper.OnConnectivityChangedListener() {
        @Override
        public void onConnectivityChanged(boolean hasConnection) {
            // The refresh starts only when a connection returns, DataManager is still alive
            // (onDestroy sets it to null) and no update is already running. This keeps two entry
            // updates from overlapping.
            if (hasConnection && dataManager != null && !dataManager.isUpdateEntriesRunning()) {

                // When the update finishes, the home grid is laid out again with the new data. Any
                // failure is rethrown as a RuntimeException, so a broken grid crashes instead of
                // staying half drawn.
                dataManager.updateEntries(getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        try {

                            HomeGridManager.layout(MainActivity.this, MainActivity.this, dataManager, (GridView) findViewById(R.id.main_menu_grid), (ViewGroup) findViewById(R.id.filters));

                        } catch (Exception e) {
                            throw new RuntimeException("Error while trying to initiliaze Home Grid (3)", e);
                        }
                    }
                });
            }
        }
    };
    /**
     * Starts as the guide's own coordinates set in onCreate and is replaced by every fix in
     * onLocationChanged. MapManager reads it through getLatestLocation.
     */
    private LatLng latestLocation;
    /**
     * Index into currentEntry's photo list. showEntry resets it to 0 and slideEntryImage wraps it
     * at both ends.
     */
    private int currentEntryPhotoIndex = 0;
    /**
     * Indicate the rating for the current entry that is being shown.
     */
    @RatingResId
    private int currentEntryRating = UNDEFINED_RATING;
    /**
     * The root category shown last.
     */
    private int currentCategoryId = 0;
    /**
     * Which of the main sections is shown
     */
    private int currentSectionShown = 0;
    /**
     * The category selected by user.
     */
    private int currentCategory = 0;
    /**
     * The current subcategory that the user selected.
     */
    private int currentSubcategory = 0;

    /**
     * Nested subcategory of the entries list, with -1 meaning none. showEntriesForCategory and
     * loadEntriesListView treat -1 as "whole subcategory".
     */
    private int currentNestedCategory = 0;
    /**
     * The string on the search text box . used for restoring the state of this activity.
     */
    private String currentKeyword = "";
    /**
     * The entry currently shown.
     */
    private Entry currentEntry;
    /**
     * Created on first use by analyticsManager(); read it through that method, never directly.
     */
    private AnalyticsManager analyticsManager;
    /**
     * Last deep-link URL acted on. handleIntent ignores an intent whose data string equals it, so
     * the same link delivered again (for example via onNewIntent) does not reopen its section.
     */
    private String previousUrl = null;
    /**
     * The search still running, if any. search() cancels it before starting a new one, and
     * onPostExecute clears it.
     */
    private AsyncTask lastSearchTask;

    /**
     * Shared adapter for the RecyclerView form of the entries list. loadEntriesListView replaces
     * its click listener and entries on each load.
     */
    private final RecyclerEntriesAdapter adapter = new RecyclerEntriesAdapter();

    /**
     * Selects the RecyclerView path (true) or the ListView path (false) in loadEntriesListView and
     * fixSortButtons. It starts false.
     */
    boolean useRecycler = false;
    /**
     * The selected Subcategories of entries for each Root Category when we filter the map.
     */
    private final Map<Integer, HashSet<Integer>> selectedSpecificSubcategoriesByCategory = new HashMap<>();
    /**
     * Set only by showMap(RowUsefulInformation.Model). onSaveInstanceState stores its service
     * string for SECTION_MAP_USEFUL restores.
     */
    private RowUsefulInformation.Model currentUsefulInfo;
    /**
     * Data manager of the guide.
     */
    public DataManager dataManager;

    /**
     * Created lazily by lazyInitLocationUpdater. It forwards fixes to onLocationChanged, and it
     * receives this activity's onResume, onPause and onActivityResult calls.
     */
    private MapManager.LocationUpdater locationUpdater;

    /**
     * Releases what this activity holds. The connectivity receiver goes first so no refresh can
     * start against a DataManager that is being torn down.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        BroadcastMessageHelper.unregister(this, receiver);

        //  try to free resources
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        // After DataManager.onDestroy the field is nulled, and the connectivity listener checks
        // for null before using it.
        if (dataManager != null) {
            dataManager.onDestroy();
            dataManager = null;
        }
    }

    private LocationManager locationManager;

    /**
     * Resumes location updates and the (empty) ad hook.
     */
    @Override
    protected void onResume() {
        super.onResume();

        onResumeAds();


        if (locationUpdater != null) {
            locationUpdater.onResume(this);
        }

        // Cancelling before scheduling keeps exactly one pending sync alarm, however often the
        // activity resumes.
        SyncAlarmReceiver.cancelAlarm(getApplicationContext());
        SyncAlarmReceiver.schedule(getApplicationContext());
    }

    /**
     * Results go to the location updater first so it can handle its own requests; any other code
     * is ignored there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (locationUpdater != null) {
            locationUpdater.onActivityResult(requestCode, resultCode, data);
        }
        // A RESULT_OK for the sort request switches to distance sorting and reloads the list.
        if (requestCode == REQUEST_CODE_SORT_BY_DISTANCE && resultCode == RESULT_OK) {
            Entry.SORT_MODE = Entry.SortMode.DISTANCE;
            fixSortButtons(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pauses location updates so no fixes arrive while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        onPauseAds();
        if (locationUpdater != null) {
            locationUpdater.onPause();
        }
    }

    /**
     * Sets up services before any view exists. The application init runs once, the location
     * updater is created with any failure ignored, and DataManager is fetched; a failure there is
     * fatal. The initial location comes from the guide's coordinates. The window flags come last
     * because requestWindowFeature must be called before setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The application may start this activity before its own init has run, so it is done here
        // once.
        if (!TourGuidesApplication.hasInit()) {
            TourGuidesApplication.init(getApplicationContext());
        }


        try {
            // A failure here only leaves locationUpdater null. startLocationUpdater retries the
            // creation later.
            lazyInitLocationUpdater();
        } catch (Exception e) {
            //NOP
        }


        try {
            dataManager = DataManager.get(this);


            // A fresh install has no entries yet, so they are fetched first and the home grid is
            // laid out only when the fetch finishes. onPostCreate also lays the grid out
            // immediately with whatever is loaded.
            if (!dataManager.isInitialised()) {
                dataManager.updateEntries(this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HomeGridManager.layout(MainActivity.this, MainActivity.this, dataManager, (GridView) findViewById(R.id.main_menu_grid), (ViewGroup) findViewById(R.id.filters));
                        } catch (Exception e) {
                            throw new RuntimeException("Error while trying to initiliaze Home Grid", e);
                        }
                    }
                });
            }
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }

        try {
            // If the guide has no coordinates, latestLocation stays null until the first location
            // fix.
            double latitude = dataManager.getGuideLat();
            double longitude = dataManager.getGuideLon();
            latestLocation = new LatLng(latitude, longitude);
        } catch (Exception e) {
            //NOP
        }


        // Full screen with no title bar, set before the layout is inflated.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
    }

    /**
     * Runs after onCreate has inflated the layout, so all views exist. It wires listeners, then
     * fixSizes hides every panel. Only after that do handleIntent and restoreInstanceState show
     * sections, so a section they show is not hidden again. It ends with the home grid, photo
     * cleanup and the notification permission request.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


        /**
         * Click listener for the sync button.
         */
        findViewById(R.id.sync_btn).setOnClickListener(MainActivity.this);

        // The application id never contains "beta", so as written the debug button stays hidden.
        if (BuildConfig.APPLICATION_ID.contains("beta")) {
            findViewById(R.id.debug_btn).setVisibility(View.VISIBLE);
        }

        // isPaymentEnabled returns false, so the sponsor logo is kept in the layout but made
        // invisible and takes no taps.
        if (!isPaymentEnabled()) {

            findViewById(R.id.sponsor_logo).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.sponsor_logo).setClickable(true);
            findViewById(R.id.sponsor_logo).setOnClickListener(this);
        }


        /**
         * Side menu that is shown on the left side of the screen
         */
        View sideMenu = findViewById(R.id.side_menu);

        // Fixes the side menu to SIDE_MENU_WITH by VIEW_HEIGHT design units; each button below is
        // a SIDE_MENU_WITH square.
        UiUtils.fixViewSize(sideMenu, SIDE_MENU_WITH, VIEW_HEIGHT);

        // configure side menu buttons on the left.
        for (int btnId : new int[]{
                R.id.btn_goto_home,
                R.id.btn_goto_usefull_info,
                R.id.btn_goto_map,
                R.id.btn_goto_favourites,
                R.id.btn_goto_search
        }) {

            // Each side-menu button is sent to onClick, which maps its id to showHome,
            // showUsefulInformation, showMap, showFavourite or showSearch.
            View btn = sideMenu.findViewById(btnId);

            UiUtils.fixViewSize(btn, SIDE_MENU_WITH, SIDE_MENU_WITH);


            btn.setClickable(true);
            btn.setOnClickListener(this);

            if (btnId != R.id.btn_goto_search) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.findViewById(btnId).getLayoutParams();
                params.bottomMargin = toAndroidLength(SIDE_MENU_BUTTONS_MARGIN);
            }// so that the last button does not have any margin at the bottom.

        }

        /**
         * end of left side menu section
         */


        /**
         * INFO SCREEN
         */
        findViewById(R.id.guide_info).setVisibility(View.INVISIBLE);
        UiUtils.fixFont((TextView) findViewById(R.id.guide_info_content), Typefaces.createDefaultRegular(this), 30, android.R.color.black, this);

        TextView guide_info_sponsors_title = ((TextView) findViewById(R.id.guide_info_sponsors_title));
        UiUtils.fixFont(guide_info_sponsors_title, Typefaces.createDefaultBold(this), 30, android.R.color.black, this);

        ((LinearLayout.LayoutParams) guide_info_sponsors_title.getLayoutParams()).topMargin = toAndroidLength(30);
        ((LinearLayout.LayoutParams) guide_info_sponsors_title.getLayoutParams()).bottomMargin = toAndroidLength(30);


        // Each sponsor view is null-checked, so a layout without one of them is skipped rather
        // than crashing. A tap opens the sponsor's site in a browser.
        View sponsor_milgran = findViewById(R.id.sponsor_milgran);
        if (sponsor_milgran != null) {
            sponsor_milgran.setClickable(true);
            sponsor_milgran.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://sponsor-cards.example/")));
                }
            });
        }


        View sponsor_csc = findViewById(R.id.sponsor_csc);
        if (sponsor_csc != null) {
            sponsor_csc.setClickable(true);
            sponsor_csc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sponsor-services.example/")));
                }
            });
        }


        View sponsor_tth = findViewById(R.id.sponsor_tth);
        if (sponsor_tth != null) {
            sponsor_tth.setClickable(true);
            sponsor_tth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sponsor-agency.example/")));
                }
            });
        }


        View sponsor_evlevan = findViewById(R.id.sponsor_evlevan);
        if (sponsor_evlevan != null) {
            sponsor_evlevan.setClickable(true);
            sponsor_evlevan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sponsor-tech.example/")));
                }
            });
        }

        View guide_info_fb = findViewById(R.id.guide_info_fb);
        guide_info_fb.setClickable(true);
        guide_info_fb.setOnClickListener(this);

        View guide_info_instagram = findViewById(R.id.guide_info_instagram);
        guide_info_instagram.setClickable(true);
        guide_info_instagram.setOnClickListener(this);


        View guide_info_close = findViewById(R.id.guide_info_close);

        guide_info_close.setClickable(true);
        guide_info_close.setOnClickListener(this);

        View app_logo = findViewById(R.id.app_logo);
        app_logo.setClickable(true);
        app_logo.setOnClickListener(this);

        // The payments web panel loads a bundled HTML asset once and starts hidden. Its close
        // button only sets it to GONE, so the page stays loaded between openings.
        View webviewRoot = findViewById(R.id.webview_root);
        WebView webview = (WebView) webviewRoot.findViewById(R.id.webview);

        WebSettings webSettings = webview.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webview.loadUrl("file:///android_asset/payments_placeholder/index.html");

        CustomButton btnClosePayments = (CustomButton) webviewRoot.findViewById(R.id.webview_close);
        btnClosePayments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.webview_root).setVisibility(View.GONE);
            }
        });
        webviewRoot.setVisibility(View.GONE);


        // Both sort buttons go to onClick. fixSortButtons(false) only marks which one is selected,
        // because no entries list is loaded yet.
        findViewById(R.id.sort_distance).setOnClickListener(this);
        findViewById(R.id.sort_abc).setOnClickListener(this);
        fixSortButtons(false);
        BroadcastMessageHelper.register(this, receiver);

        fixSizes();

        // A deep link is applied before the saved state. When both exist, the restored section is
        // shown after, and on top of, the one the link opened.
        handleIntent(getIntent());

        // A null bundle means a fresh start, so the home screen from the layout stays as is.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }


        initSpecialOffersBanner();


        // Lays out the grid with the data already loaded. The update callback from onCreate may
        // lay it out again once fresh data arrives.
        try {
            HomeGridManager.layout(MainActivity.this, MainActivity.this, dataManager, (GridView) findViewById(R.id.main_menu_grid), (ViewGroup) findViewById(R.id.filters));
        } catch (Exception e) {
            throw new RuntimeException("Error while trying to initiliaze Home Grid (2)", e);
        }

        // Asks DataManager to drop photos it no longer needs, after the grid has been laid out.
        dataManager.cleanupUnusedPhotos(this);


        onCreateAds();
        requestNotificationPermission();


    }

    /**
     * Marks the active sort button and, when updateList is true, reloads the entries list. In
     * DISTANCE mode all of this waits for the location updater. A fix runs the first callback. A
     * failure switches to ALPHABETIC and calls this method again with true, which takes the
     * alphabetic branch, so the fallback cannot loop.
     */
    private void fixSortButtons(boolean updateList) {


        // Distance sorting needs a position, so the list is not rebuilt until one is known.
        if (Entry.SORT_MODE == Entry.SortMode.DISTANCE) {
            startLocationUpdater(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.sort_distance).setSelected(Entry.SORT_MODE == Entry.SortMode.DISTANCE);
                    findViewById(R.id.sort_abc).setSelected(Entry.SORT_MODE == Entry.SortMode.ALPHABETIC);
                    if (updateList) {
                        loadEntriesListView();
                        showEntriesList();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    Entry.SORT_MODE = Entry.SortMode.ALPHABETIC;
                    fixSortButtons(true);

                }
            });

        } else {
            findViewById(R.id.sort_distance).setSelected(Entry.SORT_MODE == Entry.SortMode.DISTANCE);
            findViewById(R.id.sort_abc).setSelected(Entry.SORT_MODE == Entry.SortMode.ALPHABETIC);
            if (updateList) {

                // The active list is made INVISIBLE, not GONE, while it is rebuilt, so it keeps
                // its space. It is shown again once loadEntriesListView has set the new data.
                if (useRecycler) {
                    findViewById(R.id.entries_list_recycler).setVisibility(View.INVISIBLE);
                    findViewById(R.id.entries_list_list).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.entries_list_recycler).setVisibility(View.GONE);
                    findViewById(R.id.entries_list_list).setVisibility(View.INVISIBLE);
                }


                loadEntriesListView();


                if (useRecycler) {
                    findViewById(R.id.entries_list_recycler).setVisibility(View.VISIBLE);
                    findViewById(R.id.entries_list_list).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.entries_list_recycler).setVisibility(View.GONE);
                    findViewById(R.id.entries_list_list).setVisibility(View.VISIBLE);
                }
                showEntriesList();
            }
        }
    }

    /**
     * Creates the updater only once. Its callback passes each location to onLocationChanged, so
     * map and sorting share latestLocation.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void lazyInitLocationUpdater() {
        if (locationUpdater == null) {

            locationUpdater = new MapManager.LocationUpdater(this) {
                @Override
                public void onUpdateLocation(Location location) {
                    MainActivity.this.onLocationChanged(location);
                }
            };
        }
    }

    /**
     * Any exception while creating or starting the updater is treated as a failed fix and runs
     * failCallback. This is how fixSortButtons falls back to alphabetic order.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void startLocationUpdater(@NonNull Runnable locatedCallback, @NonNull Runnable failCallback) {
        try {
            lazyInitLocationUpdater();
            locationUpdater.start(this, locatedCallback, failCallback);
        } catch (Exception e) {
            if (failCallback != null) {
                failCallback.run();
            }
        }
    }


    /**
     * Rebuilds the screen from the ids saved in onSaveInstanceState. Integer.MIN_VALUE marks a
     * missing key, and sections whose ids are missing are skipped. The useful-information model is
     * matched by its service string, and the entry by its id. onPostCreate calls it once the
     * views are wired and fixSizes has hidden the panels.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            int category_code = savedInstanceState.getInt(BUNDLE_KEY_CATEGORY_CODE, Integer.MIN_VALUE);
            int category = savedInstanceState.getInt(BUNDLE_KEY_CATEGORY, Integer.MIN_VALUE);
            int subcategory = savedInstanceState.getInt(BUNDLE_KEY_SUBCATEGORY, Integer.MIN_VALUE);
            // Unlike the other ids, the default here is the current field, so a bundle without the
            // key keeps the nested id already in memory.
            int subcategoryNested = savedInstanceState.getInt(BUNDLE_KEY_SUBCATEGORY_NESTED, currentNestedCategory);
            int entryId = savedInstanceState.getInt(BUNDLE_KEY_ENTRY_ID, Integer.MIN_VALUE);

            String keyword = savedInstanceState.getString(BUNDLE_KEY_SEARCH, null);
            String usefulInfoService = savedInstanceState.getString(BUNDLE_KEY_USEFUL_INFO, null);

            // A bundle without a saved section keeps currentSectionShown, which is 0
            // (SECTION_HOME) on a fresh instance.
            int sectionShown = savedInstanceState.getInt(BUNDLE_KEY_SECTION_SHOWN, currentSectionShown);

            RowUsefulInformation.Model usefulInfoModel = null;
            // The model is looked up again by service string, so a restore gets the current
            // DataManager object. If nothing matches, usefulInfoModel stays null and the map is
            // shown without it.
            if (usefulInfoService != null) {
                List<RowUsefulInformation.Model> usefulInformationModels = dataManager.getUsefulInformationEntries();
                // find useful information model saved
                for (RowUsefulInformation.Model model : usefulInformationModels) {
                    if (model.getService().equals(usefulInfoService)) {
                        usefulInfoModel = model;
                        break;
                    }
                }
            }
            // If we have an entry saved on bundle we prefer this.
            Entry savedEntry = null;
            // Integer.MIN_VALUE means no entry was saved. findEntryById may still return null if
            // the entry no longer exists, and each case checks for that.
            if (entryId != Integer.MIN_VALUE) {
                savedEntry = dataManager.findEntryById(entryId);

            }
            // Most cases return once their section is rebuilt. SECTION_MAP_ENTRY and
            // SECTION_NESTED use break and so go on to the nested-subcategory block after the
            // switch. Example: SECTION_NESTED with category 5 and subcategory 12 ends in
            // showCategory(5) and then showNestedSubcategories(12).
            switch (sectionShown) {
                case SECTION_HOME:
                    showHome();
                    return;
                case SECTION_CATEGORY:
                    if (category != Integer.MIN_VALUE) {
                        showCategory(category);
                    }
                    return;
                case SECTION_SUBCATEGORY:
                    if (category != Integer.MIN_VALUE && subcategory != Integer.MIN_VALUE) {
                        showCategory(category);
                        showEntriesForCategory(subcategory, subcategoryNested);
                    }
                    return;
                // showEntryMap stores SECTION_MAP, so a saved entry here means an entry map was
                // open. The entry is shown first so that currentEntry is set, which showEntryMap
                // requires.
                case SECTION_MAP:
                    if (savedEntry != null) {
                        showEntry(savedEntry);
                        showEntryMap(savedEntry);
                        return;
                    }
                    showMap();

                    return;
                case SECTION_MAP_USEFUL:
                    if (usefulInfoModel != null) {
                        showMap(usefulInfoModel);
                        return;
                    }
                    showMap();
                    return;
                // The entry must be shown first because showEntryMap returns at once while
                // currentEntry is null.
                case SECTION_MAP_ENTRY:
                    if (savedEntry != null) {
                        showEntry(savedEntry);
                        showEntryMap(savedEntry);
                        break;
                    }
                    showMap();
                    break;
                case SECTION_SEARCH:
                    showSearch();
                    if (keyword != null) {
                        search(keyword);
                    }
                    return;
                // Rebuilds the screens below the entry so that back navigation has them: the root
                // category panel, then the nested list or the subcategory, and finally the entry
                // itself.
                case SECTION_ENTRY:
                    if (savedEntry != null) {
                        showCategory(savedEntry.getRootCategoryId(dataManager));
                        if (savedEntry.getNestedSubcategoryId() > 0) {
                            showNestedSubcategories(savedEntry.getCategoryId());
                        } else {
                            showCategory(savedEntry.getCategoryId());
                        }
                        showEntry(savedEntry);

                    }
                    return;
                case SECTION_FAVORITE:
                    showFavourite();
                    return;
                case SECTION_INFO:
                    showUsefulInformation();
                    return;
                // The category and subcategory to reopen are handled after the switch.
                case SECTION_NESTED:
                    break;
                default:
                    return;
            }

            // Reached only by SECTION_NESTED and SECTION_MAP_ENTRY. It reopens the root category
            // and the nested list of the saved subcategory.
            if (subcategoryNested != Integer.MIN_VALUE) {
                showCategory(category);
                showNestedSubcategories(subcategory);
            }


        }
    }

    /**
     * Stores the ids restoreInstanceState needs. The entry id is written only while an entry is
     * open, because backFromEntry clears currentEntry, so a closed entry is not reopened.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (currentEntry != null) {
            outState.putInt(BUNDLE_KEY_ENTRY_ID, currentEntry.getEntryId());
        }

        // currentKeyword starts as an empty string, so this key is normally always written. A
        // SECTION_SEARCH restore then runs search("") unless the user searched before.
        if (currentKeyword != null) {
            outState.putString(BUNDLE_KEY_SEARCH, currentKeyword);
        }
        if (currentUsefulInfo != null) {
            outState.putString(BUNDLE_KEY_USEFUL_INFO, currentUsefulInfo.getService());
        }
        // currentCategoryId is set only by showCategory, so it holds the last root or subcategory
        // passed there, not necessarily the one currently shown.
        outState.putInt(BUNDLE_KEY_CATEGORY, currentCategoryId);
        outState.putInt(BUNDLE_KEY_SUBCATEGORY, currentSubcategory);
        outState.putInt(BUNDLE_KEY_SUBCATEGORY_NESTED, currentNestedCategory);
        outState.putInt(BUNDLE_KEY_SECTION_SHOWN, currentSectionShown);
        outState.putInt(BUNDLE_KEY_CATEGORY_CODE, currentCategoryId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sizes and places every panel in design units, hides every panel and wires back buttons,
     * filters, search input, entry buttons and the rating stars. onPostCreate calls it before
     * anything is shown. It ends by starting map setup on a background thread.
     */
    private void fixSizes() {

        // Each panel starts GONE or INVISIBLE, and the show methods make it VISIBLE and bring it
        // to front when needed.
        findViewById(R.id.subcategories).setVisibility(View.GONE);
        fixBackButton(findViewById(R.id.btn_hide_subcategories));

        View subcategories_category_icon = findViewById(R.id.subcategories_category_icon);
        UiUtils.fixViewSizeAndMarginTopAndLeft(subcategories_category_icon, SUBCATEGORIES_CATEGORY_ICON_SIZE,
                SUBCATEGORIES_CATEGORY_ICON_SIZE,
                SUBCATEGORIES_CATEGORY_ICON_MARGIN_TOP,
                SUBCATEGORIES_CATEGORY_ICON_MARGIN_LEFT);
        TextView subcategories_category_title = ((TextView) findViewById(R.id.subcategories_category_title));
        UiUtils.fixFont(subcategories_category_title, Typefaces.createMulticolore(this), 50, android.R.color.black, this);
        UiUtils.fixPositionTopLeft(subcategories_category_title, 0, 20);


        View nestedList = findViewById(R.id.nested_subcategories_list);
        UiUtils.fixViewSize(nestedList, 314, 380);
        UiUtils.fixPositionTopLeft(nestedList, Integer.MIN_VALUE, 0);

        View subcategories_scrollview = findViewById(R.id.subcategories_scrollview);
        UiUtils.fixViewSize(subcategories_scrollview, Integer.MIN_VALUE, 210);
        UiUtils.fixPositionTopLeft(subcategories_scrollview, 380, 0);
        subcategories_scrollview.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // A fixed grey background for the subcategory strip, drawn under the rows added in
        // showCategory.
        subcategories_scrollview.setBackgroundColor(Color.rgb(172, 172, 172));


        View scrollviewIndicator = findViewById(R.id.subcategories_scrollview_indicator);
        UiUtils.fixViewSize(scrollviewIndicator, 50, 210);
        UiUtils.fixPositionTopLeft(scrollviewIndicator, 380, Integer.MIN_VALUE);
        ((ViewGroup.MarginLayoutParams) scrollviewIndicator.getLayoutParams()).rightMargin = toAndroidLength(SIDE_MENU_WITH + 40);


        // Each back button gets the same size, position and onClick wiring through fixBackButton.
        findViewById(R.id.entries_list).setVisibility(View.GONE);
        fixBackButton(findViewById(R.id.btn_hide_entries_list));
        View entries_list_header = findViewById(R.id.entries_list_header);

        UiUtils.fixPositionTopLeft(entries_list_header, 0, 10);
        ((ViewGroup.MarginLayoutParams) entries_list_header.getLayoutParams()).rightMargin = toAndroidLength(SIDE_MENU_WITH + 47);

        RecyclerView entries_list_recycler = (RecyclerView) findViewById(R.id.entries_list_recycler);

        UiUtils.fixPositionTopLeft(entries_list_recycler, 20, 0);
        ((ViewGroup.MarginLayoutParams) entries_list_recycler.getLayoutParams()).bottomMargin = toAndroidLength(30);

        ListView list = (ListView) findViewById(R.id.entries_list_list);
        UiUtils.fixPositionTopLeft(list, 20, 0);

        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(toAndroidLength(8));


        ((ViewGroup.MarginLayoutParams) list.getLayoutParams()).bottomMargin = toAndroidLength(30);

        View entries_list_list_indicator = findViewById(R.id.entries_list_list_indicator);
        UiUtils.fixViewSize(entries_list_list_indicator, 75, 60);

        ImageView entries_list_category_icon = (ImageView) findViewById(R.id.entries_list_category_icon);
        UiUtils.fixViewSize(entries_list_category_icon, 60, 60);
        ((ViewGroup.MarginLayoutParams) entries_list_category_icon.getLayoutParams()).leftMargin = toAndroidLength(10);
        ((ViewGroup.MarginLayoutParams) entries_list_category_icon.getLayoutParams()).rightMargin = toAndroidLength(20);
        UiUtils.fixFont((TextView) findViewById(R.id.entries_list_category_name), Typefaces.createDefaultBold(this), 28, android.R.color.black, this);


        /**
         * Map View
         */
        findViewById(R.id.map).setVisibility(View.INVISIBLE);
        fixBackButton(findViewById(R.id.btn_hide_map));
        // Every map filter button goes to onClick, where the filter cases toggle it and update the
        // markers.
        for (int btnId : map_filter_res_ids) {
            View btnFilter = findViewById(btnId);

            btnFilter.setClickable(true);
            btnFilter.setOnClickListener(this);
        }

        /**
         * Entry map
         */
        findViewById(R.id.entry_map).setVisibility(View.GONE);
        fixBackButton(findViewById(R.id.btn_hide_entry_map));

        /**
         * Useful information
         */
        findViewById(R.id.useful_information).setVisibility(View.GONE);
        fixBackButton(findViewById(R.id.btn_hide_useful_information));

        View useful_information_header = findViewById(R.id.useful_information_header);

        UiUtils.fixPositionTopLeft(useful_information_header, 0, 10);
        ((ViewGroup.MarginLayoutParams) useful_information_header.getLayoutParams()).rightMargin = toAndroidLength(SIDE_MENU_WITH + 47);

        // The same local variable is reused for each panel's list. reloadUsefulInformation sets
        // the useful-information adapter before its divider and margins are applied.
        list = (ListView) findViewById(R.id.useful_information_list);

        reloadUsefulInformation();
        UiUtils.fixPositionTopLeft(list, 20, 0);

        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(toAndroidLength(8));


        ((ViewGroup.MarginLayoutParams) list.getLayoutParams()).bottomMargin = toAndroidLength(30);

        ImageView useful_information_header_icon = (ImageView) findViewById(R.id.useful_information_header_icon);
        UiUtils.fixViewSize(useful_information_header_icon, 60, 60);
        ((ViewGroup.MarginLayoutParams) useful_information_header_icon.getLayoutParams()).leftMargin = toAndroidLength(10);
        ((ViewGroup.MarginLayoutParams) useful_information_header_icon.getLayoutParams()).rightMargin = toAndroidLength(20);
        TextView useful_information_header_name = ((TextView) findViewById(R.id.useful_information_header_name));
        UiUtils.fixFont(useful_information_header_name, Typefaces.createMulticolore(this), 26, android.R.color.black, this);
        useful_information_header_name.setTextColor(Constants.SPECIAL_CATEGORY_INFO_COLOR);


        /**
         * Favourite Entries
         */
        findViewById(R.id.favourite).setVisibility(View.GONE);
        fixBackButton(findViewById(R.id.btn_hide_favourite));

        View favourite_header = findViewById(R.id.favourite_header);

        UiUtils.fixPositionTopLeft(favourite_header, 0, 10);
        ((ViewGroup.MarginLayoutParams) favourite_header.getLayoutParams()).rightMargin = toAndroidLength(SIDE_MENU_WITH + 47);

        list = (ListView) findViewById(R.id.favourite_list);

        // The adapter keeps its own copy of the favourites and refreshes it only inside
        // notifyDataSetChanged. Any change to the favourites must call that method, as
        // addEntryToFavourite does, or the list shows stale rows.
        list.setAdapter(new BaseAdapter() {

            private final ArrayList<Entry> favourite = new ArrayList<>();

            // Refilling here before calling super makes getCount and getItem see the new list when
            // the view asks again.
            @Override
            public void notifyDataSetChanged() {
                favourite.clear();
                favourite.addAll(dataManager.favourites());
                super.notifyDataSetChanged();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup container) {
                // Recycles the old row when it is already a RowFavourite, and creates one
                // otherwise.
                RowFavourite view = convertView instanceof RowFavourite ? (RowFavourite) convertView : new RowFavourite(MainActivity.this);
                Entry favouriteEntry = (Entry) getItem(position);
                view.setModel(favouriteEntry);

                return view;
            }

            @Override
            public Object getItem(int position) {
                return favourite.get(position);
            }

            @Override
            public int getCount() {
                return favourite.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        });
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        UiUtils.fixPositionTopLeft(list, 20, 0);

        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(toAndroidLength(8));


        ((ViewGroup.MarginLayoutParams) list.getLayoutParams()).bottomMargin = toAndroidLength(30);


        ImageView favourite_header_icon = (ImageView) findViewById(R.id.favourite_header_icon);
        UiUtils.fixViewSize(favourite_header_icon, 60, 60);
        ((ViewGroup.MarginLayoutParams) favourite_header_icon.getLayoutParams()).leftMargin = toAndroidLength(10);
        ((ViewGroup.MarginLayoutParams) favourite_header_icon.getLayoutParams()).rightMargin = toAndroidLength(20);
        TextView favourite_header_name = ((TextView) findViewById(R.id.favourite_header_name));
        UiUtils.fixFont(favourite_header_name, Typefaces.createMulticolore(this), 26, android.R.color.black, this);
        favourite_header_name.setTextColor(Color.parseColor("#fc5545"));


        /**
         *Search View
         */
        findViewById(R.id.search).setVisibility(View.GONE);

        fixBackButton(findViewById(R.id.btn_hide_search));

        View search_header = findViewById(R.id.search_header);

        UiUtils.fixPositionTopLeft(search_header, 0, 10);
        ((ViewGroup.MarginLayoutParams) search_header.getLayoutParams()).rightMargin = toAndroidLength(SIDE_MENU_WITH + 47);

        // Three paths start a search so that every keyboard works: a newline typed into the text,
        // the editor's search action, and a hardware Enter key. Each reads the current text and
        // calls search().
        final EditText search_keyword = (EditText) findViewById(R.id.search_keyword);
        search_keyword.setImeActionLabel(getResources().getString(R.string.search_title), EditorInfo.IME_ACTION_SEARCH);
        search_keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Exactly one new character, with nothing replaced, is how a single keystroke
                // shows up. Pasted text or deletions never reach the newline check.
                if (before == 0 && count == 1) {

                    if (charSequence.charAt(start) == '\n') {

                        // a new line means the user pressed enter; remove it and search.
                        Editable text = search_keyword.getText();
                        // The newline is removed before searching, so the keyword saved in
                        // currentKeyword holds no line break.
                        text.replace(start, start + 1, "");
                        search(search_keyword.getText().toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Any editor action runs the search and is consumed, whatever its actionId.
        search_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                EditText txtSearch = (EditText) findViewById(R.id.search_keyword);
                search(txtSearch.getText().toString());

                return true;
            }


        });
        // Enter is consumed on both down and up, but the search runs only on ACTION_DOWN. A single
        // press therefore searches once, and the up event does not reach other handlers.
        search_keyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // do the search here, once, on key down. Return true if consumed.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        EditText txtSearch = (EditText) findViewById(R.id.search_keyword);
                        search(txtSearch.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });


        UiUtils.fixFont(search_keyword, Typefaces.createDefaultRegular(this), 28, android.R.color.black, this);

        View search_button = findViewById(R.id.search_button);
        search_button.setClickable(true);
        search_button.setOnClickListener(this);

        UiUtils.fixViewSize(search_button, 88, 88);
        ((ViewGroup.MarginLayoutParams) search_button.getLayoutParams()).leftMargin = toAndroidLength(10);


        list = (ListView) findViewById(R.id.search_list);

        UiUtils.fixPositionTopLeft(list, 20, 0);

        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(toAndroidLength(8));


        ((ViewGroup.MarginLayoutParams) list.getLayoutParams()).bottomMargin = toAndroidLength(30);


        RecyclerView search_recycler = (RecyclerView) findViewById(R.id.search_recycler);
        UiUtils.fixPositionTopLeft(search_recycler, 20, 0);

        // A vertical divider between search results in the RecyclerView that onPostExecute fills.
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);


        search_recycler.addItemDecoration(itemDecorator);
        ((ViewGroup.MarginLayoutParams) search_recycler.getLayoutParams()).bottomMargin = toAndroidLength(30);


        findViewById(R.id.entry).setVisibility(View.GONE);
        fixBackButton(findViewById(R.id.btn_hide_entry));

        UiUtils.fixViewSize(findViewById(R.id.entry_added_to_favourite_confirmation), 604, 264);

        View entry_header = findViewById(R.id.entry_header);
        UiUtils.fixViewSize(entry_header, 280, 80);
        UiUtils.fixPositionTopLeft(entry_header, 0, 10);

        ImageView entry_header_icon = (ImageView) findViewById(R.id.entry_header_icon);
        UiUtils.fixViewSize(entry_header_icon, 60, 60);
        ((ViewGroup.MarginLayoutParams) entry_header_icon.getLayoutParams()).leftMargin = toAndroidLength(10);
        ((ViewGroup.MarginLayoutParams) entry_header_icon.getLayoutParams()).rightMargin = toAndroidLength(8);
        TextView entry_header_name = ((TextView) findViewById(R.id.entry_header_name));

        entry_header_name.setPadding(toAndroidLength(8), 0, toAndroidLength(8), 0);
        UiUtils.fixFont(entry_header_name, Typefaces.createDefaultBold(this), 28, android.R.color.black, this);


        TextView entry_title = (TextView) findViewById(R.id.entry_title);
        entry_title.setPadding(toAndroidLength(8), 0, toAndroidLength(8), 0);
        UiUtils.fixFont(entry_title, Typefaces.createDefaultBold(this), 33, android.R.color.white, this);
        ((ViewGroup.MarginLayoutParams) entry_title.getLayoutParams()).leftMargin = toAndroidLength(4);
        ((ViewGroup.MarginLayoutParams) entry_title.getLayoutParams()).rightMargin = toAndroidLength(SIDE_MENU_WITH + 47);

        ((ViewGroup.MarginLayoutParams) findViewById(R.id.entry_left_side).getLayoutParams()).topMargin = toAndroidLength(ENTRY_LEFT_SIDE_MENU_MARGIN_TOP);

        // The four left-side entry buttons share one size and all go to onClick. fixEntryButtons
        // later sets their images and whether they are enabled.
        for (int entry_left_side_btn : new int[]{
                R.id.entry_left_side_info_btn,
                R.id.entry_left_side_contact_btn,
                R.id.entry_left_side_menu_btn,
                R.id.entry_left_side_map_btn
        }) {
            View entry_btn = findViewById(entry_left_side_btn);
            UiUtils.fixViewSize(entry_btn, ENTRY_LEFT_SIDE_BUTTON_SIZE, ENTRY_LEFT_SIDE_BUTTON_SIZE);

            entry_btn.setClickable(true);
            entry_btn.setOnClickListener(this);

            // Only the contact and menu buttons get a top margin. The first (info) and last (map)
            // buttons sit flush against the ends of the column.
            if ((entry_left_side_btn != R.id.entry_left_side_info_btn) && (entry_left_side_btn != R.id.entry_left_side_map_btn)) {
                ((ViewGroup.MarginLayoutParams) entry_btn.getLayoutParams()).topMargin = toAndroidLength(ENTRY_BUTTONS_MARGIN);
            }

        }


        View entry_image_scroll_indicator = findViewById(R.id.entry_image_scroll_indicator);
        {
            UiUtils.fixViewSize(entry_image_scroll_indicator, 98, 84);
            ((ViewGroup.MarginLayoutParams) entry_image_scroll_indicator.getLayoutParams()).bottomMargin = toAndroidLength(25);
        }

        // The right-side buttons all get a bottom margin of ENTRY_BUTTONS_MARGIN. The navigate
        // button, last in the column, gets half of the converted margin: for 36 units that is 0.5
        // × toAndroidLength(36).
        for (int entry_btn_id : new int[]{
                R.id.entry_booking_com_btn,
                R.id.entry_rate_btn,
                R.id.entry_favourite_btn,
                R.id.entry_navigate_btn,
        }) {
            View entry_btn = findViewById(entry_btn_id);
            UiUtils.fixViewSize(entry_btn, ENTRY_LEFT_SIDE_BUTTON_SIZE, ENTRY_LEFT_SIDE_BUTTON_SIZE);
            if (entry_btn_id != R.id.entry_navigate_btn) {
                ((ViewGroup.MarginLayoutParams) entry_btn.getLayoutParams()).bottomMargin = toAndroidLength(ENTRY_BUTTONS_MARGIN);
            } else {
                ((ViewGroup.MarginLayoutParams) entry_btn.getLayoutParams()).bottomMargin = (int) (0.5 * toAndroidLength(ENTRY_BUTTONS_MARGIN));
            }
            entry_btn.setClickable(true);
            entry_btn.setOnClickListener(this);
        }

        // At this point currentEntry is normally null, so the booking button starts INVISIBLE.
        // showEntry() sets both buttons again for each entry.
        findViewById(R.id.entry_booking_com_btn).setVisibility(currentEntry != null && currentEntry.haasBookingCom() ? View.VISIBLE : View.INVISIBLE);
        // With no entry loaded, UNDEFINED_RATING (0) is passed as the category id to
        // isRatingSupported.
        findViewById(R.id.entry_rate_btn).setVisibility(isRatingEnabled(currentEntry == null ? UNDEFINED_RATING : currentEntry.getCategoryId()) ? View.VISIBLE : View.INVISIBLE);

        {
            UiUtils.fixViewSize(findViewById(R.id.entry_rating_modal), 604, 264);
            for (int starId : new int[]{
                    R.id.star1,
                    R.id.star2,
                    R.id.star3,
                    R.id.star4,
                    R.id.star5,
            }) {

                View star = findViewById(starId);
                UiUtils.fixViewSize(star, 88, 81);
                ((ViewGroup.MarginLayoutParams) star.getLayoutParams()).leftMargin = toAndroidLength(5);
                ((ViewGroup.MarginLayoutParams) star.getLayoutParams()).rightMargin = toAndroidLength(5);
                star.setClickable(true);
                star.setOnClickListener(this);
            }


            View btn_rating_submit = findViewById(R.id.btn_rating_submit);
            UiUtils.fixViewSize(btn_rating_submit, 202, 44);
            ((ViewGroup.MarginLayoutParams) btn_rating_submit.getLayoutParams()).rightMargin = toAndroidLength(60);
            ((ViewGroup.MarginLayoutParams) btn_rating_submit.getLayoutParams()).bottomMargin = toAndroidLength(20);
            btn_rating_submit.setClickable(true);
            btn_rating_submit.setOnClickListener(this);

            View btn_rating_close = findViewById(R.id.btn_rating_close);
            UiUtils.fixViewSize(btn_rating_close, 202, 44);
            ((ViewGroup.MarginLayoutParams) btn_rating_close.getLayoutParams()).leftMargin = toAndroidLength(60);
            ((ViewGroup.MarginLayoutParams) btn_rating_close.getLayoutParams()).bottomMargin = toAndroidLength(20);
            btn_rating_close.setClickable(true);
            btn_rating_close.setOnClickListener(this);
        }

        int p = toAndroidLength(10);
        findViewById(R.id.entry_modal_info).setPadding(p, p, p, p);

        View entry_modal_info_close = findViewById(R.id.entry_modal_info_close);
        UiUtils.fixViewSize(entry_modal_info_close, 35, 37);
        entry_modal_info_close.setClickable(true);
        entry_modal_info_close.setOnClickListener(this);
        UiUtils.fixFont((TextView) findViewById(R.id.entry_modal_info_title), Typefaces.createDefaultRegular(this), 33, android.R.color.white, this);

        WebView entry_modal_info_content = ((WebView) findViewById(R.id.entry_modal_info_content));
        entry_modal_info_content.setBackgroundColor(android.R.color.transparent);

        p = toAndroidLength(10);
        findViewById(R.id.entry_modal_contact).setPadding(p, p, p, p);

        View entry_modal_contact_close = findViewById(R.id.entry_modal_contact_close);
        UiUtils.fixViewSize(entry_modal_contact_close, 35, 37);
        entry_modal_contact_close.setClickable(true);
        entry_modal_contact_close.setOnClickListener(this);
        UiUtils.fixFont((TextView) findViewById(R.id.entry_modal_contact_title), Typefaces.createDefaultRegular(this), 33, android.R.color.white, this);


        p = toAndroidLength(10);
        findViewById(R.id.entry_modal_menu).setPadding(p, p, p, p);

        fixBackButton(findViewById(R.id.entry_modal_menu_close));

        // Map setup runs off the main thread so the map fragments' setup does not block
        // onPostCreate. A daemon thread does not keep the process alive. reloadMap, showMap and
        // showEntryMap create the manager themselves if this thread has not finished yet.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                initializeMap();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sizes a back button to BACK_BUTTON_SIZE, places it 20 units from the top and 40 from the
     * left, and sends its taps to onClick, which maps each id to a hide method.
     */
    private void fixBackButton(View backButton) {
        UiUtils.fixViewSize(backButton, BACK_BUTTON_SIZE, BACK_BUTTON_SIZE);
        UiUtils.fixPositionTopLeft(backButton, 20, 40);

        backButton.setClickable(true);
        backButton.setOnClickListener(this);
    }

    /**
     * Deep links that arrive while the activity is alive take the same path as the launch intent.
     * The previousUrl check in handleIntent skips a repeat.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }


    /**
     * Builds fixed deep-link URLs on the app scheme for each MOCK_URL kind. The default case
     * returns the same URL as SHOW_SUBCATEGORY_NESTED.
     */
    public String generateMockUrl(MOCK_URL mock_type) {
        switch (mock_type) {
            case SHOW_CATEGORY:
                return (getString(R.string.deep_linking_app_scheme) + "://showCategory?categoryId=-3");
            case SHOW_SUBCATEGORY:
                return (getString(R.string.deep_linking_app_scheme) + "://showCategory?categoryId=-3&subcategoryId=103");
            case SHOW_SUBCATEGORY_WITH_NESTED:
                return (getString(R.string.deep_linking_app_scheme) + "://showCategory?categoryId=-5&subcategoryId=74");
            case SHOW_SUBCATEGORY_NESTED:
                return (getString(R.string.deep_linking_app_scheme) + "://showCategory?categoryId=-5&subcategoryId=74&subcategoryId=470");
            default:
                return (getString(R.string.deep_linking_app_scheme) + "://showCategory?categoryId=-5&subcategoryId=74&subcategoryId=470");


        }
    }

    /**
     * Parses a deep link and opens the section it names. AppUrlCall splits the URL into a method
     * and query parameters. Methods payments, search, showCategory and show are handled, and any
     * other method is ignored. Any exception, including a bad integer in a parameter, is caught
     * and reported, so a malformed link leaves the current screen as it is.
     */
    private void handleIntent(Intent intent) {
        final String dataUrl;
        try {
            dataUrl = intent.getDataString();
            // A URL is accepted if it starts with the app's own scheme, or if it contains both the
            // app-link host and the app-link prefix.
            if ((dataUrl != null) && (dataUrl.startsWith(getApplicationContext().getString(R.string.deep_linking_app_scheme))
                    || (dataUrl.contains(getApplicationContext().getString(R.string.app_link_host)) && dataUrl.contains(getApplicationContext().getString(R.string.app_link_prefix)))
            )) {

                // Repeats of the last handled URL are dropped. previousUrl is set before dispatch,
                // so a link that fails midway is not retried when it arrives again.
                if ((previousUrl != null) && (previousUrl.equals(dataUrl))) {
                    return;
                }


                previousUrl = dataUrl;
                AppUrlCall call = new AppUrlCall(getBaseContext(), dataUrl);

                if ("payments".equals(call.getMethod())) {
                    showPayments();
                } else if ("search".equals(call.getMethod())) {
                    showSearch();
                    search(call.getQueryParameters().getQuery());
                } else if ("showCategory".equals(call.getMethod())) {
                    String categoryIdString = call.getQueryParameters().getCategoryId();
                    String subCategory = call.getQueryParameters().getSubategoryId();
                    String nestedSubcategoryId = call.getQueryParameters().getSubategoryNestedId();


                    // The most specific ids win. Subcategory plus nested opens that entries list,
                    // a subcategory alone goes through showCategory, and otherwise the category id
                    // is used. Example: subcategoryId 74 with a nested id 470 ends in
                    // showEntriesForCategory(74, 470).
                    if ((subCategory != null) && (nestedSubcategoryId != null)) {
                        int nested = Integer.parseInt(nestedSubcategoryId);
                        showEntriesForCategory(Integer.parseInt(subCategory), nested);
                    } else if (subCategory != null) {
                        showCategory(Integer.parseInt(subCategory));
                    } else if (categoryIdString != null) {
                        showCategory(Integer.parseInt(categoryIdString));
                    }
                } else if ("show".equals(call.getMethod())) {

                    // With both title and message, a dialog is built, and its OK button opens the
                    // entry when an entryId is present. With only an entryId, the entry opens
                    // directly. Both paths delay showEntry by 1000 ms on the decor view.
                    final String title = call.getQueryParameters().getTitle();
                    final String message = call.getQueryParameters().getMessage();

                    final String entryId = call.getQueryParameters().getEntryId();
                    if ((title != null) && (message != null)) {
                        TextView textTitle = new TextView(this);
                        textTitle.setText(title);

                        textTitle.setPadding(10, 10, 10, 10);
                        textTitle.setGravity(Gravity.CENTER);
                        textTitle.setTextSize(23);

                        TextView result = new TextView(this);
                        result.setText(message);
                        result.setPadding(10, 10, 10, 10);
                        result.setGravity(Gravity.CENTER);
                        result.setTextSize(18);


                        final AlertDialog.Builder builder = UiUtils.newAlertDialogBuilder(this);


                        builder.setCustomTitle(textTitle);

                        builder.setView(result);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @SuppressLint("DefaultLocale")
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                                // The entry is looked up only when OK is pressed. A missing entry
                                // or a bad id does nothing, because the exception is swallowed.
                                if (entryId != null) {
                                    try {
                                        final Entry entry = dataManager.entryById(Integer.parseInt(entryId));
                                        if (entry != null) {
                                            getWindow().getDecorView().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        showEntry(entry);
                                                    } catch (Exception exc) {
                                                        //NOP
                                                    }
                                                }
                                            }, 1000);
                                        }
                                    } catch (Exception ignore) {
                                        //NOP
                                    }
                                }
                            }
                        });


                        final AlertDialog alert = builder.create();

                        // The dialog is shown 400 ms after it is built, on a Handler of the
                        // current thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                alert.show();
                            }
                        }, 400);

                    } else if (entryId != null) {
                        // Without title and message, the entry opens directly once the id parses
                        // and the entry exists.
                        try {
                            final Entry entry = dataManager.entryById(Integer.parseInt(entryId));
                            if (entry != null) {
                                getWindow().getDecorView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            showEntry(entry);
                                        } catch (Exception exc) {
                                            //NOP
                                        }
                                    }
                                }, 1000);
                            }
                        } catch (Exception ignore) {
                            //NOP
                        }
                    }
                }
            }
        } catch (Exception exc) {
            // Reported under the label "onCreate" whichever lifecycle method called handleIntent.
            Logger.report(this.getClass(), "onCreate", exc);
        }
    }

    /**
     * Records the keyword for state saving, hides the keyboard, logs the search, then runs the
     * lookup in an AsyncTask. Only one search runs at a time: the previous task is cancelled
     * first, and its result is thrown away.
     */
    private void search(@NonNull String keyword) {
        currentKeyword = keyword;
        UiUtils.hideKeyboard(this, getWindow().getDecorView());
        analyticsManager().onSearch(keyword);

        if (lastSearchTask != null) {
            lastSearchTask.cancel(true);
        }

        // onPreExecute hides the list and shows the progress view. onPostExecute swaps in the
        // RecyclerView with the results, so the ListView stays hidden after any search.
        lastSearchTask = new AsyncTask<String, Void, List<Entry>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ListView list = (ListView) findViewById(R.id.search_list);
                View progress = findViewById(R.id.search_progress);
                list.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Entry> doInBackground(String... params) {

                // The Cancellable passed to DataManager reports this task's own cancelled state,
                // so the search can stop once a newer search has cancelled it.
                final AsyncTask thisTask = this;

                String keyword = params[0];
                List<Entry> entries = dataManager.search(keyword, new Cancellable() {
                    @Override
                    public boolean cancel() {
                        return false;
                    }

                    @Override
                    public boolean isCancelled() {
                        return thisTask.isCancelled();
                    }

                    @Override
                    public boolean isDone() {
                        return false;
                    }
                });

                // A cancelled search returns an empty list instead of sorting results nobody will
                // see.
                if (isCancelled()) {
                    return new ArrayList<>();
                }
                // Results are sorted by Entry's natural ordering, not by the sort-mode comparator
                // used for the entries list.
                Collections.sort(entries);
                return entries;
            }

            @Override
            protected void onPostExecute(final List<Entry> entries) {
                // Clearing the field first means the next search() has nothing to cancel.
                lastSearchTask = null;
                if (isCancelled()) {
                    return;
                }
                super.onPostExecute(entries);
                ListView list = (ListView) findViewById(R.id.search_list);
                RecyclerView recycler = (RecyclerView) findViewById(R.id.search_recycler);
                findViewById(R.id.search_progress).setVisibility(View.GONE);

                // The search results always use the RecyclerView, even when useRecycler is false.
                recycler.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);

                recycler.setLayoutManager(new LinearLayoutManager(getBaseContext(), DividerItemDecoration.VERTICAL, false));

                RecyclerEntriesAdapter adapter = new RecyclerEntriesAdapter();
                adapter.setOnEntryClickListener(new OnEntryClickListener() {
                    @Override
                    public void onEntryClick(@NonNull Entry entry) {
                        // mock category entries lead to their category instead of an entry
                        if (EntryMockCategory.class.isInstance(entry)) {
                            // A mock category result opens a list instead of an entry. A
                            // subcategory above 0 opens its entries, and a nested id of 0 or below
                            // becomes -1 (none). Otherwise the root category panel opens. Example:
                            // subcategory 103 with nested 0 ends in showEntriesForCategory(103,
                            // -1).
                            int category = entry.getRootCategoryId();
                            int subcategory = entry.getCategoryId();
                            int subcategoryNested = entry.getNestedSubcategoryId();
                            if (subcategory > 0) {
                                showEntriesForCategory(subcategory, subcategoryNested <= 0 ? -1 : subcategoryNested);
                            } else {
                                showCategory(category);
                            }
                        } else {
                            showEntry(entry);
                        }


                    }

                    @Override
                    public void startActivity(Intent intent) {
                        MainActivity.this.startActivity(intent);
                    }


                });
                // The search pseudo-category with -1, -1 asks for the banner used on the search
                // screen and not for any real category.
                adapter.setEntries(dataManager.getBanner(getBaseContext(), Constants.SPECIAL_CATEGORY_SEARCH, -1, -1), entries, recycler.getMeasuredWidth(), false, analyticsManager());
                recycler.setAdapter(adapter);
            }
        }.execute(keyword);
    }

    /**
     * Opens a category from the home grid, a deep link, a search result or a restore. With more
     * than one subcategory it fills and shows the subcategory panel with banner and rows. With
     * exactly one it skips to that subcategory's entries. With none or a null list it shows the
     * category's own entries.
     */
    @Override
    public void showCategory(int categoryId) {

        /*
         * Subcategory Panel
         */
        {
            String categoryTitle = dataManager.findCategoryName(categoryId);
            //noinspection SpellCheckingInspection
            String codeCategory = String.valueOf(categoryId);

            /**
             * Analytics for each category show.
             */
            {
                analyticsManager().onShowCategory(this, codeCategory, categoryTitle);

                ContentViewEvent contentViewEvent = (new ContentViewEvent()).putContentName(categoryTitle).putContentType("Category");
                Answers.getInstance().logContentView(contentViewEvent);
            }
            // currentCategoryId is set even when the method goes straight to an entries list, so a
            // saved state keeps the category that was asked for.
            currentSectionShown = SECTION_CATEGORY;
            currentCategoryId = categoryId;
            int color = dataManager.findCategoryColor(categoryId);

            Drawable icon = CategoryManager.getRootCategoryIcon(categoryId);

            hideNestedSubcategories();


            // The subcategory count decides which of the three branches below runs.
            List<DataManager.Subcategory> list = dataManager.findSubcategories(categoryId);

            String title = dataManager.getCategoryTitle(this, categoryId);
            // The banner wrapper's alpha is reset to fully opaque each time before it is refilled.
            if (list != null && list.size() > 1) {
                {
                    findViewById(R.id.subcategories_banner_image_wrapper).setAlpha(1f);
                    View categoryBanner = findViewById(R.id.subcategories_banner_image_wrapper);
                    TextView categoryBannerTitle = (TextView) categoryBanner.findViewById(R.id.subcategories_banner_title);
                    ImageView categoryBannerImage = (ImageView) categoryBanner.findViewById(R.id.subcategories_banner_image);


                    UiUtils.fixFont(categoryBannerTitle, Typefaces.createMulticolore(this), 50, android.R.color.white, this);

                    categoryBannerTitle.setBackgroundColor(color);
                    categoryBanner.setBackgroundColor(color);


                    // Passing -1 for subcategory and nested asks for the root category's own
                    // banner, not one for a subcategory.
                    Banner.UI banner = dataManager.getBanner(this, categoryId, -1, -1);
                    Drawable background = banner == null ? null : banner.getDrawable();


                    // No banner drawable means the ad hook runs instead. A fallback banner is
                    // drawn but its click does nothing, and the ad hook runs too. A real banner is
                    // drawn and made visible.
                    if (background == null) {
                        initAds();
                    } else {

                        if (banner.isFallback()) {
                            categoryBannerImage.setImageDrawable(background);
                            categoryBannerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                            initAds();
                        } else {
                            categoryBannerImage.setImageDrawable(background);
                            findViewById(R.id.subcategories_banner_image_wrapper).setVisibility(View.VISIBLE);
                            categoryBannerImage.setVisibility(View.VISIBLE);

                        }
                    }

                    // In developer mode the category id is shown in brackets before the title, for
                    // example " [5]Beaches".
                    if (PreferencesManager.isDevMode(this)) {
                        categoryBannerTitle.setText(" " + "[" + categoryId + "]" + title);
                    } else {
                        categoryBannerTitle.setText(" " + title);
                    }


                    // Only a banner that carries a Banner object is tappable and logged as shown.
                    // Otherwise a do-nothing listener replaces the one left from the previous
                    // category.
                    if (banner != null && banner.getBanner() != null) {
                        final Banner tappedBanner = banner.getBanner();
                        analyticsManager().onShowBanner(banner.getBanner());
                        categoryBannerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBannerClick(tappedBanner);
                            }
                        });
                        categoryBannerImage.setClickable(true);
                    } else {
                        // Both the clickable flag and the listener are reset, so the tap handler
                        // of an earlier banner cannot fire here.
                        categoryBannerImage.setClickable(false);
                        categoryBannerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }

                }
                {
                    ImageView subcategories_background = (ImageView) findViewById(R.id.subcategories_background);
                    subcategories_background.setImageDrawable(new ColorDrawable(Color.WHITE));
                }

                ((TextView) findViewById(R.id.subcategories_category_title)).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.subcategories_category_icon)).setImageDrawable(icon);
                // The old rows are removed first so rows from the previous category do not stay.
                // Each new RowSubcategoriesEntry sends taps to onClick, which reads its
                // subcategory id.
                LinearLayout listSubcategoryEntries = (LinearLayout) findViewById(R.id.subcategories_container);
                listSubcategoryEntries.removeAllViews();
                for (DataManager.Subcategory subcat : list) {


                    int subcategoryId = subcat.getId();
                    String subcatTitle = subcat.getTitle();

                    dataManager.getCategoryCode(getApplicationContext(), subcategoryId);
                    RowSubcategoriesEntry rowEntry = new RowSubcategoriesEntry(this);


                    rowEntry.setClickable(true);
                    rowEntry.setOnClickListener(this);

                    {
                        Drawable icon2 = dataManager.getSubcategoryImage(getBaseContext(), categoryId, subcategoryId);

                        rowEntry.setModel(subcatTitle, icon2, subcategoryId);
                    }


                    listSubcategoryEntries.addView(rowEntry);


                }
                // Scrolls back to the start so a newly opened category does not keep the old
                // scroll position.
                findViewById(R.id.subcategories_scrollview).scrollTo(0, 0);

                /*
                 * End of Subcategory Panel
                 */
                showSubcategories();
            } else if (list != null && list.size() == 1) {

                //do not show subcategories if there is only one. Just show entries of it.
                showEntriesForCategory(list.get(0).getId(), -1);


            } else {

                // A category with no subcategories lists its own entries, with -1 meaning no
                // nested filter.
                showEntriesForCategory(categoryId, -1);
            }
        }
        /*
         * End of Subcategory Panel
         */

    }

    /**
     * INVISIBLE, not GONE, so the list keeps its layout space and position for the next
     * showNestedSubcategories.
     */
    private void hideNestedSubcategories() {
        ((ListView) findViewById(R.id.nested_subcategories_list)).setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the nested subcategories of categoryId as a list over the subcategory panel. The rows
     * come from a copy whose first item is a mock header carrying the uppercased title. Positions
     * therefore line up with the copy, and the click handler reads copy.get(position) with no
     * offset. A tap on a nested row opens that nested subcategory's entries.
     */
    private void showNestedSubcategories(final int categoryId) {


        currentSubcategory = categoryId;

        currentSectionShown = SECTION_NESTED;

        ContentViewEvent contentViewEvent = (new ContentViewEvent()).putContentName(dataManager.findCategoryName(categoryId)).putContentType("Nested Subcategories");
        Answers.getInstance().logContentView(contentViewEvent);


        final List<SubcategoryNested> nestedSubcategories = dataManager.findNestedsubcategories(categoryId);
        // The root category gives the header its colour. Nested lists take the look of their root.
        final int rootCategoryId = dataManager.findRootCategoryId(categoryId);

        final int categoryColor = dataManager.findCategoryColor(rootCategoryId);

        String title = dataManager.getCategoryTitle(getApplicationContext(), categoryId);


        // The title is uppercased before the developer-mode id prefix is added, so the prefix
        // keeps its own case.
        title = title.toUpperCase();

        if (PreferencesManager.isDevMode(this)) {
            title = "[" + categoryId + "] " + title;
        }

        String headerTitle = title;

        ListView lv = (ListView) findViewById(R.id.nested_subcategories_list);

        // Brought to front so the list draws over the subcategory rows that are already visible.
        lv.bringToFront();

        // the first row is a header with the title of the subcategory
        List<SubcategoryNested> copy = new ArrayList<SubcategoryNested>();
        // The header is an ordinary list item, which is why the adapter and click handler treat
        // position 0 on their own.
        copy.add(SubcategoryNested.mock(headerTitle));
        copy.addAll(nestedSubcategories);

        final List<SubcategoryNested> subNestedSubcategories = copy;
        lv.setAdapter(new ArrayAdapter<SubcategoryNested>(this, android.R.layout.simple_list_item_1, subNestedSubcategories) {
            final int VIEW_TYPE_HEADER = 0;
            final int VIEW_TYPE_NESTED_SUBCATEGORY = 1;


            @Override
            public View getView(int position, View convertView, ViewGroup container) {
                // if view is a header show different type of message.
                if (position == 0) {

                    // Position 0 is styled as a header: fixed size, white text, and the root
                    // category colour as background.
                    TextView nestedSubcategoryHeader = (TextView) super.getView(position, convertView, container);
                    UiUtils.fixViewSize(nestedSubcategoryHeader, 314, 50);
                    UiUtils.fixFont(nestedSubcategoryHeader, Typefaces.createMulticolore(getApplicationContext()), 15, android.R.color.white, getApplicationContext());

                    nestedSubcategoryHeader.setBackgroundColor(categoryColor);


                    return nestedSubcategoryHeader;

                } else {

                    // Nested rows get black text on a white background. The second background call
                    // replaces the first.
                    TextView nestedSubcategoriesListTextView = (TextView) super.getView(position, convertView, container);
                    nestedSubcategoriesListTextView.setBackgroundResource(R.drawable.map_subcategories_background);
                    nestedSubcategoriesListTextView.setBackgroundResource(android.R.color.white);
                    UiUtils.fixFont(nestedSubcategoriesListTextView, Typefaces.createMulticolore(getApplicationContext()), 15, android.R.color.black, getApplicationContext());

                    return nestedSubcategoriesListTextView;


                }
            }


            // Reports a different view type for the header row.
            @Override
            public int getItemViewType(int position) {
                if (position == 0) {
                    return VIEW_TYPE_HEADER;
                } else {

                    return VIEW_TYPE_NESTED_SUBCATEGORY;
                }
            }
        });

        // Position 0 is the mock header and is ignored. Any other position opens entries for this
        // subcategory filtered by the tapped nested id.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // if header item is selected do nothing.
                if (position == 0) {
                    return;
                }

                int nestedCategoryId = subNestedSubcategories.get(position).getId();
                showEntriesForCategory(categoryId, nestedCategoryId);

            }
        });
        lv.setVisibility(View.VISIBLE);
    }


    /**
     * Records the subcategory and nested id in the current fields, logs the view, fills the
     * entries header and then calls loadEntriesListView. That method reads the fields rather than
     * its own arguments, so the order here matters.
     */
    private void showEntriesForCategory(int categoryId, int nestedCategoryId) {

        currentSubcategory = categoryId;
        currentNestedCategory = nestedCategoryId;
        currentSectionShown = SECTION_SUBCATEGORY;
        // The root category chooses the icon set and the header colour.
        int rootCategoryId = dataManager.findRootCategoryId(categoryId);

        Drawable icon = dataManager.getSubcategoryImage(getBaseContext(), rootCategoryId, categoryId);
        int categoryColor = dataManager.findCategoryColor(rootCategoryId);

        String categoryTitle = dataManager.getCategoryTitle(getApplicationContext(), categoryId);

        if (categoryTitle == null) {
            categoryTitle = "";
        }


        // Analytics code "root_sub_nested". Example: root 3, subcategory 103, no nested gives
        // "3_103_-1".
        String codeCategory = rootCategoryId + "_" + categoryId + "_" + nestedCategoryId;

        // With a nested id the title becomes "Subcategory > Nested" before it is uppercased.
        // Without one it is the subcategory title alone.
        String title = (-1 == nestedCategoryId) ? categoryTitle : categoryTitle + " > " + dataManager.getSubcategoryTitle(nestedCategoryId);
        title = title.toUpperCase();
        /**
         * Analytics for each category show.
         */
        {
            analyticsManager().onShowCategory(this, codeCategory, title);

            ContentViewEvent contentViewEvent = (new ContentViewEvent()).putContentName(title).putContentType("Entries of Category");
            Answers.getInstance().logContentView(contentViewEvent);

        }
        ((ImageView) findViewById(R.id.entries_list_category_icon)).setImageDrawable(icon);
        ((TextView) findViewById(R.id.entries_list_category_name)).setTextColor(categoryColor);

        // Developer mode puts the ids in front, for example "[103 > 470]" or "[103]".
        if (PreferencesManager.isDevMode(this)) {
            if (-1 != nestedCategoryId) {
                title = "[" + categoryId + " > " + nestedCategoryId + "]" + title;
            } else {
                title = "[" + categoryId + "]" + title;
            }
        }
        ((TextView) findViewById(R.id.entries_list_category_name)).setText(title);

        // The list must be loaded before the panel is shown and brought to front.
        loadEntriesListView();

        showEntriesList();
    }

    /**
     * Fills the entries list for currentSubcategory and currentNestedCategory. Callers set those
     * fields first. It looks up the root category, fetches the entries, sorts them with
     * Entry.COMPARATOR and gets a banner for the exact root, subcategory and nested triple. It
     * then fills either the RecyclerView or the ListView, depending on useRecycler, and hides the
     * other.
     */
    private void loadEntriesListView() {
        int categoryId = this.currentSubcategory;
        int nestedCategoryId = this.currentNestedCategory;


        int rootCategoryId = dataManager.findRootCategoryId(categoryId);
        // Marks lists whose root category code is "events". This flag only reaches the
        // RecyclerView adapter.
        boolean specialRootCategory = "events".equals(dataManager.getCategoryCode(this, rootCategoryId));

        List<Entry> entries = dataManager.entriesByCategoryId(categoryId, nestedCategoryId);

        // fixSortButtons reloads through here after changing Entry.SORT_MODE, so each reload sorts
        // again.
        Collections.sort(entries, Entry.COMPARATOR);


        // add banner entry for category. This is not the same as the current banner shown on the previous screen.
        final Banner.UI banner = dataManager.getBanner(this, rootCategoryId, categoryId, nestedCategoryId);

        // Both views are fetched, because the path not taken must be hidden.
        RecyclerView recycler = (RecyclerView) findViewById(R.id.entries_list_recycler);
        final ListView list = (ListView) findViewById(R.id.entries_list_list);

        // The RecyclerView path reuses the shared adapter and sets a new click listener on it each
        // time.
        if (useRecycler) {
            recycler.setVisibility(View.VISIBLE);
            recycler.setLayoutManager(new LinearLayoutManager(this, DividerItemDecoration.VERTICAL, false));
            recycler.setHasFixedSize(true);
            recycler.setAdapter(adapter);

            // A tap on a recycled row opens the entry. startActivity is forwarded so the adapter
            // can launch intents itself.
            adapter.setOnEntryClickListener(new OnEntryClickListener() {
                @Override
                public void onEntryClick(@NonNull Entry entry) {
                    showEntry(entry);
                }

                @Override
                public void startActivity(Intent intent) {
                    MainActivity.this.startActivity(intent);
                }


            });
            // The banner, the sorted entries, the measured width, the events flag and the
            // analytics manager go to the adapter in one call.
            adapter.setEntries(banner, entries, recycler.getMeasuredWidth(), specialRootCategory, analyticsManager());
            list.setVisibility(View.GONE);
        } else {
            recycler.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            // The ListView path sets its click handler before the adapter. The handler reads the
            // adapter when tapped, so it always uses the current one.
            list.setDrawSelectorOnTop(true);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View clickedView, int index, long id) {
                    ArrayEntriesAdapter adapter = (ArrayEntriesAdapter) list.getAdapter();
                    // With a banner present, row 0 is the banner and a tap on it runs
                    // onBannerClick.
                    if (index == 0 && adapter.getBanner() != null) {
                        final Banner.UI bannerUI = adapter.getBanner();
                        onBannerClick(bannerUI.getBanner());
                    } else {
                        // the banner, when present, takes the first row
                        Entry entryToBeShown = entries.get(index - ((adapter.getBanner() == null) ? 0 : 1));
                        // Entry rows sit one place below their list index when a banner is
                        // present. Example: with a banner, index 3 opens entries.get(2); without
                        // one, entries.get(3).
                        showEntry(entryToBeShown);
                    }
                }
            });

            // The anonymous adapter supplies the analytics manager and the list's measured width.
            list.setAdapter(new ArrayEntriesAdapter(this, entries, true, banner) {
                @Override
                protected AnalyticsManager analyticsManager() {
                    return MainActivity.this.analyticsManager();
                }

                @Override
                protected int getListWidth() {
                    return list.getMeasuredWidth();
                }

            });
        }

    }


    /**
     * Clearing currentEntry first means a later onSaveInstanceState no longer saves the entry id.
     */
    private void backFromEntry() {

        currentEntry = null;


        hideEntry();
    }

    /**
     * Creates the map manager if needed and then has it drop root categories that are no longer
     * valid.
     */
    public void reloadMap() {
        if (mapManager == null) {
            initializeMap();
        }
        mapManager.keepOnlyValidRootCategories();
    }

    /**
     * The entry map is set INVISIBLE and the entry's side buttons are reset. fixEntryButtons
     * returns at once when no entry is loaded.
     */
    private void hideEntryMap() {

        findViewById(R.id.entry_map).setVisibility(View.INVISIBLE);


        fixEntryButtons(currentEntry, false, false, false);
    }

    /**
     * Shows the map for the given entry on top of everything and records SECTION_MAP. currentEntry
     * must be set; a restore calls showEntry first for that reason.
     */
    public void showEntryMap(@NonNull Entry entry) {

        // Guard on the activity's current entry, not on the argument. The map itself is drawn for
        // the argument.
        if (currentEntry == null) {
            return;
        }
        analyticsManager().onShowEntryMap(this, currentEntry);

        // The entry map is stored as SECTION_MAP, the same value as the main map. Restoring it
        // relies on the saved entry id to tell them apart.
        currentSectionShown = SECTION_MAP;

        if (mapManager == null) {
            initializeMap();
        }

        mapManager.showEntryMap(this, entry);

        findViewById(R.id.entry_map).setVisibility(View.VISIBLE);
        findViewById(R.id.entry_map).setClickable(true);
        findViewById(R.id.entry_map).setOnClickListener(this);
        findViewById(R.id.entry_map).bringToFront();

    }

    /**
     * Marks currentEntryRating. SOURCE retention means the marker exists only in source code.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RatingResId {
    }

    /**
     * Builds the info HTML and sets the four left-side buttons for an entry. A "clicked" flag
     * shows that button's active image and disables it while its modal is open. Otherwise the
     * button is enabled only when the entry has the matching content: information text, contact
     * data, a usable menu file or a map point. The show and hide methods for the modals call it
     * with the right flag.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void fixEntryButtons(final @NonNull Entry entry, boolean infoClicked, boolean contactClicked, boolean menuClicked) {
        if (entry == null) {
            return;
        }
        int categoryId = entry.getCategoryId();

        // Passing dataManager lets the entry resolve its root category. All button icons depend on
        // that root.
        int rootCategoryId = entry.getRootCategoryId(dataManager);

        Drawable icon = CategoryManager.getRootCategoryBtnInfo(rootCategoryId);

        {

            // Information text is HTML. It is cleaned and wrapped before the WebView loads it.
            String informationText = entry.getInformation();
            WebView entry_modal_info_content = (WebView) findViewById(R.id.entry_modal_info_content);
            //Remove the ugly extra space around the “•” and the “–” .


            if (PreferencesManager.isDevMode(this)) {
                if (informationText == null) {
                    informationText = "";
                }
                // Developer mode appends the entry's latest update time in Date.toString() form.
                Date date = new Date(entry.getLatest_update());
                String latestSyncTxt = date.toString();
                informationText += "<br/>" + "Latest Update:" + latestSyncTxt;
            }


            // Each loop repeats until no match is left, because removing one space can bring
            // another into place. Example: "a  </b>" becomes "a </b>" and then "a</b>". The
            // patterns hold no regex metacharacters, so replaceAll matches them literally.
            if (informationText != null) {
                while (informationText.contains(" </")) {
                    informationText = informationText.replaceAll(" </", "</");
                }
                while (informationText.contains(" />")) {
                    informationText = informationText.replaceAll(" />", "/>");
                }
                while (informationText.contains(" >")) {
                    informationText = informationText.replaceAll(" >", ">");
                }
                while (informationText.contains("> ")) {
                    informationText = informationText.replaceAll("> ", ">");
                }
                // The bullet and dash characters become HTML entities, so they display whatever
                // charset the WebView uses.
                informationText = informationText.replaceAll("\u2022", "&bull;");
                informationText = informationText.replaceAll("\u2013", "&ndash;");
                // Each pair of spaces becomes a non-breaking space plus a space, so HTML does not
                // fold the pair into one space.
                informationText = informationText.replaceAll("  ", "&nbsp; ");

            } else {
                informationText = "";
            }

            // The text colour is set to white both in CSS and on the body element.
            String html = "<html><head>"
                    + "<style>"
                    + "body {color: 'white';}"
                    + "</style></head>"
                    + "<body text='white'>"
                    + informationText
                    + "</body></html>";

            // The body is loaded as UTF-8 HTML on every call, including calls that only change a
            // button state.
            entry_modal_info_content.loadData(html, "text/html; charset=UTF-8", null);

        }


        {
            ImageButton btn = (ImageButton) findViewById(R.id.entry_left_side_info_btn);
            // The info button is disabled both while its modal is open and when the entry has no
            // information. The two cases use different images.
            if (infoClicked) {
                btn.setImageResource(R.drawable.entry_left_side_btn_info);
                btn.setEnabled(false);
            } else {
                if (TextUtils.isEmpty(entry.getInformation())) {
                    btn.setImageResource(R.drawable.disabled_entry_left_side_btn_info);
                    btn.setEnabled(false);
                } else {
                    btn.setImageDrawable(icon);
                    btn.setEnabled(true);
                }
            }
        }

        // The contact list is rebuilt on every call, with one row per contact item from the entry.
        final ListView contactContentList = (ListView) findViewById(R.id.contact_content_list);
        contactContentList.setDividerHeight(toAndroidLength(4));

        ((ViewGroup.MarginLayoutParams) contactContentList.getLayoutParams()).topMargin = toAndroidLength(10);

        // Row clicks read from this same list, so positions match the adapter.
        final List<Entry.ContactInfo> contactInfos = entry.getContactInfos(this);

        contactContentList.setAdapter(
                new ArrayAdapter<Entry.ContactInfo>(this, R.layout.entry_contact_info, contactInfos) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        final Entry.ContactInfo item = this.getItem(position);
                        // A recycled row is reused; otherwise the row layout is inflated without
                        // attaching it to the parent.
                        View view = convertView == null ? MainActivity.this.getLayoutInflater().inflate(R.layout.entry_contact_info, parent, false) : convertView;


                        ImageView icon = (ImageView) view.findViewById(R.id.icon);
                        TextView text = (TextView) view.findViewById(R.id.text);
                        UiUtils.fixFont(text, Typefaces.createDefaultRegular(getContext()), 20, android.R.color.white, getContext());

                        icon.setImageResource(item.icon);
                        text.setText(item.value);
                        // The tag keeps the contact item with its row.
                        view.setTag(item);
                        return view;
                    }

                });
        // A contact with an intent launches it, and any failure (such as no app able to handle it)
        // is swallowed. Otherwise its callback runs if present. The tap is logged in both cases.
        contactContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Entry.ContactInfo contact = contactInfos.get(position);
                analyticsManager().onShowEntryContactInfoSelected(entry, contact);
                // The intent takes priority over the callback; a contact with both only launches
                // the intent.
                if (contact.action != null) {
                    try {
                        startActivity(contact.action);
                    } catch (Exception exc) {
                        //NOP
                    }
                } else if (contact.callback != null) {
                    contact.callback.run();
                }
            }
        });


        Drawable icon2 = CategoryManager.getRootCategoryBtnContact(rootCategoryId);

        ImageButton btn = (ImageButton) findViewById(R.id.entry_left_side_contact_btn);
        // The contact button is disabled while its modal is open or when the entry has no contact.
        if (contactClicked) {
            btn.setImageResource(R.drawable.entry_left_side_btn_contact);
            btn.setEnabled(false);
        } else if (!entry.hasContact()) {
            btn.setImageResource(R.drawable.disabled_entry_left_side_btn_contact);
            btn.setEnabled(false);
        } else {
            btn.setImageDrawable(icon2);
            btn.setEnabled(true);
        }

        Drawable iconMenu = CategoryManager.getRootCategoryBtnMenu(rootCategoryId);


        btn = (ImageButton) findViewById(R.id.entry_left_side_menu_btn);

        // The menu button is disabled while the menu modal is open or when the entry has no menu.
        // Otherwise it depends on whether the menu file can be found locally.
        if (menuClicked) {
            btn.setImageResource(R.drawable.entry_left_side_btn_menu);
            btn.setEnabled(false);
        } else if (TextUtils.isEmpty(entry.getMenu())) {
            btn.setImageResource(R.drawable.disabled_entry_left_side_btn_menu);
            btn.setEnabled(false);
        } else {
            ImageView entry_modal_menu_content = (ImageView) findViewById(R.id.entry_modal_menu_content);

            String pdf = entry.getMenu();

            // A file name ending in ".pdf", in any case, is treated as a PDF. It is enabled only
            // when a local URI exists. Any other name is loaded as an image into the menu modal.
            if (pdf.toLowerCase().endsWith(".pdf")) {


                Uri uriFile = dataManager.getUriForLocalPDF(getApplicationContext(), pdf);

                if (uriFile == null) {
                    btn.setImageResource(R.drawable.disabled_entry_left_side_btn_menu);
                    btn.setEnabled(false);
                } else {
                    btn.setImageDrawable(iconMenu);
                    btn.setEnabled(true);
                }

            } else {

                // A null image means the menu file cannot be shown, so the button is disabled.
                Drawable image = dataManager.photoLocalFilename(getApplicationContext(), null, entry.getMenu());

                if (image == null) {
                    btn.setImageResource(R.drawable.disabled_entry_left_side_btn_menu);
                    btn.setEnabled(false);
                } else {
                    btn.setImageDrawable(iconMenu);
                    btn.setEnabled(true);
                    // The image modal content is filled here, before the user opens it, so
                    // showEntryMenu only has to make it visible.
                    entry_modal_menu_content.setVisibility(View.VISIBLE);
                    entry_modal_menu_content.setImageDrawable(image);

                }
            }

        }


        icon = CategoryManager.getRootCategoryBtnGps(rootCategoryId);

        btn = (ImageButton) findViewById(R.id.entry_left_side_map_btn);
        // The map button needs a geographic point; an address alone is not enough.
        if (entry.hasPoint()) {
            btn.setImageDrawable(icon);
            btn.setEnabled(true);
        } else {
            btn.setImageResource(R.drawable.disabled_entry_left_side_btn_gps);
            btn.setEnabled(false);

        }
    }

    /**
     * Opens an entry by id. DataManager's stored copy is what gets shown, so a stale or partial
     * Entry passed in still shows current data. An id with no stored entry does nothing. Entries
     * of the push-notification subcategory that point to another visible entry show a dialog
     * instead of the panel. All other entries reset the modals and rating, fill header, title,
     * buttons and photos, and finish in showEntry().
     */
    public void showEntry(@NonNull final Entry entry) {
        // A missing stored entry returns silently; no state changes.
        final Entry storedEntry = dataManager.findEntryById(entry.getEntryId());
        if (storedEntry == null) {
            return;
        }

        // The caller's entry carries the category context it was reached through. Those ids are
        // copied onto the stored entry, so the header, colour and analytics reflect that context.
        storedEntry.setRootCategoryId(entry.getRootCategoryId()); // important inject root category
        storedEntry.setCategoryId(entry.getCategoryId()); // important inject sub category
        storedEntry.setNestedSubcategoryId(entry.getNestedSubcategoryId());

        // Analytics and the section are recorded before any early return, so the push-notification
        // dialog is logged too.
        analyticsManager().onShowEntry(this, storedEntry);
        currentSectionShown = SECTION_ENTRY;
        {
            ContentViewEvent contentViewEvent = (new ContentViewEvent())
                    .putContentName(storedEntry.getTitle())
                    .putContentType("Entry")
                    .putContentId(this.getString(R.string.app_name) + "_" + storedEntry.getEntryId())
                    .putCustomAttribute("Category", storedEntry.getRootCategoryId(dataManager))
                    .putCustomAttribute("SubcategoryId", storedEntry.getCategoryId())
                    .putCustomAttribute("NestedSubcategoryId", storedEntry.getNestedSubcategoryId());

            Answers.getInstance().logContentView(contentViewEvent);
        }


        // currentEntry is set before the dialog branch, so onSaveInstanceState keeps the
        // notification entry even when its panel is not shown.
        currentEntry = storedEntry;


        // entries of category 442 point to another entry; ask the user before showing it
        if (storedEntry.getCategoryId() == Constants.SUBCATEGORY_ID_PUSH_NOTIFICATIONS
                && storedEntry.getActualEntryId() != 0) {
            // The target entry must exist and must not be hidden (getHidden() != 1). Otherwise the
            // notification entry is shown as a normal entry.
            final int entryId = storedEntry.getActualEntryId();
            final Entry actualEntry = dataManager.findEntryById(entryId);
            // The dialog offers "view entry", which calls showEntry on the target. It also offers
            // email and call buttons, using the notification entry's data first and the target's
            // data when the notification has none.
            if (actualEntry != null && actualEntry.getHidden() != 1) {
                int category = storedEntry.getCategoryId();

                int rootCategory = storedEntry.getRootCategoryId(dataManager);
                Drawable icon2 = dataManager.getSubcategoryImage(getBaseContext(), rootCategory, category);

                AlertDialog.Builder builder = UiUtils.newAlertDialogBuilder(this)
                        .setTitle(storedEntry.getTitle())
                        .setMessage(storedEntry.getInformation())
                        .setIcon(icon2)

                        .setCancelable(true)

                        .setPositiveButton(getString(R.string.view_entry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showEntry(actualEntry);
                            }
                        });
                // The mail link puts a localized subject and body, both URI-encoded, after the
                // address.
                if (storedEntry.getEmail() != null && storedEntry.getEmail().length() > 0) {

                    builder.setNegativeButton(R.string.email, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String email = storedEntry.getEmail();

                            String uriText =
                                    "mailto:" + email +
                                            "?subject=" + Uri.encode(MainActivity.this.getString(R.string.not_action_email_title, MainActivity.this.getString(R.string.app_name)))
                                            + "&body=" + Uri.encode(MainActivity.this.getString(R.string.not_action_email_body, MainActivity.this.getString(R.string.app_name)));

                            Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriText));
                            MainActivity.this.startActivity(emailIntent);

                        }
                    });
                } else if (actualEntry.getEmail() != null && actualEntry.getEmail().length() > 0) {
                    builder.setNegativeButton(R.string.email, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String email = actualEntry.getEmail();

                            String uriText =
                                    "mailto:" + email +
                                            "?subject=" + Uri.encode(MainActivity.this.getString(R.string.not_action_email_title, MainActivity.this.getString(R.string.app_name)))
                                            + "&body=" + Uri.encode(MainActivity.this.getString(R.string.not_action_email_body, MainActivity.this.getString(R.string.app_name)));

                            Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriText));
                            MainActivity.this.startActivity(emailIntent);

                        }
                    });

                }

                // Call buttons open a tel: URI with ACTION_VIEW, which opens the dialer and does
                // not place the call directly.
                if (storedEntry.getPhone_number() != null && storedEntry.getPhone_number().length() > 0) {
                    builder.setNeutralButton(R.string.call, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String telUri = "tel:" + storedEntry.getPhone_number();
                            Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(telUri));
                            MainActivity.this.startActivity(callIntent);
                        }
                    });

                } else if (actualEntry.getPhone_number() != null && actualEntry.getPhone_number().length() > 0) {
                    builder.setNeutralButton(R.string.call, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String telUri = "tel:" + actualEntry.getPhone_number();
                            Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(telUri));
                            MainActivity.this.startActivity(callIntent);
                        }
                    });

                }

                // The dialog replaces the entry panel. The entry itself opens only if the user
                // taps "view entry".
                builder.show();
                return;
            }
        }

        // Every modal from the previous entry is closed and the stars are cleared. A
        // NullPointerException here is ignored so the entry still opens.
        try {
            findViewById(R.id.rating).setVisibility(View.GONE);
            findViewById(R.id.entry_modal_contact).setVisibility(View.GONE);
            findViewById(R.id.entry_modal_info).setVisibility(View.GONE);
            findViewById(R.id.entry_modal_menu).setVisibility(View.GONE);

            // Clears all stars and sets currentEntryRating to UNDEFINED_RATING, so a rating chosen
            // for the previous entry cannot be sent for this one.
            setEntryRating(UNDEFINED_RATING);
        } catch (NullPointerException ignore) {

        }


        // Fix Header of the page
        String title;
        {
            // The header shows the subcategory title uppercased, in the root category's colour,
            // with the subcategory icon.
            int categoryId = storedEntry.getCategoryId();
            title = dataManager.getCategoryTitle(getApplicationContext(), categoryId);
            int rootCategoryId = storedEntry.getRootCategoryId(dataManager);

            int rootColor = dataManager.findCategoryColor(rootCategoryId);
            Drawable icon = dataManager.getSubcategoryImage(getBaseContext(), rootCategoryId, categoryId);

            ((ImageView) findViewById(R.id.entry_header_icon)).setImageDrawable(icon);
            TextView tv = ((TextView) findViewById(R.id.entry_header_name));
            tv.setTextColor(rootColor);
            tv.setText(title.toUpperCase());
        }

        {
            TextView tv = ((TextView) findViewById(R.id.entry_title));
            // The title bar is filled with the root category colour. Developer mode puts the entry
            // id in front.
            tv.setBackgroundColor(dataManager.findCategoryColor(storedEntry.getRootCategoryId(dataManager)));

            String title2 = storedEntry.getTitle();
            if (PreferencesManager.isDevMode(this)) {
                title2 = "[" + storedEntry.getEntryId() + "] " + title2;
            }
            tv.setText(title2);
        }

        // The side buttons start with no modal marked as open.
        fixEntryButtons(storedEntry, false, false, false);

        // Every entry starts at its first photo.
        currentEntryPhotoIndex = 0;
        ImageView entry_image = (ImageView) findViewById(R.id.entry_image);

        // The badge appears only for entries that return true from isMilgranCards, at a fixed 115
        // by 124 size.
        final ImageView entry_milgran_cards_badge = (ImageView) findViewById(R.id.entry_milgran_cards_badge);
        if (storedEntry.isMilgranCards()) {
            UiUtils.fixViewSize(entry_milgran_cards_badge, 115, 124);
            entry_milgran_cards_badge.setVisibility(View.VISIBLE);
        } else {
            entry_milgran_cards_badge.setVisibility(View.GONE);
        }
        // Swipes and the arrow buttons both call slideEntryImage. A left swipe moves to the next
        // photo, a right swipe to the previous one.
        entry_image.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                slideEntryImage(false);
            }

            @Override
            public void onSwipeLeft() {
                slideEntryImage(true);
            }


        });
        findViewById(R.id.entry_image_btn_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideEntryImage(false);
            }
        });
        findViewById(R.id.entry_image_btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideEntryImage(true);
            }
        });
        // The arrows are shown only when there is more than one photo to move through.
        if (storedEntry.getPhotos() != null && storedEntry.getPhotos().size() > 1) {
            findViewById(R.id.entry_image_btn_previous).setVisibility(View.VISIBLE);
            findViewById(R.id.entry_image_btn_next).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.entry_image_btn_previous).setVisibility(View.INVISIBLE);
            findViewById(R.id.entry_image_btn_next).setVisibility(View.INVISIBLE);
        }

        // The first photo is shown when there is one. Otherwise photoLocalFilename is called with
        // null, and DataManager picks the image to show.
        if ((storedEntry.getPhotos() != null) && (storedEntry.getPhotos().size() > currentEntryPhotoIndex)) {
            entry_image.setImageDrawable(dataManager.photoLocalFilename(getApplicationContext(), storedEntry, storedEntry.getPhotos().get(currentEntryPhotoIndex)));
        } else {
            entry_image.setImageDrawable(dataManager.photoLocalFilename(getApplicationContext(), storedEntry, null));
        }

        showEntry();
    }

    /**
     * Moves through the current entry's photos and wraps at both ends. Example with 3 photos: next
     * from index 2 goes to 0, and back from index 0 goes to 2. It does nothing when no entry is
     * loaded or the entry has no photos.
     */
    private void slideEntryImage(boolean nextElseBack) {
        if ((currentEntry != null) && (currentEntry.getPhotos() != null) && (!currentEntry.getPhotos().isEmpty())) {
            if (nextElseBack) {
                if (++currentEntryPhotoIndex >= currentEntry.getPhotos().size()) {
                    currentEntryPhotoIndex = 0;
                }
            } else if (--currentEntryPhotoIndex < 0) {
                // Stepping back from 0 goes to the last index, size - 1.
                currentEntryPhotoIndex = currentEntry.getPhotos().size() - 1;
            }
            ImageView entry_image = (ImageView) findViewById(R.id.entry_image);

            entry_image.setImageDrawable(dataManager.photoLocalFilename(getApplicationContext(), currentEntry, currentEntry.getPhotos().get(currentEntryPhotoIndex)));
        }
    }

    /**
     * The panel consumes every touch, so taps on empty space do not reach panels underneath.
     */
    private void showEntriesList() {
        findViewById(R.id.entries_list).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.entries_list).setVisibility(View.VISIBLE);
        findViewById(R.id.entries_list).bringToFront();
        // The side menu is brought to front again so the panel does not cover it.
        showSideMenu();
    }

    private void hideEntriesList() {
        findViewById(R.id.entries_list).setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the payments app through its URI scheme when any activity can handle it. Otherwise it
     * opens that app's store listing.
     */
    private void showPayments() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("phileas_payment://open"));
        // queryIntentActivities with no flags counts every matching activity; an empty result
        // means the app is not installed.
        if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.phileas.payments")));
        }


    }

    /**
     * Fills the guide info panel from the guide's HTML and shows it over the other panels. It
     * hides search, favourites, useful information, subcategories and the entries list. Links in
     * the text are made clickable.
     */
    private void showInfo() {

        String info = dataManager.getGuideInfo();

        // A null guide text becomes an empty string, so Html.fromHtml always gets a string.
        Spanned guideInfoText = Html.fromHtml(info == null ? "" : info);

        View guideInfo = findViewById(R.id.guide_info);

        TextView text = ((TextView) guideInfo.findViewById(R.id.guide_info_content));

        text.setLinksClickable(true);
        // Linkify.ALL also turns plain addresses, phone numbers and emails in the text into links.
        text.setAutoLinkMask(Linkify.ALL);
        text.setText(guideInfoText);

        analyticsManager().onShowInfo(this);
        currentSectionShown = SECTION_GUIDE_INFO;

        // The map and any open entry are not hidden here; the info panel only covers them by being
        // brought to front.
        hideUsefulInformation();
        hideFavourite();
        hideSearch();

        hideSubcategories();
        hideEntriesList();

        findViewById(R.id.guide_info).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info).bringToFront();
        View btnSettings = findViewById(R.id.btn_settings);
        if (btnSettings != null) {
            btnSettings.setClickable(true);
            btnSettings.setOnClickListener(this);
        }
    }

    /**
     * The guide's social handle is added to a fixed base address, so DataManager must return it
     * with a leading slash.
     */
    private void showGuideInfoFB() {

        String fb = dataManager.getGuideFacebook();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com" + fb)));
    }

    private void showGuideInfoInstagram() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_guides")));
    }

    /**
     * Home is made visible as the guide info panel closes.
     */
    private void hideInfo() {
        findViewById(R.id.home).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info).setVisibility(View.GONE);
    }

    /**
     * Returns to the home grid by hiding every panel except the map and the entry, which other
     * code hides. hideMap itself ends here.
     */
    private void showHome() {

        analyticsManager().onShowHome(this);

        // The section is recorded before the panels change, so saved state points to home.
        currentSectionShown = SECTION_HOME;

        hideInfo();
        hideUsefulInformation();
        hideFavourite();
        hideSearch();

        hideSubcategories();
        hideEntriesList();

        findViewById(R.id.home).setVisibility(View.VISIBLE);
        findViewById(R.id.home).setClickable(true);
        findViewById(R.id.home).setOnClickListener(this);
        showSideMenu();
    }

    /**
     * Brings the subcategory panel to front; showCategory has already filled it.
     */
    private void showSubcategories() {

        findViewById(R.id.subcategories).setVisibility(View.VISIBLE);
        findViewById(R.id.subcategories).setClickable(true);
        findViewById(R.id.subcategories).setOnClickListener(this);
        findViewById(R.id.subcategories).bringToFront();
        showSideMenu();
    }

    private void hideSubcategories() {
        findViewById(R.id.subcategories).setVisibility(View.INVISIBLE);
    }

    /**
     * Static, so the last fix is shared across activity instances and recreations.
     */
    public static Location currentLocation;

    /**
     * Keeps both the raw Location and a LatLng copy. MapManager reads the LatLng through
     * getLatestLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        latestLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Empties the subcategory filters for all root categories; used when the "all" filter is
     * toggled.
     */
    private void resetSelectSpecificSubcategoriesByCategory() {

        selectedSpecificSubcategoriesByCategory.clear();
    }

    /**
     * Slides the subcategory filter panel to the device width, off the right edge, over 400 ms. It
     * stays VISIBLE, so showMapSubcategoryFiltersIfMoreThanOne can slide it back.
     */
    public void hideMapSubcategoryFilters(View view) {
        findViewById(R.id.map_filter_subcategories_wrapper).animate().x(UiUtils.getDeviceWidth(this)).setDuration(400).start();
    }

    /**
     * Maps each map filter button id to its root category constant. MapManager reaches it through
     * the override in initializeMap.
     */
    public static int getCategoryIdByMapFilterBtnId(int mapBtnFilterId) {

        switch (mapBtnFilterId) {

            case R.id.btn_filter_daily:
                return Constants.CATEGORY_ID_DAILY;
            case R.id.btn_filter_energy:
                return Constants.CATEGORY_ID_ENERGY;
            case R.id.btn_filter_events:
                return Constants.CATEGORY_ID_EVENTS;
            case R.id.btn_filter_beach:
                return Constants.CATEGORY_ID_BEACH;
            case R.id.btn_filter_activities:
                return Constants.CATEGORY_ID_ACTIVITIES;
            case R.id.btn_filter_drive:
                return Constants.CATEGORY_ID_DRIVE;
            case R.id.btn_filter_shop:
                return Constants.CATEGORY_ID_SHOP;
            case R.id.btn_filter_drink:
                return Constants.CATEGORY_ID_DRINK;
            case R.id.btn_filter_food:
                return Constants.CATEGORY_ID_FOOD;
            case R.id.btn_filter_sleep:
                return Constants.CATEGORY_ID_SLEEP;
            case R.id.btn_filter_sights:
                return Constants.CATEGORY_ID_SIGHTS;
        }

        // Any id not listed falls back to the activities category.
        return Constants.CATEGORY_ID_ACTIVITIES;
    }

    /**
     * Opens the subcategory filter panel for the root category behind a map filter button. The
     * previous choice for that category is dropped first. With more than one subcategory, a
     * multiple-choice list lets the user pick which subcategories to show, and each tap rebuilds
     * the chosen set and updates the markers. With one subcategory or none, the panel is hidden.
     */
    private void showMapSubcategoryFiltersIfMoreThanOne(int rootCategoryIdFilterId) {


        final int categoryID = getCategoryIdByMapFilterBtnId(rootCategoryIdFilterId);

        // Selecting a filter again starts that category with no chosen subcategories.
        selectedSpecificSubcategoriesByCategory.remove(categoryID);


        final List<DataManager.Subcategory> subcategories = dataManager.findSubcategories(categoryID);


        // A single subcategory needs no filter, so the panel only opens for two or more.
        if ((subcategories != null) && (subcategories.size() > 1)) {

            // getView styles each row from the shared selection map, so rows redrawn while
            // scrolling keep their highlight.
            final ArrayAdapter<DataManager.Subcategory> adapter = new ArrayAdapter<DataManager.Subcategory>(this, android.R.layout.simple_list_item_multiple_choice, subcategories) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
                    final DataManager.Subcategory subcategory = getItem(position);
                    int subcategoryId = subcategory.getId();


                    checkedTextView.setText(subcategory.getTitle());
                    checkedTextView.setCheckMarkDrawable(R.drawable.subcategory_filter_checkmark);
                    checkedTextView.setBackgroundResource(R.drawable.map_subcategories_background);
                    // A chosen subcategory gets the selected colour with white text; any other
                    // gets white with black text.
                    final HashSet<Integer> categories = selectedSpecificSubcategoriesByCategory.get(categoryID);
                    if ((categories != null) && (categories.contains(subcategoryId))) {
                        checkedTextView.setBackgroundResource(R.color.map_subcategory_filter_selected);
                        UiUtils.fixFont(checkedTextView, Typefaces.createMulticolore(getApplicationContext()), 18, android.R.color.white, getApplicationContext());


                    } else {
                        checkedTextView.setBackgroundResource(android.R.color.white);
                        UiUtils.fixFont(checkedTextView, Typefaces.createMulticolore(getApplicationContext()), 18, android.R.color.black, getApplicationContext());

                    }
                    return view;
                }
            };

            final ListView listView = (ListView) findViewById(R.id.map_filter_subcategories);
            listView.setItemsCanFocus(false);
            // Multiple choice lets the ListView track which positions are checked; that state is
            // the source for the selection set.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View clickedView, int position, long id) {

            /*
             * get all subcategories to be filtered by
             */
                    {
                        // The set is rebuilt from the checked positions on each tap, so it always
                        // matches the list's checks.
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        HashSet<Integer> categories = selectedSpecificSubcategoriesByCategory.get(categoryID);

                        if (categories == null) {
                            categories = new HashSet<>();
                            selectedSpecificSubcategoriesByCategory.put(categoryID, categories);
                        }
                        // Clearing the existing set, not replacing it, keeps the same object that
                        // MapManager reads from the shared map.
                        categories.clear();

                        for (int i = 0; i < checked.size(); ++i) {
                            if (checked.valueAt(i)) {
                                int pos = checked.keyAt(i);
                                DataManager.Subcategory subcategory = adapter.getItem(pos);

                                categories.add(subcategory.getId());
                            }
                        }
                    }
                    // The tapped row is styled at once, with 15-unit text. Rows drawn later
                    // through getView use 18.
                    final TextView textGrid = (TextView) clickedView;
                    int subcategoryId = ((DataManager.Subcategory) parent.getAdapter().getItem(position)).getId();
                    HashSet<Integer> categories = selectedSpecificSubcategoriesByCategory.get(categoryID);
                    if ((categories != null) && (categories.contains(subcategoryId))) {
                        textGrid.setBackgroundResource(R.color.map_subcategory_filter_selected);
                        UiUtils.fixFont(textGrid, Typefaces.createMulticolore(getApplicationContext()), 15, android.R.color.white, getApplicationContext());
                    } else {
                        textGrid.setBackgroundResource(android.R.color.white);
                        UiUtils.fixFont(textGrid, Typefaces.createMulticolore(getApplicationContext()), 15, android.R.color.black, getApplicationContext());
                    }
                    // The markers are updated with the new subcategory set right after each tap.
                    mapManager.updateMapMarkers();


                }
            });


            final View mapFilterSubcategories = findViewById(R.id.map_filter_subcategories_wrapper);
            // The width is read before the panel is made visible; the layout starts it INVISIBLE,
            // so it has been measured even before the first opening.
            int filterSubcategoriesWidth = mapFilterSubcategories.getWidth();
            // The panel starts just off the right edge and slides left by its own width. Example:
            // device width 1080 and panel width 300 animate x from 1080 to 780 over 400 ms.
            mapFilterSubcategories.setX(UiUtils.getDeviceWidth(this));
            mapFilterSubcategories.setVisibility(View.VISIBLE);
            mapFilterSubcategories.animate().x(UiUtils.getDeviceWidth(this) - filterSubcategoriesWidth).setDuration(400).start();
        } else {
            // One subcategory or none: the panel is hidden completely.
            findViewById(R.id.map_filter_subcategories_wrapper).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new MapManager from the two map fragments, the progress view and the filter ids.
     * Each call replaces the previous manager, as at startup and after a sync. The anonymous
     * subclass connects the manager to this activity: filter id mapping, the live selection map,
     * latestLocation, UI-thread posting, view lookup and opening entries.
     */
    private void initializeMap() {
        MapFragment map = (MapFragment) getFragmentManager().findFragmentById(R.id.map_main);
        MapFragment entryMap = (MapFragment) getFragmentManager().findFragmentById(R.id.entry_map_main);
        View mapProgress = findViewById(R.id.map_progress);
        // The selection map is handed over by reference, so later changes to the filters reach the
        // manager without rebuilding it.
        mapManager = new MapManager(dataManager, map, entryMap, mapProgress, map_filter_res_ids) {


            @Override
            public int getCategoryIdByMapFilterBtnId(@IdRes int mapFilterId) {
                return MainActivity.getCategoryIdByMapFilterBtnId(mapFilterId);
            }

            @Override
            public Map<Integer, HashSet<Integer>> selectedSpecificSubcategoriesByCategoryId() {
                return selectedSpecificSubcategoriesByCategory;
            }

            @Override
            public LatLng getLatestLocation() {
                return latestLocation;
            }

            // MapManager code can run on the setup thread, so UI work is posted back through the
            // activity.
            @Override
            public void runOnUiThread(Runnable runOnUIthread) {
                MainActivity.this.runOnUiThread(runOnUIthread);
            }

            // A lookup that throws returns null, so the manager must handle missing views.
            @Override
            public View findViewById(@IdRes int view) {
                try {
                    return MainActivity.this.findViewById(view);
                } catch (Exception exc) {
                    return null;
                }
            }

            @Override
            public void showEntry(Entry entry) {
                MainActivity.this.showEntry(entry);
            }
        };

    }

    private MapManager mapManager;

    /**
     * Shows the map for a useful-information service in the entry map container and records it for
     * restore.
     */
    public void showMap(@NonNull RowUsefulInformation.Model usefulInfo) {
        currentSectionShown = SECTION_MAP_USEFUL;
        currentUsefulInfo = usefulInfo;

        {
            ContentViewEvent contentViewEvent = (new ContentViewEvent())
                    .putContentName(usefulInfo.getService())
                    .putContentType("Map of UsefulInformation")
                    .putContentId(this.getString(R.string.app_name) + "_" + usefulInfo.getService());


            Answers.getInstance().logContentView(contentViewEvent);
        }

        // The manager may still be missing if the background setup has not finished, so it is
        // created here.
        if (mapManager == null) {
            initializeMap();
        }
        mapManager.showUsefulInfoMap(this, usefulInfo);

        // The entry map container holds this map too, so the back key and btn_hide_entry_map close
        // it.
        findViewById(R.id.entry_map).setVisibility(View.VISIBLE);
        findViewById(R.id.entry_map).setClickable(true);
        findViewById(R.id.entry_map).setOnClickListener(this);
        findViewById(R.id.entry_map).bringToFront();

    }

    /**
     * Shows the main map with its filters. Root categories that are no longer valid are dropped
     * before the markers are shown.
     */
    private void showMap() {

        analyticsManager().onShowMap(this);

        currentSectionShown = SECTION_MAP;
        if (mapManager == null) {
            initializeMap();
        }
        // Invalid root categories are dropped before show(), so a stale filter never draws
        // markers.
        mapManager.keepOnlyValidRootCategories();
        mapManager.show();

        findViewById(R.id.map).setVisibility(View.VISIBLE);
        findViewById(R.id.map).setClickable(true);
        findViewById(R.id.map).setOnClickListener(this);
        findViewById(R.id.map).bringToFront();
    }

    /**
     * Closing the map always returns to home, not to whatever was shown before the map.
     */
    private void hideMap() {
        findViewById(R.id.map).setVisibility(View.INVISIBLE);
        showHome();
    }

    /**
     * The side menu is brought to front after every panel shown from it, so it stays reachable.
     */
    private void showSideMenu() {
        findViewById(R.id.side_menu).bringToFront();
    }

    /**
     * Shows the useful information list, rebuilding its adapter first so it reflects current data.
     * Panels it could overlap are hidden.
     */
    private void showUsefulInformation() {
        analyticsManager().onShowUsefulInfo(this);

        currentSectionShown = SECTION_INFO;

        // Rebuilding here picks up entries added by a sync since fixSizes first filled the list.
        reloadUsefulInformation();
        {
            String title = "UsefulInformation";
            ContentViewEvent contentViewEvent = (new ContentViewEvent()).putContentName(title).putContentType("Show UsefulInformation").putContentId(title);
            Answers.getInstance().logContentView(contentViewEvent);

        }
        // The map and entry panels are not hidden; bringToFront places this panel above them.
        hideSubcategories();
        hideEntriesList();
        hideFavourite();
        hideSearch();

        findViewById(R.id.useful_information).setVisibility(View.VISIBLE);
        findViewById(R.id.useful_information).setClickable(true);
        findViewById(R.id.useful_information).setOnClickListener(this);
        findViewById(R.id.useful_information).bringToFront();
        showSideMenu();
    }


    /**
     * INVISIBLE keeps the panel's layout, and the next show only flips visibility.
     */
    private void hideUsefulInformation() {
        findViewById(R.id.useful_information).setVisibility(View.INVISIBLE);


    }

    /**
     * Sets a new adapter over DataManager's useful-information entries. The guide's phone prefix
     * is read once and given to every row.
     */
    private void reloadUsefulInformation() {

        // The prefix is final so the adapter rows can use it.
        final String prefix = dataManager.getGuidePhonePrefix();

        final ListView list = (ListView) findViewById(R.id.useful_information_list);
        list.setAdapter(new ArrayAdapter<RowUsefulInformation.Model>(this, R.layout.useful_information_row, dataManager.getUsefulInformationEntries()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only when it already is a RowUsefulInformation.
                RowUsefulInformation row = (convertView instanceof RowUsefulInformation) ? (RowUsefulInformation) convertView : new RowUsefulInformation(getContext());


                row.setModel(this.getItem(position), prefix);

                return row;
            }
        });
    }

    /**
     * Shows the favourites panel. Only search is hidden here; the other panels are covered by
     * bringing favourites to front.
     */
    private void showFavourite() {
        analyticsManager().onShowFavourites(this);


        currentSectionShown = SECTION_FAVORITE;
        findViewById(R.id.favourite).setVisibility(View.VISIBLE);
        // Hiding search also hides the soft keyboard.
        hideSearch();

        findViewById(R.id.favourite).setClickable(true);
        findViewById(R.id.favourite).setOnClickListener(this);
        findViewById(R.id.favourite).bringToFront();
        showSideMenu();
    }


    private void hideFavourite() {
        findViewById(R.id.favourite).setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the search panel above the others and records the section. The previous results stay
     * until a new search runs.
     */
    private void showSearch() {
        currentSectionShown = SECTION_SEARCH;
        findViewById(R.id.search).setVisibility(View.VISIBLE);
        findViewById(R.id.search).setClickable(true);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.search).bringToFront();
        showSideMenu();
    }

    /**
     * The keyboard is hidden first, while the search field is still visible.
     */
    private void hideSearch() {
        UiUtils.hideKeyboard(this, findViewById(R.id.search));

        findViewById(R.id.search).setVisibility(View.INVISIBLE);

    }


    /**
     * The same view action is built for the start and end calls, so the indexing service can pair
     * them.
     */
    public Action getIndexApiAction() {
        return Actions.newView("Main", "https://" + getString(R.string.app_link_host));
    }

    /**
     * Indexes the entry under host + prefix + actual entry id and starts the view action.
     * onHideEntry ends it.
     */
    private void onShowEntry(String entryTitle, int actualEntryId) {
        Indexable.Builder builder = new Indexable.Builder().setName(entryTitle).setUrl("https://" + getString(R.string.app_link_host) + getString(R.string.app_link_prefix) + actualEntryId);
        FirebaseAppIndex.getInstance().update(builder.build());
        FirebaseUserActions.getInstance().start(getIndexApiAction());
    }

    /**
     * Ends the view action that onShowEntry started.
     */
    private void onHideEntry() {
        FirebaseUserActions.getInstance().end(getIndexApiAction());
    }

    /**
     * Makes the entry panel visible and sets the rating, booking and navigate buttons for
     * currentEntry. Callers must set currentEntry first, because the indexing call at the end
     * reads it without a null check.
     */
    private void showEntry() {
        currentSectionShown = SECTION_ENTRY;
        // The rating button appears only for categories where DataManager supports rating; -1 is
        // passed when no entry is loaded.
        findViewById(R.id.entry_rate_btn).setVisibility(isRatingEnabled(currentEntry == null ? -1 : currentEntry.getCategoryId()) ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.entry_booking_com_btn).setVisibility(currentEntry != null && currentEntry.haasBookingCom() ? View.VISIBLE : View.INVISIBLE);

        findViewById(R.id.entry).setVisibility(View.VISIBLE);
        findViewById(R.id.entry).setClickable(true);
        findViewById(R.id.entry).setOnClickListener(this);
        // Navigation needs a non-empty address, so the button is hidden otherwise.
        if (currentEntry != null && currentEntry.getAddress() != null && currentEntry.getAddress().length() > 0) {
            findViewById(R.id.entry_navigate_btn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.entry_navigate_btn).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.entry).bringToFront();

        // The indexing update uses the actual entry id, not the entry id.
        onShowEntry(currentEntry.getTitle(), currentEntry.getActualEntryId());
    }

    /**
     * Ends the indexing view action before the panel is hidden.
     */
    private void hideEntry() {

        onHideEntry();
        findViewById(R.id.entry).setVisibility(View.INVISIBLE);
    }

    /**
     * May be called from any thread; the view changes are posted to the UI thread. The progress
     * view and the sync button swap places, so only one is visible at a time.
     */
    public void setSyncProgressIndicatorVisible(final boolean isVisible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.sync_progress).setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.sync_btn).setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // When a sync finishes, the map manager is rebuilt on a daemon thread so it uses the new
        // data.
        if (!isVisible) {
            // sync finished, rebuild the map with the new data
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    initializeMap();
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Central tap handler. Subcategory rows are told apart by class, and every other view by id.
     * Exceptions are printed, so a failing tap never crashes the activity.
     */
    @Override
    public void onClick(View v) {
        try {
            // A row with more than one nested subcategory opens the nested list. Otherwise any old
            // nested list is hidden and the subcategory's entries open directly.
            if (RowSubcategoriesEntry.class.isInstance(v)) {
                final int subcategoryId = ((RowSubcategoriesEntry) v).getSubcategoryId();
                final List<SubcategoryNested> nestedsubcategories = dataManager.findNestedsubcategories(subcategoryId);

                if (nestedsubcategories != null && nestedsubcategories.size() > 1) {
                    showNestedSubcategories(subcategoryId);

                } else {
                    hideNestedSubcategories();
                    showEntriesForCategory(subcategoryId, -1);
                }
                return;
            } else if (RowEntry.class.isInstance(v)) {
                ((RowEntry) v).getEntry();
            } else {
                // Map filter ids all share one case.
                switch (v.getId()) {
                    case R.id.btn_filter_activities:
                    case R.id.btn_filter_beach:
                    case R.id.btn_filter_daily:
                    case R.id.btn_filter_drink:
                    case R.id.btn_filter_drive:
                    case R.id.btn_filter_energy:
                    case R.id.btn_filter_events:
                    case R.id.btn_filter_food:
                    case R.id.btn_filter_shop:
                    case R.id.btn_filter_sights:
                    case R.id.btn_filter_sleep:
                        // selecting a filter deselects all the others
                        if (!v.isSelected()) {
                            // Tapping an unselected filter clears every filter first, so only one
                            // root category is active at a time. Example: food selected, tap sleep
                            // gives sleep only. Tapping sleep again leaves no filter selected.
                            for (int btnId : map_filter_res_ids) {
                                findViewById(btnId).setSelected(false);
                            }
                        }
                        // A newly selected filter opens its subcategory panel. A deselected one
                        // slides the panel away.
                        v.setSelected(!v.isSelected());
                        if (v.isSelected()) {
                            showMapSubcategoryFiltersIfMoreThanOne(v.getId());
                        } else {
                            hideMapSubcategoryFilters(v);
                        }
                        if (mapManager != null) {
                            mapManager.updateMapMarkers();
                        }
                        break;
                    case R.id.btn_filter_all: {
                        // Counts the selected filters to decide what "all" does.
                        int selectedCount = 0;
                        for (int btnId : map_filter_res_ids) {
                            if (findViewById(btnId).isSelected()) {
                                selectedCount++;
                            }
                        }
                        // "All" selects every filter unless exactly one is selected or "all" is
                        // already on; in those cases it clears them. Examples: 0 selected and all
                        // off selects all; 1 selected clears; 3 selected and all off selects all.
                        boolean selectAll = !(selectedCount == 1 || v.isSelected());
                        // Subcategory choices are cleared for every category, since whole
                        // categories are now on or off.
                        resetSelectSpecificSubcategoriesByCategory();
                        v.setSelected(selectAll);
                        for (int btnId : map_filter_res_ids) {
                            findViewById(btnId).setSelected(v.isSelected());
                        }
                        if (mapManager != null) {
                            mapManager.updateMapMarkers();
                        }
                        hideMapSubcategoryFilters(v);
                        break;
                    }
                    case R.id.sort_distance:

                        // Distance sorting needs either location permission. With neither granted
                        // it asks for both, and onRequestPermissionsResult finishes the switch.
                        if (ActivityCompat.checkSelfPermission(TourGuidesApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(TourGuidesApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_SORT_BY_DISTANCE);


                        } else {
                            // With permission already granted, the switch happens at once;
                            // fixSortButtons then waits for a location fix.
                            Entry.SORT_MODE = Entry.SortMode.DISTANCE;
                            fixSortButtons(true);
                        }

                        break;
                    // Alphabetic sorting needs no location, so the list reloads at once.
                    case R.id.sort_abc:
                        Entry.SORT_MODE = Entry.SortMode.ALPHABETIC;
                        fixSortButtons(true);

                        break;
                    case R.id.guide_info_fb:
                        showGuideInfoFB();
                        break;
                    case R.id.guide_info_instagram:
                        showGuideInfoInstagram();
                        break;
                    case R.id.entry_booking_com_btn:
                        showEntryBookingCom();
                        break;
                    case R.id.entry_rate_btn:
                        showEntryRating();
                        break;
                    case R.id.btn_goto_favourites:
                        showFavourite();
                        break;
                    case R.id.btn_goto_map:
                        showMap();
                        break;
                    case R.id.btn_goto_search:
                        showSearch();
                        break;
                    case R.id.btn_goto_usefull_info:
                        showUsefulInformation();
                        break;
                    case R.id.btn_goto_home:
                        showHome();
                        break;
                    case R.id.btn_rating_submit:
                        submitEntryRating();
                        break;
                    case R.id.btn_rating_close:
                        hideEntryRating();
                        break;
                    case R.id.star1:
                    case R.id.star2:
                    case R.id.star3:
                    case R.id.star4:
                    case R.id.star5:
                        setEntryRating(v.getId());
                        break;
                    case R.id.entry_modal_info_close:
                        hideEntryInfo();
                        break;
                    case R.id.entry_modal_contact_close:
                        hideEntryContact();
                        break;
                    case R.id.entry_modal_menu_close:
                        hideEntryMenu();
                        break;
                    // The entry back button clears currentEntry and hides the entry panel.
                    case R.id.btn_hide_entry:
                        backFromEntry();
                        break;
                    case R.id.btn_hide_entries_list:
                        hideEntriesList();
                        break;
                    case R.id.btn_hide_search:
                        hideSearch();
                        break;
                    case R.id.btn_hide_favourite:
                        hideFavourite();
                        break;

                    // Each hide button only hides its own panel; what was under it shows again.
                    case R.id.btn_hide_subcategories:
                        hideSubcategories();
                        break;
                    case R.id.btn_hide_map:
                        hideMap();
                        break;
                    case R.id.btn_hide_entry_map:
                        hideEntryMap();
                        break;
                    case R.id.btn_hide_useful_information:
                        hideUsefulInformation();
                        break;
                    case R.id.btn_settings:
                        Intent settings = new Intent(this, SettingsActivity.class);
                        startActivity(settings);
                        break;
                    case R.id.guide_info_close:
                        hideInfo();
                        break;
                    case R.id.app_logo:
                        showInfo();
                        break;

                    case R.id.sponsor_logo:
                        showPayments();
                        break;
                    case R.id.entry_navigate_btn:
                        // Opens turn-by-turn navigation for the entry being shown.
                        openGoogleMapNavigationForCurrentEntry();
                        break;
                    case R.id.entry_favourite_btn:
                        addEntryToFavourite();
                        break;
                    case R.id.entry_left_side_info_btn:
                        showEntryInfo();
                        break;
                    case R.id.entry_left_side_contact_btn:
                        showEntryContact();
                        break;
                    case R.id.entry_left_side_menu_btn:
                        showEntryMenu();
                        break;
                    case R.id.entry_left_side_map_btn:
                        // The map button works only while an entry is loaded.
                        if (currentEntry != null) {
                            showEntryMap(currentEntry);
                        }
                        break;
                    // The search button reads the current text, like Enter and the editor action.
                    case R.id.search_button:
                        EditText txtSearch = (EditText) findViewById(R.id.search_keyword);
                        search(txtSearch.getText().toString());
                        break;
                    // Forces an entry update. setSyncProgressIndicatorVisible reports its
                    // progress.
                    case R.id.sync_btn:
                        dataManager.enforceUpdateEntries(this);
                        break;
                    default:
                        break;
                }

            }
        } catch (Exception exc) {
            // Prints the trace and keeps the activity running.
            exc.printStackTrace();
        }
    }

    /**
     * Logs the tap, then opens the entry the banner points to if it exists. Only when there is no
     * such entry does it open the banner's link in a browser. A failure in either step is
     * swallowed.
     */
    private void onBannerClick(Banner banner) {
        analyticsManager().onTapBanner(banner);
        try {

            // Return after showing the entry so the banner's link is not opened too.
            Entry entry = dataManager.findEntryById(banner.getEntryId());
            if (entry != null) {
                showEntry(entry);
                return;
            }
        } catch (Exception e) {

        }
        // An empty or null link means the tap only did the logging.
        try {
            if (banner.getLinkUrl() != null && banner.getLinkUrl().length() > 0) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getLinkUrl())));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the current entry's booking page by adding its path to a fixed base address. It does
     * nothing when no entry is loaded.
     */
    private void showEntryBookingCom() {


        if (currentEntry != null) {
            analyticsManager().onShowEntryBookingCom(currentEntry);
            // getBooking_com must return a path that starts with a slash for the address to form.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.booking.com" + currentEntry.getBooking_com())));
        }
    }

    /**
     * Shows the rating modal. Stars chosen earlier for this entry stay until showEntry resets
     * them.
     */
    private void showEntryRating() {


        findViewById(R.id.entry_rating_modal).setVisibility(View.VISIBLE);
    }

    private void hideEntryRating() {
        findViewById(R.id.entry_rating_modal).setVisibility(View.INVISIBLE);
    }

    /**
     * Sends the chosen rating once per entry. It needs a rating above zero and that DataManager
     * has not recorded this entry as rated. The modal closes whether or not anything is sent.
     */
    private void submitEntryRating() {

        if (currentEntry != null) {
            // The entry and rating are copied into finals because the callback may run after the
            // user moves to another entry or changes the stars.
            final Entry _currentEntry = currentEntry;
            final int _currentEntryRating = currentEntryRating;
            final int entryId = currentEntry.getEntryId();

            // isRatingSent blocks a second rating for the same entry id.
            if ((currentEntryRating > UNDEFINED_RATING) && !dataManager.isRatingSent(entryId)) {
                dataManager.sendRating(getApplicationContext(), currentEntry, currentEntryRating, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _currentEntry.getEntryId();
                            dataManager.markRatingSent(_currentEntry.getEntryId(), _currentEntryRating);
                            if (_currentEntry != null) {
                                _currentEntry.setRating_average(_currentEntryRating);
                            }
                            analyticsManager().onRate(_currentEntry, _currentEntryRating);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        // Closes the modal even when nothing was sent.
        hideEntryRating();
    }

    /**
     * Fills stars up to the chosen one and resets the rest, and sets currentEntryRating to the
     * chosen position. Example: star3 fills star1 and star2 through the last branch and star3
     * through the first, giving a rating of 3; star4 and star5 show the default image.
     * UNDEFINED_RATING (0) matches no star, so all five show default and the rating is 0.
     */
    private void setEntryRating(@IdRes int ratingStarId) {
        @IdRes int[] ratingStars = new int[]{
                R.id.star1,
                R.id.star2,
                R.id.star3,
                R.id.star4,
                R.id.star5
        };
        // stars up to the selected one are filled, the rest are shown as default
        boolean alreadySet = ratingStarId == UNDEFINED_RATING;
        // Only a reset sets the rating to zero here; a star tap sets it in the loop.
        if (ratingStarId == UNDEFINED_RATING) {
            currentEntryRating = UNDEFINED_RATING;
        }

        // Walks the stars in order. Stars before the match are filled, the match sets the rating,
        // and stars after it are reset.
        for (int pos = 0, l = ratingStars.length, ratingStar; pos < l; ++pos) {
            ratingStar = ratingStars[pos];
            ImageView view = ((ImageView) findViewById(ratingStar));

            // pos is 0-based, so the rating is pos + 1.
            if (ratingStar == ratingStarId) {
                view.setImageResource(R.drawable.rating_modal_star);
                currentEntryRating = pos + 1;
                alreadySet = true;
            } else if (alreadySet) {

                // After the match, or on a reset, every star shows the default image.
                view.setImageResource(R.drawable.rating_modal_star_default);
            } else {
                view.setImageResource(R.drawable.rating_modal_star);
            }
        }
    }

    /**
     * Passes the current entry's address, title and coordinates to MapManager to launch
     * navigation; does nothing without an entry.
     */
    private void openGoogleMapNavigationForCurrentEntry() {
        if (currentEntry != null) {
            analyticsManager().onShowEntryGoogleMapNavigation(currentEntry);

            MapManager.showGoogleMapNavigationUrl(this, currentEntry.getAddress(), currentEntry.getTitle(), currentEntry.getLongitude(), currentEntry.getLatitude());
        }
    }

    /**
     * Adds the current entry to favourites, refreshes the favourites adapter and plays a
     * confirmation fade.
     */
    private void addEntryToFavourite() {
        if (currentEntry != null) {
            analyticsManager().onEntryAddToFavourite(currentEntry);
            // The favourites list adapter must be told at once; it only reloads in
            // notifyDataSetChanged.
            dataManager.favourite(currentEntry.getEntryId());
            ((BaseAdapter) ((ListView) findViewById(R.id.favourite_list)).getAdapter()).notifyDataSetChanged();

            // The fade-in takes 1 s. The fade-out starts at 1 s and takes 1 s, so the confirmation
            // is visible for about 2 s.
            int animationDuration = 1000;

            View onAddingFavourite = findViewById(R.id.entry_added_to_favourite_confirmation);
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(animationDuration);

            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setStartOffset(animationDuration);
            fadeOut.setDuration(animationDuration);

            // false lets each animation keep its own interpolator: decelerate in, accelerate out.
            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeIn);
            animation.addAnimation(fadeOut);

            onAddingFavourite.startAnimation(animation);
        }
    }

    /**
     * Only one modal is open at a time: menu and contact are hidden, info is shown, and its button
     * is marked as open.
     */
    private void showEntryInfo() {

        analyticsManager().onShowEntryInfo(this, currentEntry);
        findViewById(R.id.entry_modal_menu).setVisibility(View.GONE);
        findViewById(R.id.entry_modal_contact).setVisibility(View.GONE);
        findViewById(R.id.entry_modal_info).setVisibility(View.VISIBLE);
        // The info button is disabled while the info modal is open.
        fixEntryButtons(currentEntry, true, false, false);
    }

    /**
     * Closing any modal calls fixEntryButtons with all flags false, which enables the buttons
     * again.
     */
    private void hideEntryInfo() {
        findViewById(R.id.entry_modal_info).setVisibility(View.INVISIBLE);
        fixEntryButtons(currentEntry, false, false, false);
    }

    /**
     * Shows the contact modal and hides the other two.
     */
    private void showEntryContact() {


        analyticsManager().onShowEntryContactInfo(this, currentEntry);

        findViewById(R.id.entry_modal_menu).setVisibility(View.GONE);
        findViewById(R.id.entry_modal_contact).setVisibility(View.VISIBLE);
        findViewById(R.id.entry_modal_info).setVisibility(View.GONE);

        fixEntryButtons(currentEntry, false, true, false);
    }

    private void hideEntryContact() {
        findViewById(R.id.entry_modal_contact).setVisibility(View.INVISIBLE);
        fixEntryButtons(currentEntry, false, false, false);
    }

    /**
     * A PDF menu opens in an external viewer when one is available. If not, a dialog offers the
     * store listing of a reader. Any other menu file opens in the image modal that fixEntryButtons
     * filled.
     */
    private void showEntryMenu() {
        analyticsManager().onShowEntryMenu(this, currentEntry);
        String pdf = currentEntry.getMenu();

        // A null menu goes to the image branch.
        if (pdf != null && pdf.toLowerCase().endsWith(".pdf")) {

            // Read permission is granted on the URI so the external viewer can open the local
            // file.
            if (CommonUtils.canDisplayPdf(MainActivity.this)) {
                Uri uriFile = dataManager.getUriForLocalPDF(getApplicationContext(), pdf);

                Intent target = new Intent(Intent.ACTION_VIEW, uriFile);
                target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                MainActivity.this.startActivityForResult(target, 100);


            } else {
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.no_pdf_reader_title).setMessage(R.string.no_pdf_reader_body)
                        .setCancelable(true)
                        .setPositiveButton("Yes, Please", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri
                                        .parse("market://details?id=com.adobe.reader"));
                                MainActivity.this.startActivity(intent);
                            }
                        })

                        .setNegativeButton("No, Thanks", null).show();

            }
        } else {

            // The image was set in fixEntryButtons; this only shows the modal and marks its button
            // as open.
            findViewById(R.id.entry_modal_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.entry_modal_contact).setVisibility(View.GONE);
            findViewById(R.id.entry_modal_info).setVisibility(View.GONE);

            fixEntryButtons(currentEntry, false, false, true);
        }
    }

    /**
     * Hides the menu modal and enables the side buttons again.
     */
    private void hideEntryMenu() {
        findViewById(R.id.entry_modal_menu).setVisibility(View.INVISIBLE);
        fixEntryButtons(currentEntry, false, false, false);
    }

    /**
     * Opens the debug screen from the debug button, which onPostCreate shows only for beta
     * application ids.
     */
    public void showDebug(View v) {
        startActivity(new Intent(this, DebugActivity.class));
    }

    /**
     * Returns false, so onPostCreate hides the sponsor logo.
     */
    private boolean isPaymentEnabled() {
        return false;
    }


    /**
     * Creates the analytics manager on first call with the application context.
     */
    final AnalyticsManager analyticsManager() {
        if (analyticsManager == null) {
            analyticsManager = new AnalyticsManager(getApplicationContext());

        }
        return analyticsManager;
    }

    /**
     * Asks DataManager whether entries of this category can be rated.
     */
    private boolean isRatingEnabled(int categoryId) {
        return dataManager.isRatingSupported(categoryId);
    }

    /**
     * Kinds of test deep link that generateMockUrl builds.
     */
    private enum MOCK_URL {
        SHOW_CATEGORY,
        SHOW_SUBCATEGORY,
        SHOW_SUBCATEGORY_WITH_NESTED,
        SHOW_SUBCATEGORY_NESTED,

    }


    /**
     * Returns true only when a network is connected and an HTTP request to a fixed public URL
     * answers 200 within a 1.5 s connect timeout. Any IOException gives false. It blocks on
     * network I/O, and Android refuses such calls on the main thread.
     */
    public boolean checkActiveInternetConnection() {
        if (isNetworkAvailable()) {
            try {
                @SuppressWarnings("SpellCheckingInspection")
                URL url = new URL("http://www.google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                // Only the connect step has a timeout; reading the response code has none set
                // here.
                urlc.setConnectTimeout(1500);
                urlc.connect();
                return (urlc.getResponseCode() == 200);
            } catch (IOException e) {
                //NOP
            }
        }
        return false;
    }

    /**
     * True only when there is an active network and it reports connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows the special-offers banner only when DataManager reports offers. A tap opens that
     * subcategory's entries with no nested filter.
     */
    private void initSpecialOffersBanner() {
        final View banner = findViewById(R.id.banner_sales);
        if (banner != null) {
            if (dataManager.hasSpecialOffers()) {
                banner.setVisibility(View.VISIBLE);
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEntriesForCategory(Constants.SUBCATEGORY_ID_SPECIAL_OFFERS, -1);
                    }
                });
            } else {
                banner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Converts design units to pixels through UiUtils for this context.
     */
    private int toAndroidLength(float value) {
        return UiUtils.toAndroidLength(this, value);
    }

    /**
     * Asks for notification-policy access once the activity is ready. The result is not used.
     */
    private void requestNotificationPermission() {

        hasGrantedPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY, R.string.permission_notification_explanation_body, NOTIFICATION_PERMISSION_CODE);

    }

    /**
     * Opens this app's details page in system settings as a new task.
     */
    private void showApplicationSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", BuildConfig.APPLICATION_ID, null);
        intent.setData(uri);
        startActivity(intent);
    }


    /**
     * Returns true only when the permission is already granted. Otherwise it asks (behind an
     * explanation dialog if the system says a rationale is needed) and returns false. The real
     * answer arrives later in onRequestPermissionsResult.
     */
    private boolean hasGrantedPermissions(@NonNull final String permission, @StringRes int explanationResId, final int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is needed, the request is sent only if the user accepts the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                new AlertDialog.Builder(this).setTitle(R.string.permission_explanation_title).setMessage(explanationResId).setCancelable(true).setPositiveButton(R.string.permission_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{permission},
                                requestCode);

                    }
                }).show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
            // False means "not yet granted", even though a request may now be pending.
            return false;
        }
        return true;
    }

    /**
     * Only the distance-sort request is handled; the notification request result is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is fine location in the order onClick requests
        // them.
        if (requestCode == REQUEST_CODE_SORT_BY_DISTANCE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Entry.SORT_MODE = Entry.SortMode.DISTANCE;
            fixSortButtons(true);
        }
    }

    /**
     * Back closes the topmost visible layer, checked in a fixed order because several panels can
     * be visible at once. Guide info comes first. Then the entry layers: rating, contact, info,
     * menu, entry map, and finally the entry itself. Then search, entries list, subcategories,
     * useful information, map and favourites. With nothing open, the activity finishes. Other keys
     * go to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Guide info is checked first because showInfo hides several panels but not the entry.
            if (findViewById(R.id.guide_info).getVisibility() == View.VISIBLE) {
                hideInfo();
                handled = true;
            } else if (findViewById(R.id.entry).getVisibility() == View.VISIBLE) {

                // Inside an entry, each back press closes only the first visible modal in this
                // order.
                if (findViewById(R.id.entry_rating_modal).getVisibility() == View.VISIBLE) {
                    hideEntryRating();
                } else if (findViewById(R.id.entry_modal_contact).getVisibility() == View.VISIBLE) {
                    hideEntryContact();
                } else if (findViewById(R.id.entry_modal_info).getVisibility() == View.VISIBLE) {
                    hideEntryInfo();
                } else if (findViewById(R.id.entry_modal_menu).getVisibility() == View.VISIBLE) {
                    hideEntryMenu();
                } else if (findViewById(R.id.entry_map).getVisibility() == View.VISIBLE) {
                    hideEntryMap();
                } else {
                    backFromEntry();
                }
                handled = true;
            } else {
                // Panels are checked from the most specific to the broadest, so back from an
                // entries list returns to its subcategory panel.
                if (findViewById(R.id.search).getVisibility() == View.VISIBLE) {
                    hideSearch();
                    handled = true;
                } else if (findViewById(R.id.entries_list).getVisibility() == View.VISIBLE) {
                    hideEntriesList();
                    handled = true;
                } else if (findViewById(R.id.subcategories).getVisibility() == View.VISIBLE) {
                    hideSubcategories();
                    handled = true;
                } else if (findViewById(R.id.useful_information).getVisibility() == View.VISIBLE) {
                    hideUsefulInformation();
                    handled = true;
                } else if (findViewById(R.id.map).getVisibility() == View.VISIBLE) {
                    hideMap();
                    handled = true;
                } else if (findViewById(R.id.favourite).getVisibility() == View.VISIBLE) {
                    hideFavourite();
                    handled = true;
                } else {
                    // With nothing open, back closes the activity.
                    finish();
                    handled = true;
                }
            }
        }
        // Back is always handled here; other keys go to super.
        if (handled) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The ad hooks have empty bodies, so the calls from onResume, onPause, onPostCreate and
     * showCategory have no effect.
     */
    private void onResumeAds() {
    }

    private void initAds() {
    }

    private void onCreateAds() {
    }

    private void onPauseAds() {
    }


}
