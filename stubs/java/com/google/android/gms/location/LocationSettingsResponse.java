// Stand-in for Google Play services location (a device): a passed settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
