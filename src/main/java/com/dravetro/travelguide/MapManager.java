/*
 * Shows travel entries as category-pinned markers on a main map, shows one entry or
 * useful-information item on a second detail map, and holds a nested helper for device location
 * updates. show() hands this object to the main map fragment; onMapReady centres the camera,
 * installs click listeners and calls renderVisibleEntries, which runs again after camera moves of
 * 0.1 km or more and on updateMapMarkers. Each render clears the map, reads the selected filter
 * buttons to choose root categories, queries the DataManager for entries in the visible bounds and
 * rebuilds the marker-to-entry lookup that info window clicks use. A shared counter stops an older
 * render once a newer one starts. LocationUpdater works on its own: start() checks location
 * settings before requesting updates, and the host activity passes its pause, resume and activity
 * results to it.
 */
package com.dravetro.travelguide;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Layer;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlPlacemark;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses bind this manager to a host screen: they resolve view ids, post work to the UI
 * thread, map each filter button id to a root category id, report which subcategories are chosen
 * per root category, supply the camera's starting position and open an entry's details.
 */
public abstract class MapManager implements OnMapReadyCallback {
    final MapFragment map;

    final MapFragment entryMap;

    /**
     * Last marker the user tapped on the main map. Because map.clear() drops the old markers on
     * each render, the new marker whose snippet equals this one's reopens its info window.
     */
    private Marker clickedMarker;

    /**
     * Links each entry marker on the main map to its entry so an info window click can open that
     * entry. Every render empties and refills it, and useful-information markers are never added,
     * so their info windows open nothing.
     */
    private final HashMap<Marker, Entry> entryByMarker = new HashMap<Marker, Entry>();

    /**
     * Filled by toMarkerOptions(Entry) for each entry turned into a marker, including on the
     * detail map, and emptied at each main-map render.
     */
    private final HashMap<Entry, MarkerOptions> entryByMarkerOptions = new HashMap<Entry, MarkerOptions>();

    /**
     * Cache for getPinIcon, keyed by root category id; id 0 is the key used for useful-information
     * markers.
     */
    private final Map<Integer, BitmapDescriptor> pinPerRootCategoryId = new HashMap<Integer, BitmapDescriptor>();

    private AsyncTask updateMapMarkers;

    private final Object UPDATE_MAP_MARKERS_LOCK = new Object();

    private long updateMapMarkersCallTimestamp = 0;

    private LatLng previousLocation = null;

    /**
     * Render generation number: each renderVisibleEntries call takes the next value, and a running
     * loop stops once the counter has moved past its own value. Starting at Integer.MIN_VALUE
     * leaves the full int range before the value wraps.
     */
    private final AtomicInteger executionCounter = new AtomicInteger(Integer.MIN_VALUE);

    final DataManager dataManager;

    final View map_progress;

    /**
     * Ids of the filter buttons. Each button's selected state turns a root category on or off, and
     * a button is shown only if its category has entries.
     */
    final int[] map_filter_res_ids;

    public MapManager(DataManager dataManager, MapFragment map, MapFragment entryMap, View map_progress,
                      int[] map_filter_res_ids) {
        this.map_filter_res_ids = map_filter_res_ids;
        this.entryByMarker.clear();
        this.entryByMarkerOptions.clear();
        this.dataManager = dataManager;
        this.map_progress = map_progress;
        this.map = map;
        this.entryMap = entryMap;

        // Spaces the filter buttons with a 4 px left margin. A missing view, or layout params that
        // are not LinearLayout params, throws, and that button is simply skipped.
        for (int map_filter_res_id : map_filter_res_ids) {
            try {
                ((LinearLayout.LayoutParams) findViewById(map_filter_res_id).getLayoutParams()).leftMargin = 4;
            } catch (Exception e) {
                /* Nothing */
            }
        }

        // Hides filter buttons whose category has no entries; the work is posted through
        // runOnUiThread, so it may run after the constructor returns.
        this.keepOnlyValidRootCategories();
    }

    public abstract View findViewById(@IdRes int res_id);

    public abstract void showEntry(Entry entry);

    public abstract void runOnUiThread(Runnable runnable);

    public abstract int getCategoryIdByMapFilterBtnId(@IdRes int view_id);

    public abstract Map<Integer, HashSet<Integer>> selectedSpecificSubcategoriesByCategoryId();

