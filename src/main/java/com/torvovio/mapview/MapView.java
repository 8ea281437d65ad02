package com.torvovio.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline tile map. Tiles are 256 px in slippy-map numbering (y from the north) and come from a
 * TilesProvider; the tiles of the integer zoom level are drawn scaled for the fraction, then the
 * route line, the overlays and the user's location. The balloon is this view's only child.
 * Positions are kept in world units: 0..1 from west to east and from north to south.
 */
public class MapView extends FrameLayout {

    private static final int TILE_SIZE = 256;
    private static final double MIN_ZOOM = 0;
    private static final double MAX_ZOOM = 18;
    // Enough for the tiles that cover a large screen, so a redraw does not decode them again.
    private static final int CACHE_SIZE = 128;

    public interface TilesProvider {
        /**
         * Returns null when there is no such tile.
         */
        Bitmap getTile(int x, int y, int zoom);
    }

    public interface OnBalloonUpdateListener {
        void onUpdate(MapViewBalloon balloon, Overlay overlay);
    }

    /**
     * One point of the route line.
     */
    public static class RoutePoint {
        final double x;
        final double y;

        public RoutePoint(double lat, double lng) {
            x = toX(lng);
            y = toY(lat);
        }
    }

    /**
     * A marker whose bottom centre sits on its point: an icon on a nine-patch background, or an
     * icon with a text label on it.
     */
    public static class Overlay {
        public Object data;

        final double x;
        final double y;
        final Bitmap icon;
        final NinePatchDrawable background;
        final String label;
        final Rect padding = new Rect();
        final int width;
        final int height;

        public Overlay(double lat, double lng, Bitmap icon, NinePatchDrawable background) {
            this(lat, lng, icon, background, null);
        }

        public Overlay(double lat, double lng, Bitmap icon, String label) {
            this(lat, lng, icon, null, label);
        }

        private Overlay(double lat, double lng, Bitmap icon, NinePatchDrawable background, String label) {
            this.x = toX(lng);
            this.y = toY(lat);
            this.icon = icon;
            this.background = background;
            this.label = label;
            if (background != null) {
                background.getPadding(padding);
            }
            width = icon.getWidth() + padding.left + padding.right;
            height = icon.getHeight() + padding.top + padding.bottom;
        }
    }

    private double centerX = 0.5;
    private double centerY = 0.5;
    private double zoom = 2;

    private TilesProvider tilesProvider;

    // Tiles by Tile.getKey, least recently drawn first. A tile the file lacks is kept with a null
    // bitmap, so it is not looked up again.
    private final Map<Long, Tile> tiles = new LinkedHashMap<Long, Tile>(CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Tile> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    // The overlays in drawing order, set by prepareOverlays.
    private final List<Overlay> drawOrder = new ArrayList<Overlay>();
    private final List<RoutePoint> route = new ArrayList<RoutePoint>();

    private MapViewBalloon balloon;
    private OnBalloonUpdateListener onBalloonUpdateListener;

    private Location myLocation;

    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            invalidate();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private final float density;
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint locationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect rect = new Rect();
    private final Path path = new Path();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);

