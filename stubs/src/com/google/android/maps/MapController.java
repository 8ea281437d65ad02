/* Stand-in for com.google.android.maps.MapController of the Google Maps API v1 add-on, which no registry
 * serves. It moves the stand-in MapView's centre and zoom, without animation. */
package com.google.android.maps;

public class MapController {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.requestLayout();
        mapView.invalidate();
    }

    /**
     * @return the zoom level set, kept within 1..21
     */
    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        mapView.requestLayout();
        mapView.invalidate();
        return mapView.zoom;
    }

    /**
     * Picks the closest zoom at which both spans, taken around the current centre, fit in the view.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int lat = mapView.center.getLatitudeE6();
        // Spans as fractions of the whole world's width and height.
        double width = lonSpanE6 / 360E6;
        double height = Projection.y(lat - latSpanE6 / 2) - Projection.y(lat + latSpanE6 / 2);
        double scale = Math.min(mapView.getWidth() / width, mapView.getHeight() / height) / Projection.TILE_SIZE;
        setZoom((int) Math.floor(Math.log(scale) / Math.log(2)));
    }
}
