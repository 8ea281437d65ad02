/* Stand-in for com.google.android.maps.GeoPoint of the Google Maps API v1 add-on, which no registry serves. */
package com.google.android.maps;

/**
 * A position in microdegrees, e.g. latitude 55.75 is 55750000.
 */
public class GeoPoint {

    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}
