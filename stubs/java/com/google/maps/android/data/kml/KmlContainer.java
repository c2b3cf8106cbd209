// Stand-in for the maps KML layer (drawn by a renderer): a Document or Folder of placemarks.
package com.google.maps.android.data.kml;

import java.util.ArrayList;
import java.util.List;

public class KmlContainer {
    final List<KmlPlacemark> placemarks = new ArrayList<>();
    final List<KmlContainer> containers = new ArrayList<>();

    public boolean hasPlacemarks() {
        return !placemarks.isEmpty();
    }

    public Iterable<KmlPlacemark> getPlacemarks() {
        return placemarks;
    }

    public boolean hasContainers() {
        return !containers.isEmpty();
    }

    public Iterable<KmlContainer> getContainers() {
        return containers;
    }
}