        density = getResources().getDisplayMetrics().density;
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setStrokeWidth(4 * density);
        routePaint.setStrokeJoin(Paint.Join.ROUND);
        routePaint.setColor(0xC02060E0);
        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextSize(12 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setShadowLayer(2 * density, 0, 0, 0xFF000000);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(zoom + Math.log(detector.getScaleFactor()) / Math.log(2),
                        detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    centerX += distanceX / worldSize();
                    centerY += distanceY / worldSize();
                    update();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }
        });
    }

    static double toX(double lng) {
        return (lng + 180) / 360;
    }

    /**
     * Web-mercator y; the poles clamp to the map's edges.
     */
    static double toY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0, Math.min(1, y));
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private float screenX(double x) {
        return (float) ((x - centerX) * worldSize() + getWidth() / 2.0);
    }

    private float screenY(double y) {
        return (float) ((y - centerY) * worldSize() + getHeight() / 2.0);
    }

    public void setTilesProvider(TilesProvider tilesProvider) {
        this.tilesProvider = tilesProvider;
        tiles.clear();
        invalidate();
    }

    /**
     * The balloon becomes this view's child, hidden until an overlay is tapped or showBalloon is
     * called.
     */
    public void setBalloon(MapViewBalloon balloon) {
        this.balloon = balloon;
        balloon.setVisibility(GONE);
        addView(balloon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnBalloonUpdateListener(OnBalloonUpdateListener onBalloonUpdateListener) {
        this.onBalloonUpdateListener = onBalloonUpdateListener;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    /**
     * Removes the overlays and the route line and hides the balloon, so that a new set can be added.
     */
    public void clearOverlays() {
        overlays.clear();
        drawOrder.clear();
        route.clear();
        balloon.setVisibility(GONE);
        invalidate();
    }

    /**
     * Called once after all overlays are added. Overlays are drawn north to south, so a marker
     * lower on the screen covers the one above it, and taps test them the other way round.
     * Grouping near POIs together (true) is not done: POIs and route points are prepared alike.
     */
    public void prepareOverlays(boolean group) {
        drawOrder.clear();
        drawOrder.addAll(overlays);
        Collections.sort(drawOrder, new Comparator<Overlay>() {

            @Override
            public int compare(Overlay lhs, Overlay rhs) {
                return Double.compare(lhs.y, rhs.y);
            }
        });
        invalidate();
    }

    public void addRoutePoint(RoutePoint point) {
        route.add(point);
        invalidate();
    }

    public void moveToNoAnim(double lat, double lng) {
        centerX = toX(lng);
        centerY = toY(lat);
        update();
    }

    /**
     * The pivot is a fraction of the view's size; the point under it stays in place.
     */
    public void zoomTo(double zoom, double pivotX, double pivotY) {
        zoomAround(zoom, (float) (pivotX * getWidth()), (float) (pivotY * getHeight()));
    }

    /**
     * Zooms to the whole level at which the spans, in degrees around the current centre, fit the
     * view.
     */
    public void zoomToSpan(double latSpan, double lngSpan) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centerY))));
        double spanX = lngSpan / 360 * TILE_SIZE;
        double spanY = Math.abs(toY(lat - latSpan / 2) - toY(lat + latSpan / 2)) * TILE_SIZE;
        double level = Math.min(Math.log(getWidth() / spanX), Math.log(getHeight() / spanY)) / Math.log(2);
        zoomTo(Math.floor(level), 0.5, 0.5);
    }

    private void zoomAround(double newZoom, float pivotX, float pivotY) {
        // An empty view and an empty span give NaN.
        if (Double.isNaN(newZoom)) {
            return;
        }
        double dx = pivotX - getWidth() / 2.0;
        double dy = pivotY - getHeight() / 2.0;
        double x = centerX + dx / worldSize();
        double y = centerY + dy / worldSize();
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        centerX = x - dx / worldSize();
        centerY = y - dy / worldSize();
        update();
    }

    private void update() {
        centerX = Math.max(0, Math.min(1, centerX));
        centerY = Math.max(0, Math.min(1, centerY));
        positionBalloon();
        invalidate();
    }

    /**
     * Sets the overlay on the balloon, lets the listener fill it in and shows it above the overlay.
     */
    public void showBalloon(Overlay overlay) {
        balloon.overlay = overlay;
        onBalloonUpdateListener.onUpdate(balloon, overlay);
        balloon.setVisibility(VISIBLE);
        positionBalloon();
    }

    private void positionBalloon() {
        if (balloon != null && balloon.getVisibility() == VISIBLE) {
            Overlay overlay = balloon.overlay;
            balloon.setX(screenX(overlay.x) - balloon.getWidth() / 2f);
            balloon.setY(screenY(overlay.y) - overlay.height - balloon.getHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The balloon's size is known only now.
        positionBalloon();
    }

    private void tap(float x, float y) {
        for (int i = drawOrder.size() - 1; i >= 0; i--) {
            Overlay overlay = drawOrder.get(i);
            bounds(overlay, rect);
            if (rect.contains((int) x, (int) y)) {
                showBalloon(overlay);
                return;
            }
        }
        balloon.setVisibility(GONE);
    }

    private void bounds(Overlay overlay, Rect out) {
        int left = Math.round(screenX(overlay.x)) - overlay.width / 2;
        int bottom = Math.round(screenY(overlay.y));
        out.set(left, bottom - overlay.height, left + overlay.width, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Requests updates from the GPS and network providers. Without the permission, or without
     * such a provider on the device, that provider is skipped.
     */
    public void enableMyLocation() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                manager.requestLocationUpdates(provider, 5000, 10, locationListener);
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                    myLocation = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // skipped, see above
            }
        }
        invalidate();
    }

    public void disableMyLocation() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(locationListener);
    }

    /**
     * Does nothing until there is a fix.
     */
    public void moveToMyLocation() {
        if (myLocation != null) {
            moveToNoAnim(myLocation.getLatitude(), myLocation.getLongitude());
        }
    }

    private Bitmap getTile(int x, int y, int zoom) {
        long key = Tile.getKey(x, y, zoom);
        Tile tile = tiles.get(key);
        if (tile == null) {
            tile = new Tile(tilesProvider.getTile(x, y, zoom));
            tiles.put(key, tile);
        }
        return tile.bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // shows where the file has no tiles
        canvas.drawColor(0xFFE8E4DC);

        if (tilesProvider != null) {
            int level = (int) zoom;
            int count = 1 << level;
            // One tile's size on screen, and where the world's north-west corner is.
            double size = TILE_SIZE * Math.pow(2, zoom - level);
            double left = width / 2.0 - centerX * count * size;
            double top = height / 2.0 - centerY * count * size;
            int x0 = Math.max(0, (int) Math.floor(-left / size));
            int x1 = Math.min(count - 1, (int) Math.floor((width - left) / size));
            int y0 = Math.max(0, (int) Math.floor(-top / size));
            int y1 = Math.min(count - 1, (int) Math.floor((height - top) / size));
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    Bitmap bitmap = getTile(x, y, level);
                    if (bitmap != null) {
                        rect.set((int) Math.round(left + x * size), (int) Math.round(top + y * size),
                                (int) Math.round(left + (x + 1) * size), (int) Math.round(top + (y + 1) * size));
                        canvas.drawBitmap(bitmap, null, rect, tilePaint);
                    }
                }
            }
        }

        if (!route.isEmpty()) {
            path.rewind();
            for (int i = 0; i < route.size(); i++) {
                RoutePoint point = route.get(i);
                if (i == 0) {
                    path.moveTo(screenX(point.x), screenY(point.y));
                } else {
                    path.lineTo(screenX(point.x), screenY(point.y));
                }
            }
            canvas.drawPath(path, routePaint);
        }

        for (Overlay overlay : drawOrder) {
            bounds(overlay, rect);
            if (!rect.intersects(0, 0, width, height)) {
                continue;
            }
            if (overlay.background != null) {
                overlay.background.setBounds(rect);
                overlay.background.draw(canvas);
            }
            canvas.drawBitmap(overlay.icon, rect.left + overlay.padding.left, rect.top + overlay.padding.top, null);
            if (overlay.label != null) {
                canvas.drawText(overlay.label, rect.exactCenterX(),
                        rect.exactCenterY() - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint);
            }
        }

        if (myLocation != null) {
            float x = screenX(toX(myLocation.getLongitude()));
            float y = screenY(toY(myLocation.getLatitude()));
            locationPaint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, 8 * density, locationPaint);
            locationPaint.setColor(0xFF2080F0);
            canvas.drawCircle(x, y, 6 * density, locationPaint);
        }
    }
}
