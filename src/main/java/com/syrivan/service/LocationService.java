/*
 * Gets a device location and delivers it as a local broadcast. On start it can first send the
 * freshest last-known fix from the network or GPS provider, provided it is under 12 hours old. A
 * fix under 5 minutes old is final and stops the service. Otherwise both providers are asked for
 * live updates and a 30-second timeout is armed. The first live fix is sent as final. If the
 * timeout fires first, a null location is sent with the final flag false. Every final send clears
 * the listener and the timeout and stops the service.
 */
package com.syrivan.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.syrivan.misc.Log;

public class LocationService extends Service {
    /**
     * Action and extra names shared with receivers and with callers that start the service.
     */
    public static String LOCATION_CHANGED = "LOCATION_CHANGED";
    public static String LOCATION_CHANGED_EXTRA_LOCATION = "LOCATION_CHANGED_EXTRA_LOCATION";
    public static String LOCATION_IS_FINAL_EXTRA = "LOCATION_IS_FINAL_EXTRA";
    public static String FETCH_LATEST_EXTRA = "FETCH_LATEST_EXTRA";

    private LocalBroadcastManager localBroadcastManager;
    private LocationManager locationManager;
    /**
     * True while a lookup is in progress; start commands that arrive meanwhile are ignored, and it
     * is cleared only when a final result is sent.
     */
    private boolean updating;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (!updating) {
            // Without the extra, cached last-known fixes are tried first.
            final boolean fetchLatest = intent.getBooleanExtra(FETCH_LATEST_EXTRA, true);
            updateLocation(fetchLatest);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        reset();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    private void updateLocation(boolean fetchLatest) {
        // Clears any listener or timeout left from an earlier lookup before starting a new one.
        reset();
        updating = true;

        boolean doStopListen = false;

        if (fetchLatest) {
            Location locationNetwork = null;
            Location locationGps = null;

            final long now = System.currentTimeMillis();

            locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (locationNetwork != null && locationGps != null) {
                long ageOfLocationFromNetwork = now - locationNetwork.getTime();
                long ageOfLocationFromGPS = now - locationGps.getTime();

                // The newer fix wins if under 12 hours old; for example, network 3 min and GPS 20
                // min sends the network fix as final, while network 2 h and GPS 10 h sends it as
                // non-final and keeps listening.
                if (ageOfLocationFromNetwork < ageOfLocationFromGPS && ageOfLocationFromNetwork < 12 * 60 * 60 * 1000) {
                    doStopListen = ageOfLocationFromNetwork < 5 * 60 * 1000;
                    sendResult(locationNetwork, doStopListen);
                } else if (ageOfLocationFromGPS < 12 * 60 * 60 * 1000) {
                    doStopListen = ageOfLocationFromGPS < 5 * 60 * 1000;
                    sendResult(locationGps, doStopListen);
                }
            } else if (locationGps != null) {
                long ageOfLocationFromGPS = now - locationGps.getTime();
                if (ageOfLocationFromGPS < 12 * 60 * 60 * 1000) {
                    doStopListen = ageOfLocationFromGPS < 5 * 60 * 1000;
                    sendResult(locationGps, doStopListen);
                }
            } else if (locationNetwork != null) {
                long ageOfLocationFromNetwork = now - locationNetwork.getTime();
                if (ageOfLocationFromNetwork < 12 * 60 * 60 * 1000) {
                    doStopListen = ageOfLocationFromNetwork < 5 * 60 * 1000;
                    sendResult(locationNetwork, doStopListen);
                }
            }
        }

        // Runs when there was no usable fix or the fix sent was older than 5 minutes.
        if (!doStopListen) {
            updateLocationGps();
            updateLocationNetwork();
            // Message 0 is the timeout that stopHandler turns into a null, non-final result after
            // 30 seconds.
            stopHandler.sendMessageDelayed(stopHandler.obtainMessage(0), 30000L);
        }
    }

    private void updateLocationGps() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, locationListener);
    }

    private void updateLocationNetwork() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0F, locationListener);
    }

    private void reset() {
        stopHandler.removeMessages(0);
        locationManager.removeUpdates(locationListener);
    }

    private void sendResult(final Location location, boolean stopSelf) {
        final Intent intent = new Intent(LOCATION_CHANGED);
        intent.putExtra(LOCATION_CHANGED_EXTRA_LOCATION, location);
        // A null location from the timeout is never marked final, even though the service still
        // stops.
        intent.putExtra(LOCATION_IS_FINAL_EXTRA, stopSelf && location != null);
        localBroadcastManager.sendBroadcast(intent);
        if (stopSelf) {
            reset();
            updating = false;
            stopSelf();
        }
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i("onStatusChanged " + provider + " " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i("onProviderEnabled " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i("onProviderDisabled " + provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Zero interval and distance in the update requests mean the first fix from either
            // provider ends the lookup.
            sendResult(location, true);
        }
    };

    /**
     * Constructed with the service object, so it handles messages on the thread that created the
     * service.
     */
    private Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    sendResult(null, true);
                    break;
            }
        }
    };
}
