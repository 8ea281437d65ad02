/*
 * Shows one route on a Google map: its titled points as markers labelled with their position, its
 * coordinates as a translucent red line, and the user's own location. onCreate builds the map and
 * overlays and binds DaoService. Once bound, updateFromIntent reads the route, point, destination
 * and location extras. It then either centres on a point that is already loaded or starts an
 * AsyncTask load, whose result updateView turns into overlays. Opening a marker's balloon makes
 * that point current. The left button then opens RoutePointInfoActivity for that point and
 * finishes this activity. A balloon tap on a point with a POI opens PoiInfoActivity. onNewIntent
 * repeats the intent step, so another point of a route that is already loaded is shown without a
 * new query.
 */
package com.syrivan.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.syrivan.bo.RouteCoord;
import com.syrivan.bo.RoutePoint;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.evsaria.syrivan.R;

public class RouteMapActivity extends MapActivity {
	/**
	 * Keys for the Intent extras read in updateFromIntent and passed on to RoutePointInfoActivity
	 * and PoiInfoActivity.
	 */
	public static final String ROUTE_ID_EXTRA = "ROUTE_ID_EXTRA";
	public static final String LOCATION_EXTRA = "LOCATION_EXTRA";
	public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";
	public static final String ROUTE_POINT_ID_EXTRA = "ROUTE_POINT_ID_EXTRA";

	private ProgressBar progressBar;

	private List<RoutePoint> points;
	private int routeId;
	private int routePointId;
	private TapControlledMapView mapView;
	private MapItemizedOverlay itemizedOverlay;
	private DaoService.DaoBinder daoBinder;
	private Location location;
	private int destinationId;
	private MyLocationOverlay myLocationOverlay;
	private View button;

	private View myLocationButton;
	private AsyncTask<Void, Void, RouteMapActivity.Data> task;
	/**
	 * The point whose balloon opened last. It starts as the Intent's point, and -1 means none. The
	 * left button passes it on.
	 */
	private int currentRoutePointId = -1;

