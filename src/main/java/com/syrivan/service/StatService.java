/*
 * Sends a one-time usage ping over Wi-Fi and records its success in a boolean preference. On each
 * start, doStat stops at once when Wi-Fi is offline or the preference is already true. Otherwise
 * an AsyncTask issues an HTTP GET carrying the app key and the device's Android ID, stores whether
 * it went through, and stops the service from onPostExecute on the main thread.
 */
package com.syrivan.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;

import com.syrivan.misc.Log;
import com.syrivan.misc.Utils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.evsaria.syrivan.R;

public class StatService extends Service {

    /**
     * The key is prefixed with the class name to keep it apart from other preferences.
     */
    public static final String STAT_PREF_KEY = StatService.class.getName() + ".STAT_PREF_KEY";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doStat();
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void doStat() {
        if (!Utils.isWiFiOnline(this)) {
            stopSelf();
        } else {
            // The preference turns true once a request has been sent, and reads as false when
            // nothing is stored, so the request goes out until one has succeeded.
            boolean statPref = Utils.getBooleanPref(this, STAT_PREF_KEY, false);
            if (statPref) {
                Log.i("Stat already sended");
                stopSelf();
            } else {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        String appKey = getString(R.string.stat_app_key);
                        String deviceName = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        String url = "http://yoz.io/a?app_key=" + appKey;
                        // The device parameter is added only when an Android ID is available.
                        if (deviceName != null) {
                            url += "&device_name=" + deviceName;
                        }
                        boolean result = false;
                        DefaultHttpClient client = new DefaultHttpClient();
                        try {
                            // Any response, whatever its status code, counts as success; only a
                            // thrown exception leaves result false.
                            client.execute(new HttpGet(new URI(url)));
                            Log.i("Stat sended");
                            result = true;
                        } catch (Exception ex) {
                            Log.e(ex);
                        } finally {
                            // Releases the connection, whether or not the response was read.
                            client.getConnectionManager().shutdown();
                        }
                        // A stored false keeps the ping pending, so the next start retries it.
                        Utils.setBooleanPref(StatService.this, STAT_PREF_KEY, result);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        stopSelf();
                    }
                }.execute();
            }
        }
    }
}