    public abstract LatLng getLatestLocation();

    /**
     * Coordinates go into the URI as latitude then longitude, e.g. lat 48.2, lon 16.3 gives
     * "google.navigation:q=48.2,16.3". The intent is pinned to the Google Maps app package; when
     * no activity resolves it, a web directions URL is opened instead, with the same point encoded
     * as the daddr destination.
     */
    public static void showGoogleMapNavigationUrl(@NonNull Activity activity, String address,
                                                  @NonNull String entryTitle, double lon, double lat) {
        String navigationUrl = "google.navigation:q=" + lat + "," + lon;
        Uri gmmIntentUri = Uri.parse(navigationUrl);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(mapIntent);
        } else {
            Uri webUri = Uri.parse("http://maps.google.com/maps?" +
                    "f=d&daddr=" + Uri.encode(lat + "," + lon) + "&sspn=0.2,0.1&nav=1");
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, webUri);
            activity.startActivity(intent);

        }
    }

    /**
     * Both progress helpers post the visibility change through runOnUiThread rather than touching
     * the view directly.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                map_progress.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                map_progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reached through show(), which passes this object to map.getMapAsync. The progress view is
     * shown at once and hidden only in the nested callback, after the camera and click listeners
     * are set. The first marker render and the camera listener are applied to gmap right away.
     */
    @Override
    public void onMapReady(final GoogleMap gmap) {
        this.showProgress();

        GoogleMapOptions options = new GoogleMapOptions();
        options.mapType(GoogleMap.MAP_TYPE_SATELLITE)
                .compassEnabled(false)
                .rotateGesturesEnabled(false)
                .tiltGesturesEnabled(false);

        // Requests the same fragment's map again to centre on getLatestLocation at zoom 15. It
        // turns on the my-location layer when fine or coarse location is granted and installs the
        // click listeners. Any exception in this setup is dropped, so the progress view still gets
        // hidden below.
        this.map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(getLatestLocation(), 15));
                    if (ActivityCompat.checkSelfPermission(TourGuidesApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(TourGuidesApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                    }
                    // Returning true consumes the click, so the map's default marker handling does
                    // not run. The info window is opened here and the marker is remembered for
                    // later re-renders.
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            clickedMarker = marker;
                            marker.showInfoWindow();
                            return true;
                        }
                    });

                    // Only markers recorded in entryByMarker open an entry; useful-information
                    // markers have no entry and are ignored.
                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            Entry entry = entryByMarker.get(marker);
                            if (entry != null) {
                                showEntry(entry);
                            }
                        }
                    });
                } catch(Exception e) { /*Nothing*/}
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
            }
        });

        this.renderVisibleEntries(gmap);

        // previousLocation changes only when a render happens, so small moves add up. Two 60 m
        // pans give 60 m, which is skipped as under 0.1 km, and then 120 m from the last rendered
        // target, which re-renders.
        gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LatLng latLng = cameraPosition.target;
                // Skip re-rendering when the camera moved less than 0.1 km.
                if(previousLocation != null) {
                    double distanceBetween = CalculationByDistance(MapManager.this.previousLocation, latLng);
                    if(distanceBetween < 0.1) {
                        return;
                    }
                }
                previousLocation = latLng;

                renderVisibleEntries(gmap);
            }
        });

    }

    //approximate distance measurement between two geographical locations
    public double CalculationByDistance(LatLng StartP, LatLng EndP) {
        // Haversine great-circle distance in kilometres on a sphere of radius 6371 km: a is the
        // squared half-chord and c the central angle in radians. Example: two points 0.001° of
        // latitude apart give dLat ≈ 1.745e-5 rad, c ≈ 1.745e-5 and km ≈ 0.111, just over the 0.1
        // km re-render threshold.
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double R = 6371; // km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));

        double km = R * c;

        double meter1 = (km % 1000);
        DecimalFormat newFormat = new DecimalFormat("####");
        int kilometer = Integer.valueOf(newFormat.format(km / 1));
        int meter = Integer.valueOf(newFormat.format(meter1));

        return km;
    }

    /**
     * Rebuilds the markers on the main map for the visible region. It clears the map and lookups,
     * reads which filter buttons are selected, and adds a marker for each useful-information
     * entry. It then queries entries in the current bounds for the selected root categories and
     * adds a marker for each one that passes shouldShowEntryInMap.
     */
    private void renderVisibleEntries(final GoogleMap map) {
        int execution = this.executionCounter.incrementAndGet();
        // Clearing removes every marker, so the lookups are cleared with it; otherwise
        // entryByMarker would keep markers that no longer exist on the map.
        map.clear();
        this.entryByMarkerOptions.clear();
        this.entryByMarker.clear();
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        // selected_root counts the selected buttons; shouldShowEntryInMap treats zero as no filter
        // being active.
        ArrayList<Integer> selected_root_ids = new ArrayList<Integer>();
        int selected_root = 0;

        Map<Integer, Boolean> visibilityByRootCategory = getVisibilityByRootCategory();
        for (Map.Entry<Integer, Boolean> e : visibilityByRootCategory.entrySet()) {
            if (e.getValue()) {
                selected_root_ids.add(e.getKey());
                selected_root++;
            }
        }

        List<RowUsefulInformation.Model>  usefulInformationEntries = dataManager.getUsefulInformationEntries();

        for (RowUsefulInformation.Model usefulInfo : usefulInformationEntries) {
            map.addMarker(toMarkerOptions(usefulInfo));
        }


        EntryIterator it = null;
        Integer[] entries = new Integer[0];

        // Subcategory ids are passed only when exactly one root category is selected. With root 3
        // chosen alone and {7, 9} selected under it, the query gets [3] and [7, 9]; with two or
        // more roots selected, or none, it gets an empty subcategory array.
        if (selected_root_ids.size() == 1) {
            Set<Integer> ids = selectedSpecificSubcategoriesByCategoryId().get(selected_root_ids.get(0));
            if (ids != null) {
                entries = ids.toArray(new Integer[0]);
            }
        }
        it = dataManager.itearateEntries(dataManager, bounds, selected_root_ids.toArray(new Integer[0]), entries);

        // The iterator is closed in finally, which also covers the early return when a newer
        // render has started.
        try {
            for (int i = 0; i < it.count(); i++) {
                Entry entry = it.get(i);
                // A later render, from a camera move or updateMapMarkers, has already cleared the
                // map and taken a new counter value. This one stops so its markers are not mixed
                // into the new set.
                if(execution != this.executionCounter.get()) {
                    // Check if post executions were launched. If a new execution was launched, return.
                    return;
                }

                // A failure on one entry is logged and skipped so the rest of the markers still
                // appear.
                try {
                    if (entry == null) {
                        continue;
                    }

                    if (!shouldShowEntryInMap(entry, selected_root, visibilityByRootCategory)) {
                        continue;
                    }

                    Marker marker = map.addMarker(toMarkerOptions(entry));
                    this.entryByMarker.put(marker, entry);
                    // Matches by snippet because clear() removed the old Marker object; the entry
                    // whose address equals the tapped marker's snippet gets its info window back.
                    Marker infoW = clickedMarker;
                    if (infoW != null && infoW.getSnippet().equals(marker.getSnippet())) {
                        marker.showInfoWindow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            it.close();
        }


    }

    /**
     * Starts the main map; once the map is ready, onMapReady of this object runs.
     */
    public void show() {
        this.map.getMapAsync(this);
    }

    /**
     * Shows one entry on the separate detail map: its marker at zoom 17 with the info window open.
     * If the entry has a local KML file, that file's layer is drawn and the map switches to
     * hybrid. Without location permission, fine and coarse location are requested with
     * REQUEST_CODE_ENABLE_MY_LOCATION.
     */
    public void showEntryMap(@NonNull final Activity activity, @NonNull final Entry entry) {
        this.entryMap.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap gmap) {
                gmap.clear();
                GoogleMapOptions options = new GoogleMapOptions();
                options.mapType(GoogleMap.MAP_TYPE_SATELLITE)
                        .compassEnabled(true)
                        .rotateGesturesEnabled(true)
                        .tiltGesturesEnabled(true)
                        .zoomGesturesEnabled(true)
                        .liteMode(false);
                // Built before the KML layer is added; toMarkerOptions also records the entry in
                // entryByMarkerOptions.
                final MarkerOptions markerOptions = toMarkerOptions(entry);
                if (ActivityCompat.checkSelfPermission(TourGuidesApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(TourGuidesApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    gmap.setMyLocationEnabled(true);
                } else {
                    activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ENABLE_MY_LOCATION);
                }
                // Clicking the info window hides the entry_map view rather than opening the entry.
                gmap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    public void onInfoWindowClick(Marker marker) {
                        findViewById(R.id.entry_map).setVisibility(View.INVISIBLE);
                    }
                });
                gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {

                    }
                });
                // A missing file, unreadable stream or KML parse error is logged, and the entry
                // marker is still shown.
                try {
                    File file = entry.getKmlLocalFile(TourGuidesApplication.getContext());

                    if (file != null) {
                        final KmlLayer layer = new KmlLayer(gmap, new FileInputStream(file), TourGuidesApplication.getContext());
                        layer.addLayerToMap();
                        // fixPlacemarks recurses through each container, so placemarks in nested
                        // containers are reached too.
                        if (layer.hasContainers()) {
                            for (KmlContainer container : layer.getContainers()) {
                                fixPlacemarks(container);
                            }
                        }
                        layer.setOnFeatureClickListener(new Layer.OnFeatureClickListener() {
                            @Override
                            public void onFeatureClick(Feature feature) {
                            }
                        });
                        gmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    }
                } catch (Exception ex) {
                    Log.e("MapManager", "Error loading kml", ex);
                }

                // Posted to the main looper, so the camera move and marker run after this callback
                // returns, once the map has been cleared and any KML layer added.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerOptions.getPosition(), 17));
                        gmap.addMarker(markerOptions).showInfoWindow();
                    }
                });
            }
        });
    }

    /**
     * Fills blank marker titles and snippets of every placemark in this container and its
     * sub-containers. It uses the placemark's name and description properties, or "-" when those
     * are absent, so each KML info window has text. Example: a title of "  " with no name property
     * becomes "-".
     */
    private void fixPlacemarks(@NonNull KmlContainer container) {
        if (container.hasPlacemarks()) {
            for (KmlPlacemark placemark : container.getPlacemarks()) {
                String title = placemark.getMarkerOptions().getTitle();
                String snippet = placemark.getMarkerOptions().getSnippet();
                String name = placemark.getProperty("name");
                String description = placemark.getProperty("description");
                if (title == null || title.trim().length() == 0) {
                    placemark.getMarkerOptions().title(name == null ? "-" : name);
                }
                if (snippet == null || snippet.trim().length() == 0) {
                    placemark.getMarkerOptions().snippet(description == null ? "-" : description);
                }
                Log.i("MapManager", "Title: " + placemark.getMarkerOptions().getTitle() + " Snippet: " + placemark.getMarkerOptions().getSnippet());
            }
        }
        if (container.hasContainers()) {
            for (KmlContainer container_internal : container.getContainers()) {
                fixPlacemarks(container_internal);
            }
        }
    }

    /**
     * Same as showEntryMap for a useful-information item, without a KML layer; the marker uses the
     * service as its title and the location as its snippet.
     */
    public void showUsefulInfoMap(final Activity activity, @NonNull final RowUsefulInformation.Model usefulInfoModel) {
        this.entryMap.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap gmap) {
                gmap.clear();
                GoogleMapOptions options = new GoogleMapOptions();
                options.mapType(GoogleMap.MAP_TYPE_SATELLITE)
                        .compassEnabled(true)
                        .rotateGesturesEnabled(true)
                        .tiltGesturesEnabled(true)
                        .zoomGesturesEnabled(true)
                        .liteMode(false);
                final MarkerOptions markerOptions = toMarkerOptions(usefulInfoModel);
                if (ActivityCompat.checkSelfPermission(TourGuidesApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(TourGuidesApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    gmap.setMyLocationEnabled(true);
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ENABLE_MY_LOCATION);
                }
                gmap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    public void onInfoWindowClick(Marker marker) {
                        findViewById(R.id.entry_map).setVisibility(View.INVISIBLE);
                    }
                });
                gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {

                    }
                });

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerOptions.getPosition(), 17));
                        gmap.addMarker(markerOptions).showInfoWindow();
                    }
                });
            }
        });
    }

    /**
     * Request code for the my-location permission prompts on the detail map;
     * LocationUpdater.onActivityResult also matches it.
     */
    public static final int REQUEST_CODE_ENABLE_MY_LOCATION = 1002;

    /**
     * Maps each filter button's root category id to whether that button is selected. A missing
     * view counts as not selected, and if two buttons share a category, the later button's state
     * is kept.
     */
    private Map<Integer, Boolean> getVisibilityByRootCategory() {
        Map<Integer, Boolean> visibility = new HashMap<Integer, Boolean>();

        for (int id : this.map_filter_res_ids) {
            View view = findViewById(id);
            boolean selected = view != null && view.isSelected();
            visibility.put(this.getCategoryIdByMapFilterBtnId(id), selected);
        }

        return visibility;
    }

    /**
     * total_roots_selected is the count made in renderVisibleEntries; when it is zero no filter is
     * active and the entry is shown without any lookup.
     */
    private boolean shouldShowEntryInMap(Entry entry, int total_roots_selected, Map<Integer, Boolean> visibilityByRootCategory) {
        boolean showInMap = total_roots_selected == 0;

        if (!showInMap) {
            int rootCategoryId = entry.getRootCategoryId(this.dataManager);

            HashSet<Integer> selectableCategoriesByRootCategoryId =
                    this.selectedSpecificSubcategoriesByCategoryId().get(rootCategoryId);

            if (selectableCategoriesByRootCategoryId != null && !selectableCategoriesByRootCategoryId.isEmpty()) {
                selectableCategoriesByRootCategoryId.contains(entry.getCategoryId());
            }
            showInMap = true;
        }

        return showInMap;
    }

    /**
     * Useful-information markers are stored in neither lookup map and use the pin cached under id
     * 0.
     */
    private MarkerOptions toMarkerOptions(RowUsefulInformation.Model usefulInfoModel) {
        LatLng location = new LatLng(usefulInfoModel.getLat(), usefulInfoModel.getLon());
        MarkerOptions markerOptions = new MarkerOptions().position(location);
        markerOptions.title(usefulInfoModel.getService());
        markerOptions.snippet(usefulInfoModel.getLocation());
        markerOptions.icon(getPinIcon(0));
        return markerOptions;
    }

    /**
     * Pins are chosen by the entry's root category, so entries under one top-level category share
     * an icon.
     */
    private MarkerOptions toMarkerOptions(Entry entry) {
        int rootCategoryId = entry.getRootCategoryId(this.dataManager);
        LatLng location = new LatLng(entry.getLatitude(), entry.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions().position(location);
        markerOptions.title(entry.getTitle());
        markerOptions.snippet(entry.getAddress());
        markerOptions.icon(getPinIcon(rootCategoryId));
        this.entryByMarkerOptions.put(entry, markerOptions);
        return markerOptions;
    }

    /**
     * Re-renders the main map's markers on demand, going through getMapAsync so the call is made
     * with the ready GoogleMap instance.
     */
    public void updateMapMarkers() {
        this.map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                renderVisibleEntries(map);
            }
        });
    }

    /**
     * Loads each root category's pin from CategoryManager once and reuses it. A null result is
     * stored too, but it then looks like a miss, so it is fetched again next time.
     */
    private BitmapDescriptor getPinIcon(int rootCategoryId) {
        BitmapDescriptor bitmapDescriptor = this.pinPerRootCategoryId.get(rootCategoryId);

        if (bitmapDescriptor == null) {
            bitmapDescriptor = CategoryManager.getRootCategoryPin(rootCategoryId);
            this.pinPerRootCategoryId.put(rootCategoryId, bitmapDescriptor);
        }

        return bitmapDescriptor;
    }

    /**
     * Called from the constructor and public for later refreshes. A lookup error or a null
     * dataManager counts as no entries, so that button is hidden.
     */
    public void keepOnlyValidRootCategories() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int id : map_filter_res_ids) {
                    View view = findViewById(id);

                    int categoryId = getCategoryIdByMapFilterBtnId(id);
                    boolean hasEntries = false;

                    try {
                        hasEntries = dataManager == null ? false : dataManager.hasEntriesForRootCategoryId(categoryId);
                    } catch (Exception e) {
                        /* Nothing */
                    }
                    if (view != null) {
                        view.setVisibility(hasEntries ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
    }



    /**
     * Wraps the fused location provider. start() checks device location settings, then requests
     * high-accuracy updates every 10 s, at most every 5 s, and passes each fix to
     * onUpdateLocation. Two one-shot runnables report the first success or a failure. A
     * settings-resolution dialog returns its outcome through onActivityResult, so the host
     * activity has to pass its results here.
     */
    public abstract static class LocationUpdater {

        private static final String TAG = LocationUpdater.class.getSimpleName();

        /**
         * Code used in requesting runtime permissions.
         */
        private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

        /**
         * Constant used in the location settings dialog.
         */
        private static final int REQUEST_CHECK_SETTINGS = 0x1;

        /**
         * The desired interval for location updates. Inexact. Updates may be more or less frequent.
         */
        private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

        /**
         * The fastest rate for active location updates. Updates will never be more frequent
         * than this value.
         */
        private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
                UPDATE_INTERVAL_IN_MILLISECONDS / 2;


        /**
         * Provides access to the Fused Location Provider API.
         */
        private FusedLocationProviderClient mFusedLocationClient;

        /**
         * Provides access to the Location Settings API.
         */
        private SettingsClient mSettingsClient;

        /**
         * Stores parameters for requests to the FusedLocationProviderApi.
         */
        private LocationRequest mLocationRequest;

        /**
         * Stores the types of location services the client is interested in using. Used for checking
         * settings to determine if the device has optimal location settings.
         */
        private LocationSettingsRequest mLocationSettingsRequest;

        /**
         * Callback for Location events.
         */
        private LocationCallback mLocationCallback;

        /**
         * Represents a geographical location.
         */
        private Location mCurrentLocation;

        /**
         * Tracks the status of the location updates request.
         */
        private boolean mRequestingLocationUpdates;

        /**
         * Time when the location was updated represented as a String.
         */
        private String mLastUpdateTime;

        /**
         * Callbacks set by start(); the location callback and the failure paths clear them after
         * running, so a later fix or failure does not repeat them.
         */
        private Runnable onLocationUpdatedOnce;
        private Runnable onLocationUpdateFailedOnce;

        /**
         * The location request must exist before buildLocationSettingsRequest reads it, so the
         * order of these calls matters.
         */
        public LocationUpdater(@NonNull Context context) {
            mFusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(context);
            mSettingsClient = LocationServices.getSettingsClient(context);

            createLocationRequest();
            createLocationCallback();
            buildLocationSettingsRequest();
        }

        /*
     * Restarts the location updates if they were being requested, asking for permission when needed.
     */
        public void onResume(@NonNull Activity activity) {
            // Updates restart here only if mRequestingLocationUpdates is still set. Both
            // settings-result paths clear it; stop() keeps it.
            if (mRequestingLocationUpdates) {
                if (checkPermissions(activity)) {
                    this.start(activity, null, null);
                } else {
                    requestPermissions(activity);
                }
            }
        }

        /**
         * Handles the settings dialog opened in start(). RESULT_OK runs the success callback; in
         * the resolution case that callback was wrapped to also call start() again, which rechecks
         * settings and requests updates. RESULT_CANCELED runs the failure callback once. Both
         * results clear the requesting flag.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                // Check for the integer request code originally supplied to startResolutionForResult().
                case REQUEST_CHECK_SETTINGS:
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            Log.i(TAG, "User agreed to make required location settings changes.");
                            mRequestingLocationUpdates = false;
                            if(this.onLocationUpdatedOnce != null) {
                                this.onLocationUpdatedOnce.run();
                            }
                            break;
                        case Activity.RESULT_CANCELED:
                            Log.i(TAG, "User chose not to make required location settings changes.");
                            mRequestingLocationUpdates = false;
                            if(this.onLocationUpdateFailedOnce != null) {
                                this.onLocationUpdateFailedOnce.run();
                                this.onLocationUpdateFailedOnce = null;
                            }
                            break;
                    }
                    break;
                // A result under the detail map's permission code is only logged.
                case REQUEST_CODE_ENABLE_MY_LOCATION:
                    switch (resultCode) {
                        case Activity.RESULT_CANCELED:
                            Log.i(TAG, "User chose not allow location.");
                    }
            }
        }

        public void onPause() {
            stop();
        }

        /**
         * Check if the user has permission for using the geolocation feature.
         */
        private boolean checkPermissions(@NonNull Activity activity) {
            // Only fine location counts here, so a coarse-only grant leads to a new permission
            // request in onResume.
            int permissionState = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            return permissionState == PackageManager.PERMISSION_GRANTED;
        }


        /**
         * Request geolocation permission.
         */
        private void requestPermissions(@NonNull Activity activity) {
            // Both branches request fine location with code 34; the rationale check changes only
            // the log line.
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION);

            if (shouldProvideRationale) {
                Log.i(TAG, "Displaying permission rationale to provide additional context.");
                ActivityCompat.requestPermissions(activity,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS_REQUEST_CODE);
            } else {
                Log.i(TAG, "Requesting permission");
                ActivityCompat.requestPermissions(activity,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS_REQUEST_CODE);
            }
        }

        public abstract void onUpdateLocation(Location location);

        /**
         * Callbacks may be null, since onResume passes null for both, and the null checks below
         * skip them. On success, updates are delivered on the looper of the thread running the
         * success listener and mRequestingLocationUpdates is set. On failure, the status code
         * picks between a resolution dialog and a toast plus the failure callback; other status
         * codes do nothing.
         */
        public void start(@NonNull final Activity activity, @NonNull final Runnable onLocationUpdated, @NonNull final Runnable onLocationUpdateFailed) {
            this.onLocationUpdatedOnce = onLocationUpdated;
            this.onLocationUpdateFailedOnce = onLocationUpdateFailed;

            mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            //noinspection MissingPermission
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                    mLocationCallback, Looper.myLooper());
                            mRequestingLocationUpdates = true;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The settings task fails with an ApiException that carries the status
                            // code; an exception of another type would make this cast throw.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        // Show the dialog by calling startResolutionForResult(), and check the
                                        // result in onActivityResult().
                                        if(onLocationUpdated != null) {
                                            LocationUpdater.this.onLocationUpdatedOnce = new Runnable() {
                                                @Override
                                                public void run() {
                                                    onLocationUpdated.run();
                                                    start(activity, onLocationUpdated, onLocationUpdateFailed);
                                                }
                                            };
                                        }
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException sie) {
                                    }
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    String errorMessage = "Location settings are inadequate, and cannot be " +
                                            "fixed here. Fix in Settings.";
                                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                                    mRequestingLocationUpdates = false;
                                    if(LocationUpdater.this.onLocationUpdateFailedOnce != null) {
                                        LocationUpdater.this.onLocationUpdateFailedOnce.run();
                                        LocationUpdater.this.onLocationUpdateFailedOnce = null;
                                    }
                            }


                        }
                    });
        }

        public void stop() {
            // It is a good practice to remove location requests when the activity is in a paused or
            // stopped state. Doing so helps battery performance and is especially
            // recommended in applications that request frequent location updates.
            if (!mRequestingLocationUpdates) {
                Log.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
                return;
            }

            // The flag stays set, so onResume requests the updates again.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

        /**
         * Uses a {@link LocationSettingsRequest.Builder} to build
         * a {@link LocationSettingsRequest} that is used for checking
         * if a device has the needed location settings.
         */
        private void buildLocationSettingsRequest() {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            mLocationSettingsRequest = builder.build();
        }

        /**
         * Sets up the location request with the update intervals and high accuracy priority.
         */
        private void createLocationRequest() {
            mLocationRequest = new LocationRequest();

            // Sets the desired interval for active location updates. This interval is
            // inexact. You may not receive updates at all if no location sources are available, or
            // you may receive them slower than requested. You may also receive updates faster than
            // requested if other applications are requesting location at a faster interval.
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

            // Sets the fastest rate for active location updates. This interval is exact, and your
            // application will never receive updates faster than this value.
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        /**
         * Creates a callback for receiving location events.
         */
        private void createLocationCallback() {
            // Each result stores the latest fix and its local time string, notifies
            // onUpdateLocation, then runs and clears the one-shot success callback, so only the
            // first fix after start() triggers it.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    mCurrentLocation = locationResult.getLastLocation();
                    mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

                    onUpdateLocation(mCurrentLocation);
                    if(LocationUpdater.this.onLocationUpdatedOnce != null) {
                        LocationUpdater.this.onLocationUpdatedOnce.run();
                        LocationUpdater.this.onLocationUpdatedOnce = null;
                    }
                }
            };
        }
    }
}
