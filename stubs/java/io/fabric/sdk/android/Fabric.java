// Stand-in for Fabric (crash and analytics service): keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    public static final List<Kit> KITS = new ArrayList<>();

    /**
     * Every call appends its kits, unlike Fabric, which ignores calls after the first.
     */
    public static synchronized void with(Context context, Kit... kits) {
        KITS.addAll(Arrays.asList(kits));
    }
}
