/* Stand-in for com.google.android.maps.Projection of the Google Maps API v1 add-on, which no registry serves.
 * A web-mercator projection around the stand-in MapView's centre: at zoom z the world is 256 * 2^z pixels
 * wide, and the centre sits in the middle of the view. */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

    static final double TILE_SIZE = 256;

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        double size = Math.scalb(TILE_SIZE, mapView.zoom);
        GeoPoint c = mapView.center;
        out.x = (int) Math.round((x(in.getLongitudeE6()) - x(c.getLongitudeE6())) * size) + mapView.getWidth() / 2;
        out.y = (int) Math.round((y(in.getLatitudeE6()) - y(c.getLatitudeE6())) * size) + mapView.getHeight() / 2;
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double size = Math.scalb(TILE_SIZE, mapView.zoom);
        GeoPoint c = mapView.center;
        double wx = x(c.getLongitudeE6()) + (x - mapView.getWidth() / 2) / size;
        double wy = y(c.getLatitudeE6()) + (y - mapView.getHeight() / 2) / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx * 360 - 180) * 1E6));
    }

    /**
     * Longitude as a fraction of the world's width, 0 at -180 and 1 at 180.
     */
    static double x(int lonE6) {
        return (lonE6 / 1E6 + 180) / 360;
    }

    /**
     * Latitude as a fraction of the world's height, 0 at the top, 0.5 at the equator.
     */
    static double y(int latE6) {
        double sin = Math.sin(Math.toRadians(latE6 / 1E6));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
