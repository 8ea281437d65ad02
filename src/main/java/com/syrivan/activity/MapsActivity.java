/*
 * Shows points of interest as map markers, loaded in the background from a bound DAO service
 * according to the current intent's extras. Once the service connects, updateFromIntent reads the
 * extras and either recentres on an already loaded poi or starts loadData. When the load finishes,
 * the marker overlay is rebuilt and the map is fitted either to the results' bounding box or to
 * the requested poi with its balloon open. Tapping a balloon opens PoiInfoActivity with the same
 * extras.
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
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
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

public class MapsActivity extends AppCompatActivity
{

	/**
	 * Extra keys read by updateFromIntent and written again by onBalloonTap, so the next screen
	 * keeps the same query context.
	 */
	public static final String LOCATION_EXTRA = "LOCATION_EXTRA";
	public static final String POI_ID_EXTRA = "POI_ID_EXTRA";
	public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";
	public static final String EDITORS_CHOICE_EXTRA = "EDITORS_CHOICE_EXTRA";

	/**
	 * Null until the service connects and again after it disconnects; updateFromIntent does
	 * nothing while it is null.
	 */
	private DaoService.DaoBinder daoBinder;
	private ProgressBar progressBar;
	/**
	 * The running load, held so cancelTask can stop it before a new load starts or when the
	 * activity stops.
	 */
	private AsyncTask<Void, Void, Data> task;
	private TapControlledMapView mapView;
	private ServiceConnection daoConnection = new ServiceConnection()
	{

		public void onServiceDisconnected(ComponentName name)
		{
			daoBinder = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service)
		{
			daoBinder = (DaoService.DaoBinder) service;
			updateFromIntent();
		}
	};

	private View myLocationButton;
	private MapItemizedOverlay itemizedOverlay;
	private MyLocationOverlay myLocationOverlay;
	/**
	 * Result of the last finished load; containsPoi checks it to avoid reloading when only the
	 * focused poi changes.
	 */
	private List<Poi> pois;
	private Location location;
	/**
	 * -1 when the extra is absent, meaning no single poi to focus; destinationId uses the same
	 * default.
	 */
	private int poiId;
	private int destinationId;
	private boolean editorsChoice;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.AppTheme);
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		Intent serviceIntent = new Intent(this, DaoService.class);
		bindService(serviceIntent, daoConnection, Context.BIND_AUTO_CREATE);
		setContentView(R.layout.map_activity);

		ViewGroup content = (ViewGroup) findViewById(R.id.content);
		myLocationButton = findViewById(R.id.button_my_location);
		myLocationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// getMyLocation is null before the first fix, and then the button does nothing.
				if (myLocationOverlay.getMyLocation() != null)
					mapView.getController().animateTo(myLocationOverlay.getMyLocation());
			}
		});

		mapView = new TapControlledMapView(this, getString(R.string.map_api_key)); // use a TapControlledMapView
		mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(false);
		mapView.setOnSingleTapListener(new OnSingleTapListener()
		{            // hide balloon only when the map is tapped
			@Override
			public boolean onSingleTap(MotionEvent e)
			{
				itemizedOverlay.hideAllBalloons();
				return true;
			}
		});
		// Index 0 places the map before the layout's other children, so the button and progress
		// bar sit above it.
		content.addView(mapView, 0);

		myLocationOverlay = new MyLocationOverlay(getApplicationContext(), mapView);
		mapView.getOverlays().add(myLocationOverlay);
		// 32 dp in pixels, used as the balloon offset and its bottom padding so the balloon clears
		// the marker.
		int markerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
		Drawable editorsChoiceDrawable = getResources().getDrawable(R.drawable.bubble);
		Drawable othersDrawable = getResources().getDrawable(R.drawable.bubble_grey);
		itemizedOverlay = new MapItemizedOverlay(editorsChoiceDrawable, othersDrawable, mapView, markerHeight);
		getResources().getDrawable(R.drawable.icon_my_location);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// Disclosure makes each balloon show its cell_next view; the close button is hidden, so
		// balloons close by tapping the map.
		itemizedOverlay.setShowDisclosure(true);
		itemizedOverlay.setShowClose(false);
		// Has effect only if the service is already connected; otherwise onServiceConnected makes
		// the same call.
		updateFromIntent();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The progress bar still shows when onStop cancelled a load, which then runs again.
		if (progressBar.getVisibility() == View.VISIBLE)
			loadData();
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
	}

	@Override
	protected void onStop()
	{
		myLocationOverlay.disableCompass();
		myLocationOverlay.disableMyLocation();
		cancelTask();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The bind in onCreate is always made, so it is released whether or not the service is
		// connected.
		unbindService(daoConnection);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		updateFromIntent();
	}

	private void cancelTask()
	{
		if (task != null)
		{
			// onPostExecute is not run for a cancelled task, so the progress bar stays visible,
			// which is what onStart checks to restart the load.
			task.cancel(true);
			task = null;
		}
	}

	private void updateFromIntent()
	{
		if (daoBinder != null)
		{
			location = getIntent().getParcelableExtra(LOCATION_EXTRA);
			poiId = getIntent().getIntExtra(POI_ID_EXTRA, -1);
			destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
			editorsChoice = getIntent().getBooleanExtra(EDITORS_CHOICE_EXTRA, false);
			// Poi already among the loaded markers: zoom and open its balloon without querying
			// again.
			if (containsPoi(poiId))
			{
				// Any value of 1 or less becomes zoom level 17 in updateZoom.
				updateZoom(1);
				updateLocation(poiId, true);
			}
			else
				loadData();
		}
	}

	private boolean containsPoi(int poiId)
	{
		if (pois != null)
			for (Poi poi : pois)
				if (poi.getId() == poiId)
					return true;
		return false;
	}

	private void loadData()
	{
		// Shown before the load and hidden only in onPostExecute.
		progressBar.setVisibility(View.VISIBLE);
		cancelTask();
		task = new AsyncTask<Void, Void, Data>()
		{

			@Override
			protected Data doInBackground(Void... voids)
			{
				Data data = new Data();
				// A location takes precedence, then poiId -1 selects all pois of the destination;
				// otherwise pois near the given poi. The two location-based queries get the
				// inverse of editorsChoice.
				if (location != null)
				{
					data.pois = daoBinder.findPoiNearestForMap(location.getLatitude(),
							location.getLongitude(), !editorsChoice);
				}
				else if (poiId == -1)
					data.pois = daoBinder.findPoiForDestinationForMap(destinationId, true);
				else
					data.pois = daoBinder.findPoiForDestinationNearPoiForMap(destinationId,
							poiId, !editorsChoice);
				return data;
			}

			@Override
			protected void onPostExecute(Data data)
			{
				progressBar.setVisibility(View.GONE);
				updateView(data);
			}
		}.execute();
	}

	private void updateView(Data data)
	{
		pois = data.pois;
		// The previous load's markers and balloon go before the new ones are added.
		itemizedOverlay.hideAllBalloons();
		itemizedOverlay.items.clear();
		mapView.getOverlays().remove(itemizedOverlay);
		// An empty result leaves the map with no markers and its centre and zoom unchanged.
		if (data.pois.size() > 0)
		{
			// Sorts in place by ascending latitude, equal latitudes comparing as 0, so markers are
			// added south to north.
			Collections.sort(data.pois, new Comparator<Poi>()
			{
				@Override
				public int compare(Poi poi, Poi poi2)
				{
					return poi.getLat() == poi2.getLat() ? 0
							: (poi.getLat() > poi2.getLat() ? 1
							: -1);
				}
			});
			// Start values lie beyond any real coordinate, so the first counted poi sets both
			// minimum and maximum.
			double maxLat = -180;
			double maxLon = -180;
			double minLat = 180;
			double minLon = 180;
			for (Poi poi : data.pois)
			{
				// A position of exactly 0,0 counts as missing: the poi neither widens the bounds
				// nor gets a marker.
				if (poi.getLat() == 0 && poi.getLng() == 0)
				{
					continue;
				}
				if (poi.getLat() > maxLat)
				{
					maxLat = poi.getLat();
				}
				if (poi.getLat() < minLat)
				{
					minLat = poi.getLat();
				}
				if (poi.getLng() > maxLon)
				{
					maxLon = poi.getLng();
				}
				if (poi.getLng() < minLon)
				{
					minLon = poi.getLng();
				}
				addPoi(poi);
			}
			itemizedOverlay.populateItems();
			// Added only when some poi had a title, and put first in the overlay list so the
			// location overlay draws over it.
			if (itemizedOverlay.size() > 0)
				mapView.getOverlays().add(0, itemizedOverlay);
			if (poiId == -1)
			{
				// Centre is the midpoint of the bounds, e.g. latitudes 55.0 and 56.0 give 55.5.
				updateLocation((maxLat - minLat) / 2 + minLat, (maxLon - minLon) / 2 + minLon);
				updateZoomToSpan(maxLat - minLat, maxLon - minLon);
			}
			else
			{
				updateZoom(1);
				updateLocation(poiId, true);
			}
		}
	}

	/**
	 * Scans the markers for the id; on a match centres on it and, if asked, taps it to open its
	 * balloon. No match leaves the map unchanged.
	 */
	private void updateLocation(int poiId, boolean showInfoWindow)
	{
		for (int i = 0; i < itemizedOverlay.size(); i++)
		{
			PoiOverlayItem overlayItem = itemizedOverlay.getItem(i);
			if (overlayItem.poi.getId() == poiId)
			{
				mapView.getController().setCenter(overlayItem.getPoint());
				if (showInfoWindow)
					itemizedOverlay.onTap(i);
				break;
			}
		}
	}

	private void updateLocation(double lat, double lon)
	{
		// Degrees become integer microdegrees, e.g. 55.75 gives 55750000.
		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		mapView.getController().setCenter(point);
	}

	/**
	 * NaN is ignored; values at or below 1 become 17 and others are truncated to an integer level.
	 */
	private void updateZoom(double zoom)
	{
		if (!Double.isNaN(zoom))
		{
			if (zoom <= 1)
			{
				zoom = 17;
			}
			mapView.getController().setZoom((int) zoom);
		}
	}

	private void updateZoomToSpan(double latSpan, double lonSpan)
	{
		// Spans are passed in microdegrees; a single poi gives spans of 0.
		mapView.getController().zoomToSpan((int) (latSpan * 1E6), (int) (lonSpan * 1E6));
	}

	private void addPoi(Poi item)
	{
		// Pois without a title get no marker, though updateView has already counted them in the
		// bounds.
		if (Utils.hasText(item.getTitle()))
		{
			double lat = item.getLat();
			double lng = item.getLng();
			GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			PoiOverlayItem overlayItem = new PoiOverlayItem(point, item, destinationId, editorsChoice, location);
			itemizedOverlay.addOverlay(overlayItem);
		}
	}

	/**
	 * Carries the background query's result to onPostExecute.
	 */
	private class Data
	{
		List<Poi> pois;
	}

	/**
	 * Keeps its own item list, which createItem reads; populateItems must run after all addOverlay
	 * calls so the base overlay sees the items. A balloon tap opens PoiInfoActivity for the tapped
	 * poi.
	 */
	private static class MapItemizedOverlay extends
			BalloonItemizedOverlay<PoiOverlayItem>
	{
		private boolean showDisclosure;

		private Drawable othersDrawable;
		private List<PoiOverlayItem> items;
		private int offset;

		public MapItemizedOverlay(Drawable drawable, Drawable othersDrawable, MapView mapView, int offset)
		{
			// boundCenterBottom anchors each marker's bottom centre on its point.
			super(boundCenterBottom(drawable), mapView);
			this.othersDrawable = boundCenterBottom(othersDrawable);
			items = new ArrayList<PoiOverlayItem>();
			this.offset = offset;
		}

		@Override
		protected PoiOverlayItem createItem(int i)
		{
			return items.get(i);
		}

		public void addOverlay(PoiOverlayItem item)
		{
			// Non-editors'-choice pois get the grey marker; others keep the default bubble.
			if (!item.poi.isEditorsChoice())
				item.setMarker(othersDrawable);
			items.add(item);
		}

		@Override
		public int size()
		{
			return items.size();
		}

		public void populateItems()
		{
			populate();
		}

		@Override
		protected boolean onBalloonTap(int index, PoiOverlayItem item)
		{
			// Only the three-argument PoiOverlayItem constructor leaves poi null, and such items
			// open nothing.
			if (item.poi == null)
			{
				return false;
			}
			Intent intent = new Intent(getMapView().getContext(), PoiInfoActivity.class);
			intent.putExtra(POI_ID_EXTRA, item.poi.getId());
			intent.putExtra(LOCATION_EXTRA, item.location);
			intent.putExtra(DESTINATION_ID_EXTRA, item.destinationId);
			intent.putExtra(EDITORS_CHOICE_EXTRA, item.editorsChoice);
			getMapView().getContext().startActivity(intent);
			return true;
		}

		@Override
        protected BalloonOverlayView<PoiOverlayItem> createBalloonOverlayView() {
            return new MapOverlayView(getMapView().getContext(), offset, showDisclosure);
        }

		/**
		 * Stored as well, because createBalloonOverlayView builds each balloon view with this
		 * flag.
		 */
		@Override
		public void setShowDisclosure(boolean showDisclosure)
		{
			super.setShowDisclosure(showDisclosure);
			this.showDisclosure = showDisclosure;
		}
	}

	/**
	 * Balloon with a title and one line joining the distance from the query location and the
	 * address.
	 */
	private static class MapOverlayView extends BalloonOverlayView<PoiOverlayItem>
	{
		private TextView textViewTitle;
		private TextView textViewAddress;
		private boolean showDisclosure;

		private View cellNext;
		private int offset;

		public MapOverlayView(Context context, int offset, boolean showDisclosure)
		{
			super(context, offset);
			this.showDisclosure = showDisclosure;
			this.offset = offset;
		}

		@Override
		protected void setupView(Context context, final ViewGroup parent)
		{
			View v = LayoutInflater.from(context).inflate(R.layout.balloon, parent);
			textViewTitle = (TextView) v.findViewById(R.id.title);
			textViewAddress = (TextView) v.findViewById(R.id.address);
			cellNext = v.findViewById(R.id.cell_next);
		}

		@Override
		protected void setBalloonData(final PoiOverlayItem item, ViewGroup parent)
		{
			// Bottom padding equal to the marker offset lifts the balloon above the marker.
			setPadding(10, 0, 10, offset);

			// The disclosure cell shows only for items with a poi while disclosure is on.
			cellNext.setVisibility(item.poi == null || !showDisclosure ? View.GONE : View.VISIBLE);

			textViewTitle.setText(item.getTitle());

			String distance = "";
			if (item.location != null)
			{
				double dist = Utils.calcDistance(item.location.getLatitude(), item.location.getLongitude(), item.poi);
				distance = Utils.formatDistance(dist);
			}
			String description = "";
			if (Utils.hasText(item.getSnippet()))
				description = item.getSnippet();
			boolean showDescription = Utils.hasText(description) || Utils.hasText(distance);
			if (showDescription)
			{
				textViewAddress.setVisibility(View.VISIBLE);
				// With both parts present they are joined by ", "; otherwise the one present is
				// shown alone.
				textViewAddress.setText(distance + (Utils.hasText(description) && Utils.hasText(distance) ? ", " : "") + description);
			}
			else
				textViewAddress.setVisibility(View.GONE);
		}

	}

	/**
	 * Marker that carries its poi and the query context, so a balloon tap can pass them on.
	 */
	private static class PoiOverlayItem extends OverlayItem
	{
		private Poi poi;
		private int destinationId;
		private boolean editorsChoice;
		private Location location;

		public PoiOverlayItem(GeoPoint point, String title, String subTitle)
		{
			super(point, title, subTitle);
		}

		public PoiOverlayItem(GeoPoint point, Poi poi, int destinationId, boolean editorsChoice, Location location)
		{
			// The poi's title and address become the item's title and snippet, which the balloon
			// displays.
			super(point, poi.getTitle(), poi.getAddress());
			this.poi = poi;
			this.destinationId = destinationId;
			this.editorsChoice = editorsChoice;
			this.location = location;
		}

	}

}
