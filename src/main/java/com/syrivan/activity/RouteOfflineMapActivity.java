/*
 * Shows a route on an offline map read from a local tile file, with a marker for each titled route
 * point and a line through the route's coordinates. Work starts once the DaoService binding
 * connects: updateFromIntent reads the extras, opens the tile file, and then either recentres on a
 * point that is already loaded or starts loadData. The background task in loadData fetches the
 * points and coords and hands them to updateView. The balloon update listener records the selected
 * point in currentRoutePointId, which the left button passes on to RoutePointInfoActivity. A load
 * cancelled in onStop is restarted in onStart.
 */
package com.syrivan.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvovio.mapview.MapView;
import com.torvovio.mapview.MapViewBalloon;
import com.syrivan.bo.RouteCoord;
import com.syrivan.bo.RoutePoint;
import com.syrivan.misc.SqliteTilesProvider;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.evsaria.syrivan.R;

public class RouteOfflineMapActivity extends AppCompatActivity {

    public static final String ROUTE_ID_EXTRA = "ROUTE_ID_EXTRA";
    public static final String ROUTE_POINT_ID_EXTRA = "ROUTE_POINT_ID_EXTRA";
    public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";
    public static final String LOCATION_EXTRA = "LOCATION_EXTRA";
    public static final String MAP_URL_EXTRA = "MAP_URL_EXTRA";

    private MapView mapView;

    private ProgressBar progressBar;
    private View button;
    private View myLocationButton;

    private Bitmap pointBitmap;

    private AsyncTask<Void, Void, Data> task;

    private DaoService.DaoBinder daoBinder;

    private int routeId;
    private int routePointId;
    /**
     * -1 until updateFromIntent copies routePointId in; after that it follows the point whose
     * balloon was filled last.
     */
    private int currentRoutePointId = -1;
    private int destinationId;
    private String mapUrl;

    private Location location;

    /**
     * Points from the last finished load, kept so a new intent for a point already on the map can
     * skip reloading.
     */
    private List<RoutePoint> points;

    /**
     * Holds the open tile file; each replacement and onDestroy release the previous one first.
     */
    private SqliteTilesProvider tilesProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and the no-title feature are set before content is added, since window features
        // cannot be requested once setContentView has run.
        setTheme(R.style.AppTheme);

