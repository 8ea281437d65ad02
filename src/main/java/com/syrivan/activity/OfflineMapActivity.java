/*
 * Shows points of interest as markers on a map drawn from tiles in a local map file, with data
 * read through a bound DAO service. When the service connects, updateFromIntent reads the intent
 * extras, opens the tiles provider, and then either centres on a POI that is already loaded or
 * starts a background load. loadData picks its query from the extras that are present, and
 * updateView then rebuilds the markers and chooses the zoom and centre on the main thread. Tapping
 * a marker's balloon opens PoiInfoActivity with the same extras, and onNewIntent runs the whole
 * path again for a new intent.
 */
package com.syrivan.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvovio.mapview.MapView;
import com.torvovio.mapview.MapView.OnBalloonUpdateListener;
import com.torvovio.mapview.MapView.Overlay;
import com.torvovio.mapview.MapViewBalloon;
import com.syrivan.bo.Destination;
import com.syrivan.bo.Poi;
import com.syrivan.misc.SqliteTilesProvider;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.evsaria.syrivan.R;

public class OfflineMapActivity extends AppCompatActivity {

	public static final String POI_ID_EXTRA = "POI_ID_EXTRA";
	public static final String LOCATION_EXTRA = "LOCATION_EXTRA";
	public static final String MAP_URL_EXTRA = "MAP_URL_EXTRA";
	public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";
    public static final String EDITORS_CHOICE_EXTRA = "EDITORS_CHOICE_EXTRA";

	/**
	 * Holds -1 when the intent carries no POI id; the loader then queries the whole destination,
	 * and updateView does not centre on a single POI.
	 */
	private int poiId;

    /**
     * Read from the intent and may be null. When present, it selects the nearest-POI query, the
     * zoom-to-bounds branch in updateView and the distance shown in the balloon.
     */
    private Location location;
    private int destinationId;
    /**
     * Passed negated as the last argument to the nearest and near-POI queries, and forwarded
     * unchanged to PoiInfoActivity.
     */
    private boolean editorsChoice;

	/**
	 * addPoi gives each marker one of these two bitmaps, chosen by the POI's own flag.
	 */
	private Bitmap editorsChoiceBitmap;
	private Bitmap othersBitmap;
	private Bitmap myLocationBitmap;
	private NinePatchDrawable circleNinePatchDrawable;

	/**
	 * The list from the last finished load, or null before any load finishes. containsPoi searches
	 * it so that a new intent for a POI already on the map skips the reload.
	 */
	private List<Poi> pois;
	/**
	 * Set by the loader only when a destination id is given. updateView centres on it when there
	 * is neither a location nor a POI id.
	 */
	private Destination destination;

	private View myLocationButton;
	private MapView mapView;
	private ProgressBar progressBar;

	/**
	 * At most one load runs at a time. Each new load cancels the one before, and onStop cancels it
	 * too; onStart then runs it again.
	 */
	private AsyncTask<Void, Void, Data> task;

	private DaoService.DaoBinder daoBinder;

	/**
	 * Replaced on every updateFromIntent after the previous one is released, and released again in
	 * onDestroy.
	 */
	private SqliteTilesProvider tilesProvider;

