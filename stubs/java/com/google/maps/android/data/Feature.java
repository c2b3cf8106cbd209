// Stand-in for the maps KML layer (drawn by a renderer): a feature and its properties.
package com.google.maps.android.data;

import java.util.HashMap;
import java.util.Map;

public class Feature {
    public final Map<String, String> properties = new HashMap<>();

    public String getProperty(String name) {
        return properties.get(name);
    }
}
