// Stand-in for Google Play services maps (a renderer): map options, kept as given.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public int mapType;
    /**
     * Unset flags read false here; GoogleMapOptions leaves them unset so the map's defaults apply.
     */
    public boolean compass, rotateGestures, tiltGestures, zoomGestures, liteMode;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compass = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
        return this;
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
        return this;
    }
}
