/* Stand-in for com.google.android.maps.OverlayItem of the Google Maps API v1 add-on, which no registry serves. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;
    /**
     * Null means the overlay's default marker.
     */
    Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * The drawable's bounds must already be set, e.g. by ItemizedOverlay.boundCenterBottom.
     */
    public void setMarker(Drawable marker) {
        this.marker = marker;
    }
}
