/* Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps API v1 add-on, which no registry
 * serves. While enabled, it takes the newest last known location of the enabled providers and marks it with
 * a dot; it has no compass. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {

    private final LocationManager locationManager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean enabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        paint.setColor(0xff3080ff);
    }

    /**
     * @return true if at least one location provider is enabled
     */
    public boolean enableMyLocation() {
        enabled = true;
        return !locationManager.getProviders(true).isEmpty();
    }

    public void disableMyLocation() {
        enabled = false;
    }

    /**
     * @return false: there is no compass
     */
    public boolean enableCompass() {
        return false;
    }

    public void disableCompass() {
    }

    /**
     * @return null while disabled or when no provider knows a location yet
     */
    public GeoPoint getMyLocation() {
        if (!enabled) {
            return null;
        }
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest == null ? null
                : new GeoPoint((int) (newest.getLatitude() * 1E6), (int) (newest.getLongitude() * 1E6));
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint me = getMyLocation();
        if (me != null) {
            Point p = mapView.getProjection().toPixels(me, new Point());
            canvas.drawCircle(p.x, p.y, 8, paint);
        }
    }
}