	/**
	 * Queries need daoBinder, so the first read of the intent waits for onServiceConnected. Until
	 * then, updateFromIntent does nothing.
	 */
	private ServiceConnection daoConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			daoBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			daoBinder = (DaoService.DaoBinder) service;
			updateFromIntent();
		}
	};

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		getWindow().setFormat(PixelFormat.RGB_565);
		// Must come before setContentView, because window features cannot be requested once the
		// content is set.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.offline_map_activity);

		myLocationButton = findViewById(R.id.button_my_location);
		myLocationButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mapView.moveToMyLocation();
			}
		});

		mapView = (MapView) findViewById(R.id.map_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		editorsChoiceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
		othersBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_grey);
		myLocationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_my_location);

		circleNinePatchDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.circle);

        // The map view holds this single balloon. The update listener below refills its texts for
        // whichever overlay is selected.
        final MapViewBalloon balloon = (MapViewBalloon) LayoutInflater.from(this).inflate(
                R.layout.balloon_offine, null);
		mapView.setBalloon(balloon);
		balloon.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
                // The overlay's data is the Poi that addPoi attached to it.
                Poi poi = (Poi) balloon.overlay.data;

                Intent intent = new Intent(OfflineMapActivity.this, PoiInfoActivity.class);
                intent.putExtra(POI_ID_EXTRA, poi.getId());
                intent.putExtra(LOCATION_EXTRA, location);
                intent.putExtra(DESTINATION_ID_EXTRA, destinationId);
                intent.putExtra(EDITORS_CHOICE_EXTRA, editorsChoice);
                startActivity(intent);
			}
		});

		mapView.setOnBalloonUpdateListener(new OnBalloonUpdateListener() {

			public void onUpdate(MapViewBalloon balloon, Overlay overlay) {
				TextView title = (TextView) balloon.findViewById(R.id.title);
				TextView subTitle = (TextView) balloon.findViewById(R.id.sub_title);

				Poi poi = (Poi) overlay.data;
				title.setText(poi.getTitle());
				// The subtitle joins distance and address with ", " when both have text, shows
				// just one of them when only that one has text, and is hidden when neither has.
				String distanceStr = "";
				if (location != null) {
					double distance = Utils.calcDistance(location.getLatitude(), location.getLongitude(), poi);
					distanceStr = Utils.formatDistance(distance);
				}
				String address = "";
				if (Utils.hasText(poi.getAddress())) {
					address = poi.getAddress();
				}
				if (Utils.hasText(address) || Utils.hasText(distanceStr)) {
					subTitle.setVisibility(View.VISIBLE);
					subTitle.setText(distanceStr + (Utils.hasText(address) && Utils.hasText(distanceStr) ? ", " : "")
							+ address);
				} else {
					subTitle.setVisibility(View.GONE);
				}
			}
		});

		Intent intent = new Intent(this, DaoService.class);
		// The connection callback starts the first load, so nothing is queried in onCreate itself.
		bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The progress bar still shows when onStop cancelled a load, which then runs again.
		if (progressBar.getVisibility() == View.VISIBLE) {
			loadData();
		}
		// My-location tracking runs only between onStart and onStop.
		mapView.enableMyLocation();
	}

	@Override
	protected void onStop() {
		mapView.disableMyLocation();
		cancelTask();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when the service never connected, because the provider is created only in
		// updateFromIntent.
		if (tilesProvider != null) {
			tilesProvider.release();
		}
		// The bind in onCreate is always made, so it is released whether or not the service is
		// connected.
		unbindService(daoConnection);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would still return the first intent and updateFromIntent
		// would read stale extras.
		setIntent(intent);
		updateFromIntent();
	}

	private void cancelTask() {
		if (task != null) {
			// A cancelled AsyncTask does not call onPostExecute, so a superseded or stopped load
			// never reaches updateView.
			task.cancel(true);
			task = null;
		}
	}

	/**
	 * Does nothing until the binder is connected. A tiles provider that fails in init shows a
	 * dialog whose close button finishes the activity, and the return skips any loading.
	 */
	private void updateFromIntent() {
		if (daoBinder != null) {
            location = getIntent().getParcelableExtra(LOCATION_EXTRA);
			poiId = getIntent().getIntExtra(POI_ID_EXTRA, -1);
            destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
            editorsChoice = getIntent().getBooleanExtra(EDITORS_CHOICE_EXTRA, false);
			String url = getIntent().getStringExtra(MAP_URL_EXTRA);
			String mapFileName = Utils.getMapFileNameFromUrl(this, url);

			if (tilesProvider != null) {
				tilesProvider.release();
			}
			tilesProvider = new SqliteTilesProvider(mapFileName);
			try {
				tilesProvider.init();
				mapView.setTilesProvider(tilesProvider);
			} catch (Exception e) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.map_file_corrupted)
						.setCancelable(true)
						.setNegativeButton(R.string.btn_close,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
				return;
			}

			// If the POI is already among the loaded markers, the map only zooms to street level
			// and opens that POI's balloon, with no new query.
			if (containsPoi(poiId)) {
				updateZoom(1.0);
				updateLocation(poiId, true);
			}
			else {
				loadData();
			}
		}
	}

	private boolean containsPoi(int poiId) {
		if (pois != null) {
			for (Poi poi: pois) {
				if (poi.getId() == poiId) {
					return true;
				}
			}
		}
		return false;
	}

	private void loadData() {
		// The bar stays visible until onPostExecute, which lets onStart tell that onStop
		// interrupted this load.
		progressBar.setVisibility(View.VISIBLE);
		cancelTask();
		task = new AsyncTask<Void, Void, Data>() {

			@Override
			protected Data doInBackground(Void... params) {
                Data data = new Data();
                // Query choice: with a location, the POIs nearest it; with no location and no POI
                // id, all POIs of the destination; otherwise the POIs of the destination near the
                // given POI.
                if (location != null)  {
                    data.pois = daoBinder.findPoiNearestForMap(location.getLatitude(), location.getLongitude(), !editorsChoice);
                }
                else {
                    if (poiId == -1) {
                        data.pois = daoBinder.findPoiForDestinationForMap(destinationId, true);
                    }
                    else {
                        data.pois = daoBinder.findPoiForDestinationNearPoiForMap(destinationId, poiId, !editorsChoice);
                    }
                }
                if (destinationId != -1) {
                    destination = daoBinder.findDestination(destinationId);
                }
                else {
                    destination = null;
                }
                return data;
			}

			@Override
			protected void onPostExecute(Data result) {
				// Hiding the bar marks the load as finished, so a later onStart does not repeat
				// it.
				progressBar.setVisibility(View.GONE);
				updateView(result);
			}
		}.execute();
	}

	private void updateView(Data data) {
		pois = data.pois;
		// The previous load's markers and balloon go before the new ones are added.
		mapView.clearOverlays();
		if (data.pois.size() > 0) {
			// Sorts ascending by latitude, so markers are added from south to north.
			Collections.sort(data.pois, new Comparator<Poi>() {

				@Override
				public int compare(Poi lhs, Poi rhs) {
					return lhs.getLat() == rhs.getLat() ? 0 : (lhs.getLat() > rhs.getLat() ? 1 : -1);
				}
			});
			// The bounds start inverted so that the first POI with coordinates sets all four. For
			// POIs at (10, 20) and (12, 25), the spans are 2 and 5 and the centre is (11, 22.5).
			double maxLat = -180;
            double maxLng = -180;
			double minLat = 180;
            double minLng = 180;

			for (Poi poi: data.pois) {
				// A POI at exactly (0, 0) is treated as having no coordinates, so it gets no
				// marker and does not widen the bounds.
				if (poi.getLat() == 0 && poi.getLng() == 0) {
					continue;
				}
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
				addPoi(poi);
			}
			addMyLocation();
			// Called once, after every marker for this load has been added.
			mapView.prepareOverlays(true);

			if (location != null) {
				updateZoomToSpan(maxLat - minLat, maxLng - minLng);
                updateLocation((maxLat - minLat) / 2 + minLat, (maxLng - minLng) / 2 + minLng);
			}
            else if (poiId != -1) {
                updateZoom(1.0);
                updateLocation(poiId, true);
            }
            else if (destination != null) {
                updateZoom(12.0);
                updateLocation(destination.getLat(), destination.getLng());
            }

		}
	}

	/**
	 * Scans the overlays for the POI's id and moves to it without animation. A POI that got no
	 * overlay, such as one without a title, leaves the map where it is.
	 */
	private void updateLocation(int poiId, boolean showBaloon) {
		for (int i = 0, size = mapView.getOverlays().size(); i < size; i++) {
			Overlay overlay = mapView.getOverlays().get(i);
			Poi poi = (Poi) overlay.data;

			if (poi.getId() == poiId) {
				mapView.moveToNoAnim(poi.getLat(), poi.getLng());
				if (showBaloon) {
					mapView.showBalloon(overlay);
				}
				return;
			}
		}
	}

	private void updateLocation(double lat, double lng) {
		mapView.moveToNoAnim(lat, lng);
	}

	private void updateZoom(double zoom) {
		// A NaN zoom is ignored. For example, updateZoom(12.0) zooms to 12, while updateZoom(1.0)
		// or anything lower zooms to 17.
		if (!Double.isNaN(zoom)) {
			// A zoom of 1 or less falls back to the close-up street level
			if (zoom <= 1) {
				zoom = 17.0;
			}
			mapView.zoomTo(zoom, 0.5, 0.5);
		}
	}

	private void updateZoomToSpan(double latSpan, double lngSpan) {
		mapView.zoomToSpan(latSpan, lngSpan);
	}

	private void addPoi(Poi poi) {
		// POIs without a title get no marker, although updateView has already counted them in the
		// bounds.
		if (!Utils.hasText(poi.getTitle())) {
			return;
		}
		double lat = poi.getLat();
		double lng = poi.getLng();
		Bitmap image = poi.isEditorsChoice() ? editorsChoiceBitmap : othersBitmap;
		Overlay overlay = new Overlay(lat, lng, image, circleNinePatchDrawable);
		overlay.data = poi;

		mapView.addOverlay(overlay);
	}

	private void addMyLocation() {
		if (location == null) {

		}
	}

	/**
	 * Carries the background query's result to onPostExecute.
	 */
	private class Data {
		List<Poi> pois;
	}
}
