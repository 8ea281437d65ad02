/*
 * Marks stored travel destinations whose online source has changed since it was downloaded, at
 * most once per day and only on WiFi. Each start runs check(), whose AsyncTask calls doCheck() on
 * a background thread and then doAfterCheck() on the main thread. doCheck() reads the
 * Last-Modified time of each qualifying destination's URL and sets its needToUpdate flag when the
 * server copy is newer. The time of the last check is kept in a long preference, which needCheck()
 * reads. Every run ends by scheduling the next start a day ahead and stopping the service.
 */
package com.syrivan.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syrivan.bo.Destination;
import com.syrivan.misc.Log;
import com.syrivan.misc.OrmLiteDatabaseHelper;
import com.syrivan.misc.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class CheckUpdatesService extends OrmLiteBaseService<OrmLiteDatabaseHelper> {
    /**
     * Preference key prefixed with the fully qualified class name, so it cannot clash with keys
     * from other classes.
     */
    public static final String LAST_CHECK_PREF_KEY = CheckUpdatesService.class.getName() + ".LAST_CHECK_PREF_KEY";

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        tryCheck();

        // The service is not restarted if its process is killed; the next run comes from the alarm
        // set in scheduleNextCheck().
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    private boolean needCheck() {
        // Not need check where we have not WiFi
        if (!Utils.isWiFiOnline(this)) {
            Log.i("Skip check updates. WiFi required.");
            return false;
        }

        // Check if updates were never checked
        long prev = Utils.getLongPref(this, LAST_CHECK_PREF_KEY, 0L);
        // The default of 0 means no timestamp was ever saved, so the first WiFi run always checks.
        if (prev == 0L) {
            return true;
        }

        long current = System.currentTimeMillis();
        // A check is needed only when strictly more than 86,400,000 ms have passed; a gap of
        // exactly one day still returns false.
        return !(current - prev <= 24 * 60 * 60 * 1000);


    }

    private void scheduleNextCheck() {
        Log.i("Schedule next check updates...");
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent service = new Intent(this, CheckUpdatesService.class);
        // Request code 0 and the same explicit intent give an equal PendingIntent on every call,
        // so AlarmManager.set replaces an earlier pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, service, 0);
        // RTC uses wall-clock time and does not wake the device; the service starts once the
        // device is awake after the due time.
        am.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 24 * 60 * 60 * 1000,
                pendingIntent
        );
    }

    private void tryCheck() {
        Log.i("Try check updates...");
        check();
    }

    /**
     * Returns the Last-Modified header in epoch milliseconds, or 0 for a non-200 response, any
     * exception, or a missing header; doCheck() treats 0 as "unknown" and leaves the destination
     * untouched.
     */
    private long getLastModified(String urlStr) throws IOException, MalformedURLException {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(5000 /* milliseconds */);
            connection.setConnectTimeout(10000 /* milliseconds */);
            try {
                int code = connection.getResponseCode();

                if (code == HttpURLConnection.HTTP_OK) {
                    return connection.getLastModified();
                } else {
                    throw new IOException("server error with code " + code);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private List<Destination> findLoadedDestinations() throws SQLException {
        final Dao<Destination, Integer> destinationDao = getHelper().getDao(Destination.class);

        final QueryBuilder<Destination, Integer> qb = destinationDao.queryBuilder();
        // Selects only downloaded destinations not already flagged that have a stored modification
        // date to compare against.
        qb.where()
                .eq("loaded", true)
                .and().eq("needToUpdate", false)
                .and().isNotNull("lastModifiedDate");

        return qb.query();
    }

    private void doCheck() {
        if (!needCheck()) {
            Log.i("Do not need to check right now.");
            scheduleNextCheck();
            stopSelf();
            return;
        }

        try {
            Dao<Destination, Integer> destinationDao = getHelper().getDao(Destination.class);

            for (Destination destination : findLoadedDestinations()) {

                // One HTTP request per destination, made in sequence on the background thread.
                long lastModifiedDateLong = getLastModified(destination.getUrl());

                if (lastModifiedDateLong != 0) {
                    Date lastModifiedDate = new Date(lastModifiedDateLong);
                    Date destinationLastModifiedDate = destination.getLastModifiedDate();

                    // For example, a stored date of the 1st and a server date of the 3rd flag the
                    // destination; equal dates do not.
                    if (destinationLastModifiedDate == null || destinationLastModifiedDate.before(lastModifiedDate)) {
                        destination.setNeedToUpdate(true);
                        // Each update is written on its own, so destinations flagged before an
                        // exception stay flagged.
                        destinationDao.update(destination);
                        Log.i("Destination '" + destination.getTitle() + "' (" + destination.getId() + ") need to update!");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        // Only a check that ran counts, even one that failed partway; a skipped one does not.
        Utils.setLongPref(this, LAST_CHECK_PREF_KEY, System.currentTimeMillis());
    }

    /**
     * Runs on the main thread after doCheck.
     */
    private void doAfterCheck() {
        scheduleNextCheck();
        stopSelf();
    }

    private void check() {
        Log.i("Start check updates...");
        (new AsyncTask<Void, Void, Void>() {

            // doInBackground runs off the main thread, so the network and database work in
            // doCheck() does not block the UI.
            @Override
            protected Void doInBackground(Void... params) {
                CheckUpdatesService.this.doCheck();
                return null;
            }

            // onPostExecute runs on the main thread once doCheck() has returned, whether or not it
            // skipped the check.
            @Override
            protected void onPostExecute(Void aVoid) {
                CheckUpdatesService.this.doAfterCheck();
            }
        }).execute();
    }
}
