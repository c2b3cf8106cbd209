// Stand-in for the maps KML layer (drawn by a renderer): a layer on a map.
package com.google.maps.android.data;

public abstract class Layer {
    public interface OnFeatureClickListener {
        void onFeatureClick(Feature feature);
    }

    protected OnFeatureClickListener onFeatureClickListener;

    public void setOnFeatureClickListener(OnFeatureClickListener listener) {
        onFeatureClickListener = listener;
    }
}
