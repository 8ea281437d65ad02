/*
 * Checks the two online map screens against the same Paris data by starting each with a
 * destination id and looping over both. Markers are read from the map's itemized overlays, and a
 * tap is a raw down and up touch pair aimed 4 pixels above a marker's pixel from the map's
 * projection; it shows a balloon with the POI's title, a second line and an arrow, and clicking
 * the balloon starts the POI page. The second test holds background tasks, stops and restarts each
 * screen, then sends it the intent a POI page builds, which replaces the markers with that one
 * POI.
 */
package com.syrivan.poi;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.syrivan.AppHarness;
import com.syrivan.activity.MapActivitys;
import com.syrivan.activity.MapsActivity;
import com.syrivan.activity.PoiInfoActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;

/**
 * J16: the online-map screens on the Maps stand-in. Nothing in the app starts them; they are started with the intent
 * DestinationInfoFragment.openMap builds (the destination's id).
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineMapTest {

    private static void tap(MapView map, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // The up event comes 50 ms after the down; idling the main looper runs what the tap
        // posted.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The titles of the markers of each itemized overlay on the map. */
    private static String titles(MapView map) {
        StringBuilder titles = new StringBuilder();
        for (Overlay o : map.getOverlays()) {
            // Overlays that are not itemized add nothing; the loop condition checks the type
            // before size is called.
            for (int i = 0; o instanceof ItemizedOverlay && i < ((ItemizedOverlay<?>) o).size(); i++) {
                titles.append(((ItemizedOverlay<?>) o).getItem(i).getTitle()).append(' ');
            }
        }
        return titles.toString();
    }

    @Test
    public void bothScreensShowPoisAndOpenTheTappedOne() throws Exception {
        int paris = PoiData.loadParis();
        // Both screen classes get the same checks, and each failure message names the screen.
        for (Class<?> screen : new Class<?>[] {MapsActivity.class, MapActivitys.class}) {
            Activity a = AppHarness.start(new Intent(app(), screen).putExtra("DESTINATION_ID_EXTRA", paris));
            MapView map = PoiData.find(a.getWindow().getDecorView(), MapView.class);
            // Only an AppCompatActivity has a support action bar to check, and it must have none.
            if (a instanceof AppCompatActivity) {
                assertNull(((AppCompatActivity) a).getSupportActionBar());
            }
            // The markers are ready once the first overlay is an itemized one.
            AppHarness.waitFor("the markers", 10000, () -> map.getOverlays().get(0) instanceof ItemizedOverlay);
            ItemizedOverlay<?> items = (ItemizedOverlay<?>) map.getOverlays().get(0);
            assertEquals(screen.getName(), "Собор Парижской Богоматери Музей Орсе Лувр ", titles(map));

            // Item 2 is the Louvre, by the title order checked above; its geographic point is
            // turned into screen pixels.
            Point louvre = map.getProjection().toPixels(items.getItem(2).getPoint(), new Point());
            tap(map, louvre.x, louvre.y - 4);
            BalloonOverlayView<?> balloon = PoiData.find(map, BalloonOverlayView.class);
            assertEquals(View.VISIBLE, balloon.getVisibility());
            // Each balloon ends with an arrow line after the title and the second line.
            assertEquals("Лувр\nMusée du Louvre, 1\n›\n", AppHarness.visibleText(balloon));
            Point orsay = map.getProjection().toPixels(items.getItem(1).getPoint(), new Point());
            tap(map, orsay.x, orsay.y - 4);
            assertEquals("Музей Орсе\nMusée d'Orsay, 1\n›\n", AppHarness.visibleText(balloon));

            balloon.performClick();
            Intent info = PoiData.started();
            assertEquals(PoiInfoActivity.class.getName(), info.getComponent().getClassName());
            assertEquals(PoiData.poi("paris-orsay"), info.getIntExtra("POI_ID_EXTRA", -1));
            assertEquals(paris, info.getIntExtra("DESTINATION_ID_EXTRA", -1));
        }
    }

    /** Left while loading, either screen loads when shown again; a POI page's intent for another POI replaces the markers. */
    @Test
    public void bothScreensLoadWhenShownAgainAndANewIntentReplacesTheMarkers() throws Exception {
        int paris = PoiData.loadParis();
        // The intent a POI page builds for Mont-Saint-Michel, carrying the France destination id
        // rather than Paris's.
        Intent poiPage = new Intent().putExtra("POI_ID_EXTRA", PoiData.poi("mont-saint-michel"))
                .putExtra("DESTINATION_ID_EXTRA", AppHarness.destination("france").getId());
        // Paused once for both screens; each runAll releases the tasks queued so far.
        PausedExecutorService bg = AppHarness.pauseTasks();
        for (Class<? extends Activity> screen : Arrays.asList(MapsActivity.class, MapActivitys.class)) {
            ActivityController<? extends Activity> c =
                    Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra("DESTINATION_ID_EXTRA", paris)).setup();
            // The screen is left and shown again before its load runs.
            c.pause().stop().start().resume();
            bg.runAll();
            ShadowLooper.idleMainLooper();
            MapView map = PoiData.find(c.get().getWindow().getDecorView(), MapView.class);
            assertEquals(screen.getName(), "Собор Парижской Богоматери Музей Орсе Лувр ", titles(map));
            // A copy of the POI intent aimed at this screen, so the shared intent stays unchanged
            // for the next loop.
            c.newIntent(new Intent(poiPage).setClass(app(), screen));
            bg.runAll();
            ShadowLooper.idleMainLooper();
            // Only the new intent's POI remains as a marker.
            assertEquals(screen.getName(), "Мон-Сен-Мишель ", titles(map));
        }
    }
}
