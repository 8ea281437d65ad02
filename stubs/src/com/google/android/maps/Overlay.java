/* Stand-in for com.google.android.maps.Overlay of the Google Maps API v1 add-on, which no registry serves. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    /**
     * The stand-in MapView calls it once per frame, with shadow false.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * @return true if the overlay took the tap, so that overlays below it do not get it
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
