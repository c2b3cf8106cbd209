// Stand-in for Google Play services maps (a renderer): the visible region follows the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** The screen is taken as four 256-pixel tiles wide and high. */
    private static final double SCREEN_TILES = 4;
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        // Zoom 10 gives a square ±0.70°; Play services uses the view size and Mercator instead.
        double half = 360d * SCREEN_TILES / Math.pow(2, camera.zoom) / 2;
        LatLng c = camera.target;
        return new VisibleRegion(new LatLngBounds(new LatLng(c.latitude - half, c.longitude - half),
                new LatLng(c.latitude + half, c.longitude + half)));
    }
}