	@Override
	protected void onCreate(Bundle b) {
		setTheme(R.style.AppTheme);
		// Window features have to be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(b);

		Intent daoIntent = new Intent(this, DaoService.class);
		// The binding completes later. Until onServiceConnected runs, daoBinder is null and
		// updateFromIntent returns at once.
		this.bindService(daoIntent, daoConnection, Context.BIND_AUTO_CREATE);

		setContentView(R.layout.route_map_activity);
		ViewGroup frameLayout = (ViewGroup) findViewById(R.id.content);

		myLocationButton = findViewById(R.id.button_my_location);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getMyLocation is null until a fix arrives, and the button does nothing until
				// then.
				if (myLocationOverlay.getMyLocation() != null) {
					mapView.getController().animateTo(
							myLocationOverlay.getMyLocation());
				}
			}
		});

		button = findViewById(R.id.left_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RouteMapActivity.this,
						RoutePointInfoActivity.class);
				intent.putExtra(ROUTE_ID_EXTRA, routeId);
				intent.putExtra(ROUTE_POINT_ID_EXTRA,
						currentRoutePointId);
				intent.putExtra(DESTINATION_ID_EXTRA,
						destinationId);
				startActivity(intent);
				// Closing the map leaves the info activity in its place instead of stacking on top
				// of it.
				finish();
			}
		});

		// The map view is built in code with the API key from resources. It is added at index 0 of
		// the content layout, so the layout's other children stay above it.
		mapView = new TapControlledMapView(this, getString(R.string.map_api_key));
		mapView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(false);
		mapView.setOnSingleTapListener(new OnSingleTapListener() {
			public boolean onSingleTap(MotionEvent e) {
				// A tap on bare map closes any open balloon; returning true consumes the tap.
				itemizedOverlay.hideAllBalloons();
				return true;
			}
		});
		frameLayout.addView(mapView, 0);

		myLocationOverlay = new MyLocationOverlay(getApplicationContext(),
				mapView);
		mapView.getOverlays().add(myLocationOverlay);

		// 32 dp and 12 dp converted to pixels, e.g. 48 and 18 px at density 1.5. pxHeight sets the
		// balloon offset and the label lift; the balloon's bottom padding uses either value.
		int pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				32, getResources().getDisplayMetrics());
		int pxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				12, getResources().getDisplayMetrics());
		Drawable drawable = getResources().getDrawable(
				R.drawable.waypoint_annotation);
		itemizedOverlay = new MapItemizedOverlay(drawable, mapView, pxHeight,
				pxWidth);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		itemizedOverlay.setShowDisclosure(true);
		// Balloons show the disclosure cell but no close button.
		itemizedOverlay.setShowClose(false);

		// Usually a no-op when the service is not yet bound; onServiceConnected repeats it.
		updateFromIntent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The progress bar still shows when onStop cancelled a load, which then runs again.
		if (progressBar.getVisibility() == View.VISIBLE) {
			loadData();
		}
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
	}

	@Override
	protected void onStop() {
		myLocationOverlay.disableCompass();
		myLocationOverlay.disableMyLocation();
		cancelTask();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bind in onCreate is always made, so it is released whether or not the service is
		// connected.
		this.unbindService(daoConnection);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		updateFromIntent();
	}

	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	private void updateFromIntent() {
		// The extras are read only once the binder exists, because a load may follow at once.
		if (daoBinder == null) {
			return;
		}
		location = getIntent().getParcelableExtra(LOCATION_EXTRA);
		routeId = getIntent().getIntExtra(ROUTE_ID_EXTRA, -1);
		routePointId = getIntent().getIntExtra(ROUTE_POINT_ID_EXTRA, -1);
		destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
		currentRoutePointId = routePointId;
		// If the point is among the points already loaded, the map only zooms and opens its
		// balloon, with no query.
		if (containsPoint(routePointId)) {
			updateZoom(1);
			updateLocation(routePointId, true);
		} else {
			loadData();
		}
	}

	private boolean containsPoint(int routePointId) {
		// Null before the first load finishes.
		if (points != null) {
			for (RoutePoint p : points) {
				if (p.getId() == routePointId) {
					return true;
				}
			}
		}
		return false;
	}

	private void loadData() {
		progressBar.setVisibility(View.VISIBLE);
		cancelTask();
		task = new AsyncTask<Void, Void, RouteMapActivity.Data>() {
			@Override
			protected Data doInBackground(Void... params) {
				Data data = new Data();
				// Reads routeId when the background work runs.
				data.points = daoBinder.findRoutePointsForMap(routeId);
				data.coords = daoBinder.findRouteCoordsForMap(routeId);
				return data;
			}

			@Override
			protected void onPostExecute(Data result) {
				progressBar.setVisibility(View.GONE);
				updateView(result);
			}
		}.execute();
	}

	private void updateView(Data data) {
		points = data.points;
		// The previous route's markers, line and balloon go before the new ones are added; the
		// my-location overlay stays.
		itemizedOverlay.hideAllBalloons();
		itemizedOverlay.items.clear();
		mapView.getOverlays().retainAll(Collections.singletonList(myLocationOverlay));
		if (points.size() > 0) {
			// Sorts by ascending latitude. Collections.sort is stable, so points with equal
			// latitude keep their DAO order. This order sets the item indices used by
			// updateLocation and onBalloonOpen.
			Collections.sort(data.points, new Comparator<RoutePoint>() {
				public int compare(RoutePoint p1, RoutePoint p2) {
					return p1.getLat() == p2.getLat() ? 0 : p1.getLat() > p2
							.getLat() ? 1 : -1;
				}
			});
			for (RoutePoint point : data.points) {
				// points without coordinates are not shown
				if (point.getLat() == 0 && point.getLng() == 0) {
					continue;
				}
				addPoint(point);
			}
			// populate has to run after all items are added and before the overlay is drawn; it
			// fetches each of size() items through createItem.
			itemizedOverlay.populateItems();
			if (itemizedOverlay.size() > 0) {
				// Both this overlay and the route line go in at index 0. Overlays draw in list
				// order, so the line ends up first and under the markers, and the location overlay
				// stays last.
				mapView.getOverlays().add(0, itemizedOverlay);
			}

			// 1 falls back to zoom 17.
			updateZoom(1);

			// Centres only if the Intent's point became a marker; an untitled or uncoordinated
			// point is skipped.
			updateLocation(routePointId, true);
		}
		if (data.coords.size() > 0) {
			mapView.getOverlays().add(0, new RouteOverlay(data.coords));
		}
	}

	private static class RouteOverlay extends Overlay {

		public RouteOverlay(List<RouteCoord> coords) {
			for (RouteCoord c : coords) {
				// Degrees to microdegrees, truncated toward zero, e.g. 55.7512345 becomes
				// 55751234.
				GeoPoint p = new GeoPoint((int) (c.getLat() * 1E6),
						(int) (c.getLng() * 1E6));
				this.coords.add(p);
			}
			// Red at alpha 90 of 255, so the map shows through the line.
			paint.setARGB(90, 255, 0, 0);
			paint.setStrokeWidth(10);
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);
		}

		private Point point = new Point();
		private Paint paint = new Paint();
		private Path path = new Path();
		private List<GeoPoint> coords = new ArrayList<GeoPoint>();

		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// The line has no shadow, so it is drawn in the normal pass only.
			if (shadow) {
				return;
			}
			GeoPoint first = null;
			// Rebuilt on every draw because the projection changes with each pan and zoom.
			path.reset();
			for (GeoPoint geo : coords) {
				if (first == null) {
					first = geo;
					mapView.getProjection().toPixels(first, point);
					path.moveTo(point.x, point.y);
				} else {
					mapView.getProjection().toPixels(geo, point);
					path.lineTo(point.x, point.y);
				}
			}
			canvas.drawPath(path, paint);
		}
	}

	private static class PointOverlayItem extends OverlayItem {
		public PointOverlayItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}

		public PointOverlayItem(GeoPoint p, RoutePoint point, int destinationId,
				Location location) {
			// The snippet is the POI's address, or empty when the point has no POI.
			super(p, point.getTitle(), point.getPoi() == null ? ""
					: point.getPoi().getAddress());
			this.point = point;
			this.destinationId = destinationId;
			this.location = location;
		}

		private RoutePoint point;
		private int destinationId;
		private Location location;
	}

	private class MapItemizedOverlay extends
			BalloonItemizedOverlay<PointOverlayItem> {
		public MapItemizedOverlay(Drawable marker, MapView mapView, int pxHeight,
				int pxWidth) {
			// boundCenterBottom sets the marker's bottom centre on the geo point.
			super(boundCenterBottom(marker), mapView);
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setTextSize(24.0f);
			paint.setColor(Color.BLACK);
			point = new Point();
			// Filled by addOverlay and emptied by updateView before each reload.
			items = new ArrayList<PointOverlayItem>();
			this.pxHeight = pxHeight;
			this.pxWidth = pxWidth;
		}

		private Paint paint = new Paint();
		private List<PointOverlayItem> items;
		private boolean showDisclosure;
		private int pxHeight;
		private int pxWidth;

		private Point point;

		/**
		 * Called by populate for each index below size().
		 */
		protected PointOverlayItem createItem(int i) {
			return items.get(i);
		}

		public void addOverlay(PointOverlayItem overlayItem) {
			items.add(overlayItem);
		}

		public int size() {
			return items.size();
		}

		public void populateItems() {
			populate();
		}

		protected boolean onBalloonTap(int index, PointOverlayItem item) {
			// True only when a POI activity was started; a point without a POI leaves the tap
			// unhandled.
			boolean result = false;
			if (item.point != null) {
				if (item.point.getPoi() != null) {
					Intent intent = new Intent(getMapView().getContext(),
							PoiInfoActivity.class);
					intent.putExtra("POI_ID_EXTRA",
							item.point.getPoi().getId());
					intent.putExtra(DESTINATION_ID_EXTRA, item.destinationId);
					getMapView().getContext().startActivity(intent);
					result = true;
				}
			}
			return result;
		}

		@Override
		protected BalloonOverlayView<PointOverlayItem> createBalloonOverlayView() {
			// The balloon gets the same pixel sizes the activity computed, and pxHeight is also
			// its bottom offset.
			return new MapOverlayView(getMapView().getContext(), pxHeight,
					pxWidth, showDisclosure);
		}

		public void setShowDisclosure(boolean showDisclosure) {
			super.setShowDisclosure(showDisclosure);
			// Kept locally as well because createBalloonOverlayView needs it to build each
			// balloon.
			this.showDisclosure = showDisclosure;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// The markers are drawn first so that the labels appear on top. The labels are drawn
			// in both the shadow pass and the normal pass.
			super.draw(canvas, mapView, shadow);
			// label each marker with the point's position in the route
			for (PointOverlayItem item : items) {
				// Centres the label horizontally, e.g. width 30 gives point.x - 15. It is lifted
				// by pxHeight/2 - h/2, e.g. 48/2 - 24/2 = 12 px, with integer division.
				String title = String.valueOf(item.point.getPosition());
				int w = (int) paint.measureText(title);
				int h = (int) paint.getTextSize();
				mapView.getProjection().toPixels(item.getPoint(), point);
				// w / 2 is integer division, so an odd width such as 31 shifts the label by 15.
				float x = point.x - w / 2;
				float y = point.y - (pxHeight / 2 - h / 2);
				canvas.drawText(title, x, y, paint);
			}
		}

		@Override
		protected void onBalloonOpen(int index) {
			// Records the opened point so the left button opens its info screen.
			RouteMapActivity.this.currentRoutePointId = getItem(index).point
					.getId();
		}
	}

	private static class MapOverlayView extends
			BalloonOverlayView<PointOverlayItem> {
		private TextView textViewTitle;
		private TextView textViewAddress;
		private boolean showDisclosure;
		private View cellNext;
		private int pxHeight;
		private int pxWidth;

		public MapOverlayView(Context context, int pxHeight, int pxWidth,
				boolean showDisclosure) {
			// pxHeight becomes the balloon's bottom offset above the marker point.
			super(context, pxHeight);
			this.showDisclosure = showDisclosure;
			this.pxHeight = pxHeight;
			this.pxWidth = pxWidth;
		}

		@Override
		protected void setupView(Context context, final ViewGroup parent) {
			View v = LayoutInflater.from(context)
					.inflate(R.layout.balloon, parent);
			textViewTitle = (TextView) v.findViewById(R.id.title);
			textViewAddress = (TextView) v.findViewById(R.id.address);
			cellNext = v.findViewById(R.id.cell_next);
		}

		@Override
		protected void setBalloonData(PointOverlayItem item, ViewGroup parent) {
			if (item.point != null) {
				// Bottom padding is pxHeight for items with a route point and pxWidth for the
				// rest.
				setPadding(10, 0, 10, pxHeight);
			} else {
				setPadding(10, 0, 10, pxWidth);
			}

			// The next arrow appears only for items with a route point while disclosure is on.
			cellNext.setVisibility(item.point != null && showDisclosure ? View.VISIBLE
					: View.GONE);
			textViewTitle.setText(item.getTitle());

			String distance = "";
			if (item.location != null) {
				// Distance from the location in the Intent to the point; without a location none
				// is shown.
				double d = Utils.calcDistance(item.location.getLatitude(),
						item.location.getLongitude(), item.point.getLat(),
						item.point.getLng());
				distance = Utils.formatDistance(d);
			}
			String address = "";
			if (Utils.hasText(item.getSnippet())) {
				address = item.getSnippet();
			}

			if (Utils.hasText(address) || Utils.hasText(distance)) {
				textViewAddress.setVisibility(View.VISIBLE);
				// With distance D and address A the text is "D, A"; with only one, that one alone;
				// with neither the line is hidden.
				textViewAddress.setText(distance
						+ (Utils.hasText(address) && Utils.hasText(distance) ? ", "
								: "") + address);
			} else {
				textViewAddress.setVisibility(View.GONE);
			}
		}
	}

	private void updateLocation(int id, boolean balloonShow) {
		// Linear search by point id over the marker items in their sorted order.
		for (int i = 0; i < itemizedOverlay.size(); i++) {
			PointOverlayItem o = itemizedOverlay.getItem(i);
			if (o.point.getId() == id) {
				mapView.getController().setCenter(o.getPoint());
				if (balloonShow) {
					// Opens the balloon as a user tap on item i would.
					itemizedOverlay.onTap(i);
				}
				// Only the first item with a matching id is used.
				break;
			}
		}
	}

	private void updateLocation(double lat, double lng) {
		GeoPoint point = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
		mapView.getController().setCenter(point);
	}

	private void updateZoom(double r) {
		if (!Double.isNaN(r)) {
			// values of 1 or less fall back to the default close-up zoom
			if (r <= 1) {
				r = 17;
			}
			// The cast truncates, e.g. 12.9 gives zoom 12.
			mapView.getController().setZoom((int) r);
		}
	}

	private void updateZoomToSpan(double lat, double lng) {
		// Spans in degrees become microdegrees, e.g. 0.05 gives 50000.
		int latSpan = (int) (lat * 1e6);
		int lngSpan = (int) (lng * 1e6);
		mapView.getController().zoomToSpan(latSpan, lngSpan);
	}

	private void addPoint(RoutePoint point) {
		// Untitled points get no marker, so updateLocation cannot centre on them.
		if (Utils.hasText(point.getTitle())) {
			double lat = point.getLat();
			double lng = point.getLng();
			GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			// Each item keeps the destination and location current when it was added.
			PointOverlayItem o = new PointOverlayItem(p, point, destinationId,
					location);
			itemizedOverlay.addOverlay(o);
		}
	}

	private ServiceConnection daoConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			daoBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			daoBinder = (DaoService.DaoBinder) service;
			// Each connection, including a reconnect, reads the Intent again and may start a load.
			updateFromIntent();
		}
	};

	private class Data {
		List<RoutePoint> points;
		List<RouteCoord> coords;
	}
}
