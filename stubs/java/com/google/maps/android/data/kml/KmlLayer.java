// Stand-in for the maps KML layer (drawn by a renderer): reads the KML's Documents, Folders and
// point Placemarks (name, description, coordinates) and adds each point as a marker to the map.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Layer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The feature click listener is stored but never called, unlike the library, which calls it when a
 * feature is tapped.
 */
public class KmlLayer extends Layer {
    private final GoogleMap map;
    private final KmlContainer root = new KmlContainer();

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            Deque<KmlContainer> containers = new ArrayDeque<>();
            containers.push(root);
            KmlPlacemark placemark = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("Document".equals(name) || "Folder".equals(name)) {
                        KmlContainer container = new KmlContainer();
                        containers.peek().containers.add(container);
                        containers.push(container);
                    } else if ("Placemark".equals(name)) {
                        placemark = new KmlPlacemark();
                    } else if (placemark != null && ("name".equals(name) || "description".equals(name))) {
                        placemark.properties.put(name, parser.nextText().trim());
                    } else if (placemark != null && "coordinates".equals(name)) {
                        // Only the first longitude,latitude pair is used, so a line or polygon
                        // becomes one marker at its first point, where the library draws the
                        // shape.
                        String[] lonLat = parser.nextText().trim().split(",");
                        placemark.getMarkerOptions().position(new LatLng(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])));
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("Document".equals(name) || "Folder".equals(name)) {
                        containers.pop();
                    } else if ("Placemark".equals(name) && placemark != null) {
                        containers.peek().placemarks.add(placemark);
                        placemark = null;
                    }
                }
            }
        } finally {
            stream.close();
        }
    }

    public void addLayerToMap() {
        addPlacemarks(root);
    }

    private void addPlacemarks(KmlContainer container) {
        for (KmlPlacemark placemark : container.placemarks) {
            if (placemark.getMarkerOptions().getPosition() != null) {
                map.addMarker(placemark.getMarkerOptions());
            }
        }
        for (KmlContainer child : container.containers) {
            addPlacemarks(child);
        }
    }

    public boolean hasContainers() {
        return root.hasContainers();
    }

    public Iterable<KmlContainer> getContainers() {
        return root.getContainers();
    }
}
