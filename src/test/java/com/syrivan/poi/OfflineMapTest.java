/*
 * Checks the offline map screen, started with the intent a destination's offline-map row builds:
 * its POI markers, the balloon a marker tap shows and the POI page a balloon click opens. Taps are
 * raw down and up touch events at pixel positions worked out from each POI's coordinates by
 * web-mercator projection at zoom 12 around the destination's centre. Other tests open the map
 * from a POI page, stop and restart it while its background loading is held back, feed it another
 * destination's intent, and remove or spoil the map file to reach the error dialog.
 */
package com.syrivan.poi;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.syrivan.AppHarness;
import com.syrivan.activity.OfflineMapActivity;
import com.syrivan.activity.PoiInfoActivity;
import com.syrivan.bo.Destination;
import com.syrivan.bo.Poi;
import com.syrivan.misc.Utils;
import com.torvovio.mapview.MapView;
import com.torvovio.mapview.MapViewBalloon;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.evsaria.syrivan.R;

/** J14: the POIs on the offline map of a destination whose map is downloaded. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    /** DestinationInfoFragment's offline-map row. */
    private static Intent row(Destination d) {
        // The map URL goes along with the destination id; the last test deletes the file that
        // Utils names from this same URL.
        return new Intent(app(), OfflineMapActivity.class).putExtra("DESTINATION_ID_EXTRA", d.getId())
                .putExtra("MAP_URL_EXTRA", d.getMapUrl());
    }

    private static Activity open(Destination d) {
        return AppHarness.start(row(d));
    }

    private static String titles(MapView map) {
        StringBuilder pois = new StringBuilder();
        for (MapView.Overlay o : map.getOverlays()) {
            // Each overlay's data is its Poi, and every title is followed by a space, so the
            // expected strings end with one.
            pois.append(((Poi) o.data).getTitle()).append(' ');
        }
        return pois.toString();
    }

    private static void tap(View v, float x, float y) {
        // Both events share one down time and the up event comes 50 ms later; idling the main
        // looper then runs whatever the tap posted.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Web-mercator pixels of a point at zoom 12 on a map centred on (cLat, cLng), the camera of a destination's map. */
    private static float[] pixel(View map, double lat, double lng, double cLat, double cLng) {
        // At zoom 12 the world is 256 × 2^12 = 1048576 pixels wide; x is the longitude offset from
        // the centre scaled to that width, y the mercator offset scaled the same way, both shifted
        // by half the view's size so the centre lands mid-view.
        double size = 256 * Math.pow(2, 12);
        return new float[] {(float) ((lng - cLng) / 360 * size + map.getWidth() / 2.0),
                (float) ((mercator(lat) - mercator(cLat)) * size + map.getHeight() / 2.0)};
    }

    private static double mercator(double lat) {
        // Mercator y in the unit square, falling northwards: at latitude 0 sin is 0 and log 1 is
        // 0, giving 0.5, so points north of the centre get smaller y, as screen pixels do.
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Test
    public void showsPoisAndOpensTheTappedOne() throws Exception {
        PoiData.loadParis();
        Destination paris = AppHarness.loadMap("france/paris");
        Activity a = open(paris);
        assertNull(((AppCompatActivity) a).getSupportActionBar());
        MapView map = a.findViewById(R.id.map_view);
        // The three markers appear once loading finishes, in the order the titles below show.
        AppHarness.waitFor("the markers", 10000, () -> map.getOverlays().size() == 3);
        assertEquals("Собор Парижской Богоматери Музей Орсе Лувр ", titles(map));
        MapViewBalloon balloon = PoiData.find(map, MapViewBalloon.class);
        assertEquals(View.GONE, balloon.getVisibility());

        float[] louvre = pixel(map, 48.8606, 2.3376, paris.getLat(), paris.getLng());
        // Each marker tap is aimed 4 pixels above the computed point.
        tap(map, louvre[0], louvre[1] - 4);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals("Лувр\nMusée du Louvre, 1\n", AppHarness.visibleText(balloon));
        // A tap near the corner, away from every marker, hides the balloon again.
        tap(map, 5, 5);
        assertEquals(View.GONE, balloon.getVisibility());
        float[] orsay = pixel(map, 48.8600, 2.3266, paris.getLat(), paris.getLng());
        tap(map, orsay[0], orsay[1] - 4);
        assertEquals("Музей Орсе\nMusée d'Orsay, 1\n", AppHarness.visibleText(balloon));

        // Clicking the balloon opens the POI it shows last, the Orsay museum, with both the POI's
        // and the destination's ids.
        balloon.performClick();
        Intent info = PoiData.started();
        assertEquals(PoiInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(PoiData.poi("paris-orsay"), info.getIntExtra("POI_ID_EXTRA", -1));
        assertEquals(paris.getId(), info.getIntExtra("DESTINATION_ID_EXTRA", -1));
    }

    /** A POI page offers the offline map once it is downloaded; the map opens on that POI with its balloon. */
    @Test
    public void opensFromAPoiPageOnThatPoi() throws Exception {
        int paris = PoiData.loadParis();
        int louvre = PoiData.poi("paris-louvre");
        AppHarness.loadMap("france/paris");
        Activity page = PoiData.openPoi(louvre, paris, true);
        // The offline-map entry on the Louvre's page is visible because the Paris map was loaded
        // above.
        View toMap = PoiData.page(page, louvre).findViewById(R.id.to_map_offline);
        assertEquals(View.VISIBLE, toMap.getVisibility());
        toMap.performClick();
        Activity a = AppHarness.startNext();
        MapView map = a.findViewById(R.id.map_view);
        MapViewBalloon balloon = PoiData.find(map, MapViewBalloon.class);
        AppHarness.waitFor("the POI's balloon", 10000, () -> balloon.getVisibility() == View.VISIBLE);
        assertEquals("Лувр\nMusée du Louvre, 1\n", AppHarness.visibleText(balloon));
        tap(map, 5, 5);
        assertEquals(View.GONE, balloon.getVisibility());
        // The map opens centred on the Louvre, so a tap just above the view's centre hits its
        // marker again and brings the same balloon back.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 4);
        assertEquals("Лувр\nMusée du Louvre, 1\n", AppHarness.visibleText(balloon));
    }

    /** Left while its POIs load, the map loads them when shown again; Nice's row then puts Nice's POIs in their place. */
    @Test
    public void loadsWhenShownAgainAndANewIntentReplacesThePois() throws Exception {
        PoiData.loadParis();
        Destination paris = AppHarness.loadMap("france/paris");
        AppHarness.loadPack("france/nice");
        Destination nice = AppHarness.loadMap("france/nice");
        // Background tasks are held until runAll, so the activity can be stopped and shown again
        // while its POI load is still pending.
        PausedExecutorService bg = AppHarness.pauseTasks();
        ActivityController<OfflineMapActivity> c = Robolectric.buildActivity(OfflineMapActivity.class, row(paris)).setup();
        // The screen is left and shown again before any task runs; the markers must still arrive
        // once the held tasks run.
        c.pause().stop().start().resume();
        bg.runAll();
        ShadowLooper.idleMainLooper();
        MapView map = (MapView) c.get().findViewById(R.id.map_view);
        assertEquals("Собор Парижской Богоматери Музей Орсе Лувр ", titles(map));
        // The new intent puts Nice's three POIs on the same MapView in place of Paris's.
        c.newIntent(row(nice));
        bg.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals("Английская набережная Замковый холм Музей Матисса ", titles(map));
    }

    @Test
    public void missingOrCorruptMapFileShowsAnError() throws Exception {
        PoiData.loadParis();
        Destination nice = AppHarness.loadPack("france/nice");
        // The path comes from the map URL; deleting the file makes the first pass find none.
        File file = new File(Utils.getMapFileNameFromUrl(app(), nice.getMapUrl()));
        file.delete();
        try {
            // Two passes: first with no file, then with a file of plain text that is no map; each
            // must show the same corrupted-map error with no markers.
            for (int i = 0; i < 2; i++) {
                Activity a = open(nice);
                AppHarness.settle(300);
                AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(a.getString(R.string.map_file_corrupted), shadowOf(error).getMessage().toString());
                assertTrue(((MapView) a.findViewById(R.id.map_view)).getOverlays().isEmpty());
                // The negative button closes the dialog and finishes the activity.
                error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                ShadowLooper.idleMainLooper();
                assertTrue(a.isFinishing());
                Files.write(file.toPath(), "not a map".getBytes());
            }
        } finally {
            // The file is removed whatever the outcome, so the text written in the loop does not
            // remain.
            file.delete();
        }
    }
}
