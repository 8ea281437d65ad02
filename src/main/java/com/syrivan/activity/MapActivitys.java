/*
 * Shows points of interest on a Google map as markers with tappable balloons, loading them through
 * a bound DAO service in an AsyncTask. The intent's extras pick the query: a location asks for the
 * nearest points, otherwise a destination id alone or with a poi id. updateFromIntent runs once
 * the service connects and on each new intent, and reuses the loaded list when the requested poi
 * is already in it. updateView replaces the overlay's items, then either fits the map to the
 * points' bounding box or centres on the requested poi and opens its balloon. Tapping a balloon
 * opens PoiInfoActivity with the same extras, while location tracking and the background load
 * follow the start/stop lifecycle.
 */
package com.syrivan.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.syrivan.bo.Poi;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.evsaria.syrivan.R;

public class MapActivitys extends MapActivity {

	/**
	 * Extra keys read by updateFromIntent and written again by onBalloonTap, so this activity and
	 * PoiInfoActivity share one set of keys.
	 */
	public static final String POI_ID_EXTRA = "POI_ID_EXTRA";
	public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";
	public static final String LOCATION_EXTRA = "LOCATION_EXTRA";
	public static final String EDITORS_CHOICE_EXTRA = "EDITORS_CHOICE_EXTRA";

	/**
	 * Null until the service connects and again after it disconnects; updateFromIntent does
	 * nothing while it is null.
	 */
	private DaoService.DaoBinder daoBinder;
	/**
	 * The running load, or null; kept so a newer load or onStop can cancel it.
	 */
	private AsyncTask<Void, Void, Data> task;

	private ProgressBar progressBar;
	private TapControlledMapView mapView;
	private View myLocationButton;
	private MapItemizedOverlay itemizedOverlay;
	private MyLocationOverlay myLocationOverlay;

	/**
	 * Query parameters copied from the intent; -1 for either id means not given, and a null
	 * location means no nearest-point search.
	 */
	private Location location;
	private int poiId;
	private int destinationId;
	private boolean editorsChoice;
	/**
	 * The list from the last finished load, used by containsPoi to avoid reloading.
	 */
	private List<Poi> pois;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Intent daoIntent = new Intent(this, DaoService.class);
		// The binder arrives later through daoConnection, which then does the first load.
		bindService(daoIntent, daoConnection, BIND_AUTO_CREATE);

		setContentView(R.layout.map_activity);
		ViewGroup content = (ViewGroup) findViewById(R.id.content);