        getWindow().setFormat(PixelFormat.RGB_565);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.route_offline_map_activity);

        myLocationButton = findViewById(R.id.button_my_location);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.moveToMyLocation();
            }
        });

        mapView = (MapView) findViewById(R.id.map_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        button = findViewById(R.id.left_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the info screen on the point whose balloon was shown last and closes this
                // one. The map URL goes with it so that screen can come back to this offline map.
                Intent intent = new Intent(RouteOfflineMapActivity.this, RoutePointInfoActivity.class);
                intent.putExtra(RouteOfflineMapActivity.ROUTE_ID_EXTRA, routeId);
                intent.putExtra(RouteOfflineMapActivity.ROUTE_POINT_ID_EXTRA, currentRoutePointId);
                intent.putExtra(RouteOfflineMapActivity.DESTINATION_ID_EXTRA, destinationId);
                intent.putExtra(RouteOfflineMapActivity.MAP_URL_EXTRA, mapUrl);
                startActivity(intent);
                finish();
            }
        });

        pointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.waypoint_annotation);

        final MapViewBalloon balloon = (MapViewBalloon) LayoutInflater.from(this).inflate(R.layout.balloon_offine, null);
        mapView.setBalloon(balloon);

        balloon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay data is the RoutePoint attached in addPoint.
                RoutePoint p = (RoutePoint) balloon.overlay.data;
                // points without a POI have nothing to open
                if (p.getPoi() == null) {
                    return;
                }
                // This screen stays open underneath, unlike with the left button's navigation.
                Intent intent = new Intent(RouteOfflineMapActivity.this, PoiInfoActivity.class);
                intent.putExtra("POI_ID_EXTRA", p.getPoi().getId());
                intent.putExtra("LOCATION_EXTRA", location);
                intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
                startActivity(intent);
            }
        });

        mapView.setOnBalloonUpdateListener(new MapView.OnBalloonUpdateListener() {
            @Override
            public void onUpdate(MapViewBalloon balloon, MapView.Overlay overlay) {
                TextView title = (TextView) balloon.findViewById(R.id.title);
                TextView subTitle = (TextView) balloon.findViewById(R.id.sub_title);
                RoutePoint p = (RoutePoint) overlay.data;
                // The selection is recorded while the balloon is filled, so the left button refers
                // to the point shown last.
                currentRoutePointId = p.getId();
                title.setText(p.getTitle());
                if (p.getPoi() != null) {
                    subTitle.setVisibility(View.VISIBLE);
                    subTitle.setText(p.getPoi().getAddress());
                }
                else {
                    subTitle.setVisibility(View.GONE);
                }
            }
        });

        // Nothing is loaded until the binding connects; onServiceConnected then runs
        // updateFromIntent.
        final Intent intent = new Intent(this, DaoService.class);
        bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The progress bar still shows when onStop cancelled a load, which then runs again.
        if (progressBar.getVisibility() == View.VISIBLE) {
            loadData();
        }
        mapView.enableMyLocation();
    }

    @Override
    protected void onStop() {
        mapView.disableMyLocation();
        // A cancelled AsyncTask skips onPostExecute, so a load cut off here leaves the progress
        // bar visible.
        cancelTask();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        // The new intent is stored first because updateFromIntent reads getIntent(). If the
        // service is not yet connected, onServiceConnected reads it later.
        setIntent(intent);
        updateFromIntent();
    }

    private void cancelTask() {
        if (task != null) {
            // cancel(true) may interrupt the background thread, and a cancelled task never runs
            // onPostExecute, so its result never reaches updateView.
            task.cancel(true);
            task = null;
        }
    }

    private void updateFromIntent() {
        // Before the binder connects this does nothing, and the extras are read once
        // onServiceConnected calls it.
        if (daoBinder != null) {
            // current location
            location = getIntent().getParcelableExtra(LOCATION_EXTRA);
            // route id
            routeId = getIntent().getIntExtra(ROUTE_ID_EXTRA, -1);
            // route point id
            routePointId = getIntent().getIntExtra(ROUTE_POINT_ID_EXTRA, -1);
            // destination id
            destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);

            mapUrl = getIntent().getStringExtra(MAP_URL_EXTRA);
            String mapFileName = Utils.getMapFileNameFromUrl(this, mapUrl);

            // The previous tile file is released before the new provider opens, so only one is
            // held at a time.
            if (tilesProvider != null) {
                tilesProvider.release();
            }
            tilesProvider = new SqliteTilesProvider(mapFileName);
            try {
                tilesProvider.init();
                mapView.setTilesProvider(tilesProvider);
            } catch (Exception e) {
                // A tile file that fails to initialise stops the flow here: no points are loaded,
                // and the dialog's close button finishes the activity.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.map_file_corrupted)
                        .setCancelable(true)
                        .setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
                return;
            }

            currentRoutePointId = routePointId;

            // If the last load already holds this point, the map is only zoomed and recentred on
            // it with its balloon; otherwise the route is fetched again.
            if (containsPoint(routePointId)) {
                // A hint of 1 is not above 1, so updateZoom uses level 17.
                updateZoom(1);
                updateLocation(routePointId, true);
            }
            else {
                loadData();
            }
        }
    }

    /**
     * Linear scan of the last loaded points; returns false when nothing has been loaded yet.
     */
    private boolean containsPoint(int routePointId) {
        if (points != null) {
            for (RoutePoint rp : points) {
                if (rp.getId() == routePointId) {
                    return true;
                }
            }
        }
        return false;
    }

    private void loadData() {
        // The bar stays visible until onPostExecute hides it.
        progressBar.setVisibility(View.VISIBLE);
        cancelTask();
        // doInBackground runs off the UI thread and reads the routeId and daoBinder fields at the
        // moment it runs.
        task = new AsyncTask<Void, Void, Data>() {

            @Override
            protected Data doInBackground(Void... params) {
                Data data = new Data();
                data.points = daoBinder.findRoutePointsForMap(routeId);
                data.coords = daoBinder.findRouteCoordsForMap(routeId);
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
        points = data.points;
        // The previous route's points, line and balloon go before the new ones are added.
        mapView.clearOverlays();

        if (data.points.size() > 0) {
            // Sorts by ascending latitude, so markers are added south to north. For example,
            // latitudes 55.8, 55.7, 55.9 are added as 55.7, 55.8, 55.9, and equal latitudes
            // compare as 0 and keep their order.
            Collections.sort(data.points, new Comparator<RoutePoint>() {
                @Override
                public int compare(RoutePoint lhs, RoutePoint rhs) {
                    return lhs.getLat() == rhs.getLat() ? 0 : lhs.getLat() > rhs.getLat() ? 1 : -1;
                }
            });
            for (RoutePoint p : data.points) {
                // skip points without coordinates
                if (!(p.getLat() == 0.0 && p.getLng() == 0.0)) {
                    addPoint(p);
                }
            }
            addMyLocation();
            // Overlays are prepared once, after every marker is added and before the map moves to
            // the chosen point.
            mapView.prepareOverlays(false);
            updateZoom(1);
            // Centres on the routePointId from the intent, not on the balloon selection.
            updateLocation(routePointId, true);
        }
        // The route line is built in the order the coords list returns them, after the markers. It
        // is added even when no points came back.
        if (data.coords.size() > 0) {
            for (RouteCoord c : data.coords) {
                mapView.addRoutePoint(new MapView.RoutePoint(c.getLat(), c.getLng()));
            }
        }
    }

    private void updateLocation(int routePointId, boolean showBalloon) {
        // Only addPoint adds overlays, so each data cast is a RoutePoint. The first overlay whose
        // point id matches is centred without animation, and if none matches the map stays where
        // it is.
        int length = mapView.getOverlays().size();
        for (int i = 0; i < length; i++) {
            MapView.Overlay overlay = mapView.getOverlays().get(i);
            RoutePoint p = (RoutePoint) overlay.data;
            if (p.getId() == routePointId) {
                mapView.moveToNoAnim(p.getLat(), p.getLng());

                if (showBalloon) {
                    mapView.showBalloon(overlay);
                }
                break;
            }
        }
    }

    private void updateLocation(double latitude, double longitude) {
        mapView.moveToNoAnim(latitude, longitude);
    }

    private void updateZoom(double zoomHint) {

        if (!Double.isNaN(zoomHint)) {
            // Hints of 1 or below fall back to level 17, and NaN leaves the zoom unchanged.
            double zoom = zoomHint > 1 ? zoomHint : 17;
            mapView.zoomTo(zoom, 0.5, 0.5);
        }
    }

    private void updateZoomToSpan(double deltaLatitude, double deltaLongitude) {
        mapView.zoomToSpan(deltaLatitude, deltaLongitude);
    }

    private void addPoint(RoutePoint point) {
        // A point whose title Utils.hasText rejects gets no marker, so it cannot be selected or
        // centred on. The marker label is the point's position number as text.
        if (Utils.hasText(point.getTitle())) {
            double latitude = point.getLat();
            double longitude = point.getLng();
            MapView.Overlay overlay = new MapView.Overlay(latitude, longitude, pointBitmap, String.valueOf(point.getPosition()));
            overlay.data = point;
            mapView.addOverlay(overlay);
        }
    }

    private void addMyLocation() {
        if (location != null) {
        }
    }

    private ServiceConnection daoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            daoBinder = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // updateFromIntent runs here because the load it may start needs this binder.
            daoBinder = (DaoService.DaoBinder)service;

            updateFromIntent();
        }
    };

    /**
     * Carries both query results from the background thread to onPostExecute in one object.
     */
    private class Data {
        List<RoutePoint> points;
        List<RouteCoord> coords;
    }
}
