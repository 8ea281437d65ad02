/* Stand-in for com.google.android.maps.MapView of the Google Maps API v1 add-on, which no registry serves.
 * It loads no tiles and contacts nobody: it keeps a centre and a zoom, draws its overlays over a blank
 * background and places its child views (balloons) on their points. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private final Point point = new Point();

    /**
     * The API key is not needed, as nothing is fetched.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    /**
     * Drawn in list order, so the last overlay is on top.
     */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    /**
     * There are no built-in zoom controls in this stand-in.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Each child's bottom centre goes on the point of its LayoutParams.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            projection.toPixels(((LayoutParams) child.getLayoutParams()).point, point);
            int left = point.x - child.getMeasuredWidth() / 2;
            child.layout(left, point.y - child.getMeasuredHeight(), left + child.getMeasuredWidth(), point.y);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public GeoPoint point;

        public LayoutParams(int width, int height, GeoPoint point) {
            super(width, height);
            this.point = point;
        }
    }
}