		// панель кнопки "местоположение"
		myLocationButton = findViewById(R.id.button_my_location);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Null until the overlay has a fix, in which case the tap does nothing.
				if (myLocationOverlay.getMyLocation() != null) {
					mapView.getController().animateTo(myLocationOverlay.getMyLocation());
				}
			}
		});

		// карта
		mapView = new TapControlledMapView(this, getString(R.string.map_api_key));
		mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(false);
		mapView.setOnSingleTapListener(new OnSingleTapListener() {
			@Override
			public boolean onSingleTap(MotionEvent motionEvent) {
				itemizedOverlay.hideAllBalloons();
				return true;
			}
		});
		// Index 0 puts the map behind the other views in the layout, so the button and progress
		// bar stay on top.
		content.addView(mapView, 0);

		myLocationOverlay = new MyLocationOverlay(getApplicationContext(), mapView);
		mapView.getOverlays().add(myLocationOverlay);

		// 32 dp in pixels, e.g. 64 on a screen with density 2.0; used as the balloon's bottom
		// offset so it sits above the marker.
		int markerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
		Drawable editorsChoiceDrawable = this.getResources().getDrawable(R.drawable.bubble);
		Drawable othersDrawable = this.getResources().getDrawable(R.drawable.bubble_grey);
		// Editors' choice markers use the default drawable; the others get the grey one in
		// addOverlay.
		itemizedOverlay = new MapItemizedOverlay(editorsChoiceDrawable, othersDrawable, mapView, markerHeight);
		Drawable myLocationDrawable = this.getResources().getDrawable(R.drawable.icon_my_location);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		// Set before any data loads, because createBalloonOverlayView reads the stored flag when
		// the first balloon is built.
		itemizedOverlay.setShowDisclosure(true);
		itemizedOverlay.setShowClose(false);

		// Usually does nothing here, since the service has not connected yet.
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
		// A cancelled task never reaches onPostExecute, so no view update runs after the activity
		// stops; onStart runs the load again.
		cancelTask();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bind in onCreate is always made, so it is released whether or not the service is
		// connected.
		unbindService(daoConnection);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would still return the old intent and the new extras would
		// be ignored.
		setIntent(intent);
		updateFromIntent();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void cancelTask() {
		if (task != null) {
			// true interrupts the background thread; clearing the field marks that no load is
			// running.
			task.cancel(true);
			task = null;
		}
	}

	private void updateFromIntent() {
		if (daoBinder != null) {
			location = getIntent().getParcelableExtra(LOCATION_EXTRA);
			poiId = getIntent().getIntExtra(POI_ID_EXTRA, -1);
			destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
			editorsChoice = getIntent().getBooleanExtra(EDITORS_CHOICE_EXTRA, false);

			// If the requested poi is already among the loaded markers, the map only recentres on
			// it and opens its balloon, without a query.
			if (containsPoi(poiId)) {
				updateZoom(1.0);
				updateLocation(poiId, true);
			} else {
				loadData();
			}
		}
	}

	/**
	 * Linear scan of the last loaded list; false before any load has finished.
	 */
	private boolean containsPoi(int poiId) {
		if (pois != null) {
			for (Poi poi : pois) {
				if (poi.getId() == poiId) {
					return true;
				}
			}
		}
		return false;
	}

	private void loadData() {
		// Shown before the task starts so onStart can tell that a load was interrupted.
		progressBar.setVisibility(View.VISIBLE);
		cancelTask();
		task = new AsyncTask<Void, Void, Data>() {
			@Override
			protected Data doInBackground(Void... params) {
				Data data = new Data();
				// A location wins, then a missing poi id means the whole destination, otherwise
				// the destination's points near the given poi; editorsChoice is passed negated.
				if (location != null) {
					data.pois = daoBinder.findPoiNearestForMap(location.getLatitude(), location.getLongitude(), !editorsChoice);
				} else if (poiId == -1) {
					data.pois = daoBinder.findPoiForDestinationForMap(destinationId, true);
				} else {
					data.pois = daoBinder.findPoiForDestinationNearPoiForMap(destinationId, poiId, !editorsChoice);
				}
				return data;
			}

			@Override
			protected void onPostExecute(Data data) {
				progressBar.setVisibility(View.GONE);
				updateView(data);
			}
		}.execute();
	}

	private void updateView(Data data) {
		pois = data.pois;
		// The previous load's markers and balloon go before the new ones are added.
		itemizedOverlay.hideAllBalloons();
		itemizedOverlay.items.clear();
		mapView.getOverlays().remove(itemizedOverlay);
		if (data.pois.size() > 0) {

			// сортируем по широте
			Collections.sort(data.pois, new Comparator<Poi>() {
				// Ascending latitude, so markers are added south to north and overlay indexes
				// follow that order.
				public int compare(Poi poi1, Poi poi2) {
					return poi1.getLat() == poi2.getLat() ? 0 : poi1.getLat() > poi2.getLat() ? 1 : -1;
				}
			});

			// Start outside the valid range so the first counted point sets all four bounds.
			double minLat = 180.0;
			double maxLat = -180.0;
			double minLng = 180.0;
			double maxLng = -180.0;

			for (Poi poi : data.pois) {

				// нас не интересуют нулевые точки
				if (poi.getLat() != 0.0 || poi.getLng() != 0.0) {

					// находим минимальные и максимальные широту и долготу
					if (poi.getLat() > maxLat) {
						maxLat = poi.getLat();
					}
					if (poi.getLat() < minLat) {
						minLat = poi.getLat();
					}
					if (poi.getLng() > maxLng) {
						maxLng = poi.getLng();
					}
					if (poi.getLng() < minLng) {
						minLng = poi.getLng();
					}

					// addPoi may still skip it for lacking a title, so such a point widens the
					// bounds without getting a marker.
					addPoi(poi);
				}

			}
			// populate must run after the items are added and before size or getItem are used.
			itemizedOverlay.populateItems();
			if (itemizedOverlay.size() > 0) {
				// Index 0 draws the markers beneath the my-location overlay.
				mapView.getOverlays().add(0, itemizedOverlay);
			}

			if (poiId == -1) {
				// Example: points at latitudes 10 and 20 and longitudes 30 and 50 give centre (15,
				// 40) and a span of 10 by 20 degrees.
				updateLocation((maxLat - minLat) / 2 + minLat, (maxLng - minLng) / 2 + minLng);
				updateZoomToSpan(maxLat - minLat, maxLng - minLng);
			} else {
				updateZoom(1.0);
				updateLocation(poiId, true);
			}

		}
	}

	/**
	 * Finds the first marker with the id; if none matches, the map stays where it is.
	 */
	private void updateLocation(int poiId, boolean showBalloon) {
		for (int i = 0; i < itemizedOverlay.size(); i++) {
			PoiOverlayItem item = itemizedOverlay.getItem(i);
			if (item.poi.getId() == poiId) {
				mapView.getController().setCenter(item.getPoint());
				if (showBalloon) {
					// onTap on the balloon overlay opens that item's balloon.
					itemizedOverlay.onTap(i);
				}
				break;
			}
		}
	}

	private void updateLocation(double lat, double lng) {
		// GeoPoint takes microdegrees, truncated by the cast, e.g. 10.5 becomes 10500000.
		GeoPoint center = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		mapView.getController().setCenter(center);
	}

	/**
	 * A radius up to 1.0 maps to zoom 17; a larger one is used directly as the level, truncated,
	 * so 12.7 gives 12; NaN leaves the zoom unchanged.
	 */
	private void updateZoom(double radius) {
		if (!Double.isNaN(radius)) {
			double zoom = radius <= 1.0 ? 17.0 : radius;
			mapView.getController().setZoom((int) zoom);
		}
	}

	private void updateZoomToSpan(double latSpan, double lngSpan) {
		// Converts degree spans to microdegrees; the controller picks a zoom that fits them.
		mapView.getController().zoomToSpan((int) (latSpan * 1E6), (int) (lngSpan * 1E6));
	}

	private void addPoi(Poi poi) {
		// Untitled pois get no marker; each marker keeps the query context so its balloon can
		// reopen the details with it.
		if (Utils.hasText(poi.getTitle())) {
			double lat = poi.getLat();
			double lng = poi.getLng();
			GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			PoiOverlayItem overlayItem = new PoiOverlayItem(point, poi, destinationId, editorsChoice, location);
			itemizedOverlay.addOverlay(overlayItem);
		}
	}

	/**
	 * Result holder passed from the background thread to onPostExecute.
	 */
	private class Data {
		List<Poi> pois;
	}

	private ServiceConnection daoConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			// Later updateFromIntent calls do nothing until the service reconnects.
			daoBinder = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			daoBinder = (DaoService.DaoBinder) service;
			// First chance to load, since onCreate ran before the binder existed.
			updateFromIntent();
		}
	};

	/**
	 * Keeps its own item list, which the activity clears directly in updateView.
	 */
	private static class MapItemizedOverlay extends BalloonItemizedOverlay<PoiOverlayItem> {

		private Drawable othersDrawable;
		private List<PoiOverlayItem> items;
		private int offset;
		private boolean showDisclosure;

		public MapItemizedOverlay(Drawable drawable, Drawable othersDrawable, MapView mapView, int offset) {
			// boundCenterBottom anchors each marker's bottom centre on its point.
			super(boundCenterBottom(drawable), mapView);
			this.othersDrawable = boundCenterBottom(othersDrawable);
			items = new ArrayList<PoiOverlayItem>();
			this.offset = offset;
		}

		@Override
		protected PoiOverlayItem createItem(int i) {
			// Called by populate for each index below size.
			return items.get(i);
		}

		public void addOverlay(PoiOverlayItem overlay) {
			// Items that are not editors' choice get the grey marker; the rest keep the default.
			if (!overlay.poi.isEditorsChoice()) {
				overlay.setMarker(othersDrawable);
			}
			items.add(overlay);
		}

		@Override
		public int size() {
			return items.size();
		}

		public void populateItems() {
			populate();
		}

		@Override
		protected boolean onBalloonTap(int index, PoiOverlayItem item) {
			boolean result;
			// Items built without a poi do not react to a balloon tap.
			if (item.poi == null) {
				result = false;
			} else {
				// The details screen receives this item's poi and the same query context the map
				// was opened with.
				Intent intent = new Intent(getMapView().getContext(), PoiInfoActivity.class);
				intent.putExtra(POI_ID_EXTRA, item.poi.getId());
				intent.putExtra(LOCATION_EXTRA, item.location);
				intent.putExtra(DESTINATION_ID_EXTRA, item.destinationId);
				intent.putExtra(EDITORS_CHOICE_EXTRA, item.editorsChoice);
				getMapView().getContext().startActivity(intent);
				result = true;
			}
			return result;
		}

		@Override
		protected BalloonOverlayView<PoiOverlayItem> createBalloonOverlayView() {
			// Passes the marker-height offset and the stored disclosure flag to each new balloon.
			return new MapOverlayView(getMapView().getContext(), offset, showDisclosure);
		}

		@Override
		public void setShowDisclosure(boolean show) {
			super.setShowDisclosure(show);
			// Kept locally so createBalloonOverlayView can pass it on.
			showDisclosure = show;
		}

	}

	private static class MapOverlayView extends BalloonOverlayView<PoiOverlayItem> {

		private View cellNext;
		private TextView textViewTitle;
		private TextView textViewAddress;
		private boolean showDisclosure;
		private int offset;

		public MapOverlayView(Context context, int balloonBottomOffset, boolean showDisclosure) {
			super(context, balloonBottomOffset);
			this.showDisclosure = showDisclosure;
			// Kept for setBalloonData, which resets the bottom padding each time a balloon is
			// filled.
			offset = balloonBottomOffset;
		}

		@Override
		protected void setupView(Context context, final ViewGroup parent) {
			// Inflates into parent, so the views found below live inside the balloon.
			View v = LayoutInflater.from(context).inflate(R.layout.balloon, parent);
			textViewTitle = (TextView) v.findViewById(R.id.title);
			textViewAddress = (TextView) v.findViewById(R.id.address);
			cellNext = v.findViewById(R.id.cell_next);
		}

		@Override
		protected void setBalloonData(PoiOverlayItem item, ViewGroup parent) {

			// делаем нижний отступ равным размеру маркера
			setPadding(10, 0, 10, offset);

			// The disclosure cell shows only for items with a poi, and only when disclosure is on.
			cellNext.setVisibility(item.poi == null || !showDisclosure ? View.GONE : View.VISIBLE);
			textViewTitle.setText(item.getTitle());

			String distance = "";
			if (item.location != null) {
				double distanceNum = Utils.calcDistance(item.location.getLatitude(), item.location.getLongitude(), item.poi);
				distance = Utils.formatDistance(distanceNum);
			}

			String address = "";
			if (Utils.hasText(item.getSnippet())) {
				address = item.getSnippet();
			}

			// With neither text the line is hidden rather than left empty.
			if (!Utils.hasText(address) && !Utils.hasText(distance)) {
				textViewAddress.setVisibility(View.GONE);
			} else {
				textViewAddress.setVisibility(View.VISIBLE);
				// Joined as distance, comma and space, then address when both have text; otherwise
				// only the one that has text.
				textViewAddress.setText(distance + (Utils.hasText(address) && Utils.hasText(distance) ? ", " : "") + address);
			}
		}

	}

	/**
	 * Carries the poi and the query context; the three-argument constructor leaves poi null, which
	 * onBalloonTap and setBalloonData check.
	 */
	private static class PoiOverlayItem extends OverlayItem {
		private Poi poi;
		private Location location;
		private int destinationId;
		private boolean editorsChoice;

		public PoiOverlayItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}

		public PoiOverlayItem(GeoPoint point, Poi poi, int destinationId, boolean editorsChoice, Location location) {
			// Title and snippet come from the poi's title and address, which the balloon shows.
			super(point, poi.getTitle(), poi.getAddress());
			this.poi = poi;
			this.destinationId = destinationId;
			this.editorsChoice = editorsChoice;
			this.location = location;
		}
	}
}
