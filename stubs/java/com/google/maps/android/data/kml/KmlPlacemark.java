// Stand-in for the maps KML layer (drawn by a renderer): a placemark and its marker.
package com.google.maps.android.data.kml;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.Feature;

public class KmlPlacemark extends Feature {
    private final MarkerOptions markerOptions = new MarkerOptions();

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }
}
