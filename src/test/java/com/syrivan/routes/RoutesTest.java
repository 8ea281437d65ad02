/*
 * Robolectric tests of the route screens for Paris's walk, on a 360 by 900 dp screen. setUp loads
 * the content, France and Paris packs; each test reads route, point and POI ids back through
 * ORMLite DAOs, starts a screen with the extras the screen before it sends, and checks what it
 * shows and, through next(), which screen a tap starts. Tests that load the map file reach the
 * offline map, the others the online one. Several tests hold background tasks in a
 * PausedExecutorService to interleave loading with pause, stop and resume, and the map tests read
 * the offline MapView's private route list by reflection.
 */
package com.syrivan.routes;

import static com.syrivan.AppHarness.app;
import static com.syrivan.AppHarness.db;
import static com.syrivan.AppHarness.visibleText;
import static com.syrivan.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.maps.ItemizedOverlay;
import com.syrivan.AppHarness;
import com.syrivan.activity.PoiInfoActivity;
import com.syrivan.activity.RouteInfoActivity;
import com.syrivan.activity.RouteMapActivity;
import com.syrivan.activity.RouteOfflineMapActivity;
import com.syrivan.activity.RoutePointInfoActivity;
import com.syrivan.activity.RoutesActivity;
import com.syrivan.bo.Destination;
import com.syrivan.bo.Poi;
import com.syrivan.bo.Route;
import com.syrivan.bo.RoutePoint;
import com.syrivan.misc.Utils;
import com.syrivan.service.DestinationLoaderService;
import com.torvovio.mapview.MapView;
import com.torvovio.mapview.MapViewBalloon;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.evsaria.syrivan.R;

/**
 * Paris's walk from the shipped pack: the routes list (J23), the route's points (J24), a point's details (J25), the
 * route on the offline map (J26) and on the online one (J27); a route left without points; a broken map file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class RoutesTest {

    /**
     * Set before every test; map tests replace it with the destination loadMap returns, whose map
     * URL they pass on.
     */
    private Destination paris;

    /**
     * Runs before every test, so each one starts from first run with the France pack and then
     * Paris's loaded.
     */
    @Before
    public void setUp() throws Exception {
        AppHarness.firstRun();
        AppHarness.loadPack("france");
        paris = AppHarness.loadPack("france/paris");
    }

    /**
     * get(0) throws if the pack holds no route with this string id.
     */
    private static int routeId() throws Exception {
        return db().getDao(Route.class).queryForEq("stringId", "paris-walk").get(0).getId();
    }

    /** The walk's points in route order: Notre-Dame, the café (no POI), the Louvre. */
    private static List<RoutePoint> points() throws Exception {
        // Sorted by position ascending, so index 0 is position 1; the offline map test maps a
        // point's position p to index p - 1.
        return db().getDao(RoutePoint.class).queryBuilder().orderBy("position", true).where().eq("route_id", routeId()).query();
    }

    private static int poiId(String stringId) throws Exception {
        return db().getDao(Poi.class).queryForEq("stringId", stringId).get(0).getId();
    }

    /**
     * Consumes the intent of the next started activity and fails if it targets another class; with
     * none started, the null fails on getComponent.
     */
    private static Intent next(Class<?> c) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        return next;
    }

    private static AlertDialog shownDialog() {
        // Checking isShowing keeps a dialog already dismissed from passing as the current one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void confirm() {
        // Idling the main looper runs the work the button posts, such as starting the map, before
        // next() reads the intent.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A synthetic tap: down and up at the same point 50 ms apart, then an idle so the posted click
     * handling runs.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The points of the offline map's route line. */
    private static List<?> line(MapView map) throws Exception {
        // The field name "route" is read by reflection; renaming that private field breaks this
        // helper.
        Field track = MapView.class.getDeclaredField("route");
        track.setAccessible(true);
        return (List<?>) track.get(map);
    }

    /** A route map's intent for the walk's first point, as RouteInfoActivity sends it. */
    private static Intent mapIntent(Class<?> screen, String walk, Destination d) throws Exception {
        // get(0) of the points with this route_id, unordered, gives the point sent; Paris's and
        // Nice's walks are both sent this way.
        int route = db().getDao(Route.class).queryForEq("stringId", walk).get(0).getId();
        return new Intent(app(), screen).putExtra("ROUTE_ID_EXTRA", route).putExtra("DESTINATION_ID_EXTRA", d.getId())
                .putExtra("ROUTE_POINT_ID_EXTRA", db().getDao(RoutePoint.class).queryForEq("route_id", route).get(0).getId())
                .putExtra("MAP_URL_EXTRA", d.getMapUrl());
    }

    /** What a route map draws: online its overlays and markers, offline its markers and route-line points. */
    private static String drawn(Activity a) throws Exception {
        // Offline each marker is one MapView overlay; the line's points come from the private
        // route list, e.g. "3 markers, 3 line points" for Paris.
        if (a instanceof RouteOfflineMapActivity) {
            MapView map = a.findViewById(R.id.map_view);
            return map.getOverlays().size() + " markers, " + line(map).size() + " line points";
        }
        // Online, only ItemizedOverlay instances add markers, by their size; every overlay counts
        // in overlays.size().
        int markers = 0;
        List<com.google.android.maps.Overlay> overlays =
                ((com.google.android.maps.MapView) ((ViewGroup) a.findViewById(R.id.content)).getChildAt(0)).getOverlays();
        for (com.google.android.maps.Overlay o : overlays) {
            markers += o instanceof ItemizedOverlay ? ((ItemizedOverlay<?>) o).size() : 0;
        }
        return overlays.size() + " overlays, " + markers + " markers";
    }

    /** Opens the walk as the routes list does and returns its list once the header and points are there. */
    private ListView routePage() throws Exception {
        Activity a = AppHarness.start(new Intent(app(), RouteInfoActivity.class).putExtra("ROUTE_ID_EXTRA", routeId())
                .putExtra("DESTINATION_ID_EXTRA", paris.getId()));
        // The list may not be laid out yet; four children are the route's header row and its three
        // points.
        waitFor("the points", 10000, () -> {
            ListView l = a.findViewById(android.R.id.list);
            return l != null && l.getChildCount() == 4;
        });
        return a.findViewById(android.R.id.list);
    }

    @Test
    public void routesListShowsPointCountsAndOpensTheRoute() throws Exception {
        Activity a = AppHarness.start(new Intent(app(), RoutesActivity.class).putExtra("DESTINATION_ID_EXTRA", paris.getId()));
        ListView list = a.findViewById(android.R.id.list);
        waitFor("the routes", 10000, () -> list.getChildCount() == 1);
        // Each route row shows its title and its count of points, here 3 места.
        assertEquals("Прогулка: Париж\n3 места\n", visibleText(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = next(RouteInfoActivity.class);
        assertEquals(routeId(), next.getIntExtra("ROUTE_ID_EXTRA", -1));
        assertEquals(paris.getId(), next.getIntExtra("DESTINATION_ID_EXTRA", -1));
    }

    @Test
    public void routeDetailsNumberThePointsAndOpenTheOnlineMapOnceConfirmed() throws Exception {
        ListView list = routePage();
        // The header, then the points numbered from 1; the second and third also show a distance,
        // 800 м and 1.6 км.
        assertEquals("Главные места за один день\n1. Собор Парижской Богоматери\n2. Кафе по пути\n800 м\n3. Лувр\n1.6 км\n",
                visibleText(list));
        List<RoutePoint> points = points();

        // Child 1 is the first point, after the header; tapping it asks for confirmation before
        // the online map opens at that point.
        list.performItemClick(list.getChildAt(1), 1, 1);
        confirm();
        Intent map = next(RouteMapActivity.class);
        assertEquals(routeId(), map.getIntExtra("ROUTE_ID_EXTRA", -1));
        assertEquals(points.get(0).getId(), map.getIntExtra("ROUTE_POINT_ID_EXTRA", -1));

        // The info button of child 2 opens the second point, the café.
        list.getChildAt(2).findViewById(R.id.info).performClick();
        Intent info = next(RoutePointInfoActivity.class);
        assertEquals(points.get(1).getId(), info.getIntExtra("ROUTE_POINT_ID_EXTRA", -1));
        // Without loadMap the destination sends no map URL, which is why the online map is the one
        // reached.
        assertFalse(info.hasExtra("MAP_URL_EXTRA"));
    }

    @Test
    public void routePointDetailsShowThePointAndOpenTheOnlineMapOnlyOnceConfirmed() throws Exception {
        List<RoutePoint> points = points();
        Activity a = AppHarness.start(new Intent(app(), RoutePointInfoActivity.class).putExtra("ROUTE_ID_EXTRA", routeId())
                .putExtra("ROUTE_POINT_ID_EXTRA", points.get(1).getId()).putExtra("DESTINATION_ID_EXTRA", paris.getId()));
        // The point's page numbers it among the route's points, 2 of 3.
        assertEquals("2 из 3. Кафе по пути\nОстановка на кофе\n", visibleText(AppHarness.shownPage(a, "the point")));

        // The map button asks first; the screen stays open under the dialog and finishes only once
        // the map intent is sent.
        a.findViewById(R.id.right_button).performClick();
        shownDialog();
        assertFalse("closed under its own confirm dialog", a.isFinishing());
        confirm();
        Intent map = next(RouteMapActivity.class);
        assertEquals(points.get(1).getId(), map.getIntExtra("ROUTE_POINT_ID_EXTRA", -1));
        assertTrue(a.isFinishing());
    }

    /** The user leaves a screen while its load (queued in bg) waits, and comes back. */
    private static void leaveWhileLoading(ActivityController<?> c, PausedExecutorService bg) throws Exception {
        // Waiting for a queued load makes the pause happen while the load is still pending.
        waitFor("a load", 10000, bg::hasQueuedTasks);
        c.pause().stop();
        c.restart().resume();
        // Runs the load queued before leaving and any load queued on return.
        bg.runAll();
    }

    @Test
    public void routeScreensLeftWhileLoadingLoadOnReturn() throws Exception {
        PausedExecutorService bg = AppHarness.pauseTasks();
        Intent intent = new Intent(app(), RoutesActivity.class).putExtra("DESTINATION_ID_EXTRA", paris.getId());
        ActivityController<?> c = Robolectric.buildActivity(RoutesActivity.class, intent).setup();
        leaveWhileLoading(c, bg);
        waitFor("the routes", 10000, () -> visibleText(c.get().findViewById(android.R.id.list)).contains("3 места"));

        // One intent is reused: setClass retargets it and the added extras build on the earlier
        // ones.
        intent.setClass(app(), RouteInfoActivity.class).putExtra("ROUTE_ID_EXTRA", routeId());
        ActivityController<?> route = Robolectric.buildActivity(RouteInfoActivity.class, intent).setup();
        // The route screen loads twice, the routes and then the route's points, so it is left
        // during each load.
        leaveWhileLoading(route, bg); // the routes
        leaveWhileLoading(route, bg); // the route's points
        waitFor("the points", 10000, () -> visibleText(route.get().findViewById(android.R.id.list)).contains("3. Лувр"));

        intent.setClass(app(), RoutePointInfoActivity.class).putExtra("ROUTE_POINT_ID_EXTRA", points().get(0).getId());
        ActivityController<?> point = Robolectric.buildActivity(RoutePointInfoActivity.class, intent).setup();
        leaveWhileLoading(point, bg); // the points
        leaveWhileLoading(point, bg); // the point's page
        AppHarness.shownPage(point.get(), "the point");
    }

    @Test
    public void routeOnTheOfflineMap() throws Exception {
        // With the map file loaded the destination has a map URL, so a point row leads to the
        // offline map.
        paris = AppHarness.loadMap("france/paris");
        List<RoutePoint> points = points();
        ListView list = routePage();
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Peeking leaves the intent in place for startNext to open.
        assertEquals(paris.getMapUrl(), shadowOf(app()).peekNextStartedActivity().getStringExtra("MAP_URL_EXTRA"));
        Activity a = AppHarness.startNext();
        assertEquals(RouteOfflineMapActivity.class, a.getClass());
        // The offline map screen has no action bar.
        assertNull(((AppCompatActivity) a).getSupportActionBar());
        MapView map = a.findViewById(R.id.map_view);
        // One overlay per point, each holding its RoutePoint as data; titles must match the
        // database's point at that position.
        waitFor("the route's points", 10000, () -> map.getOverlays().size() == 3);
        for (MapView.Overlay o : map.getOverlays()) {
            RoutePoint p = (RoutePoint) o.data;
            assertEquals(points.get(p.getPosition() - 1).getTitle(), p.getTitle());
        }
        assertEquals(3, line(map).size());
        // On opening, the balloon shows the point from the intent, Notre-Dame.
        assertEquals("Собор Парижской Богоматери\nNotre-Dame de Paris, 1\n", visibleText(map));

        // a tap beside the points hides the balloon, a tap on the point in the middle shows it again
        tap(map, 5, 5);
        assertEquals("", visibleText(map));
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 2);
        MapViewBalloon balloon = null;
        // The loop keeps the last visible balloon child, which the tap at the centre should have
        // shown.
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof MapViewBalloon && map.getChildAt(i).isShown()) {
                balloon = (MapViewBalloon) map.getChildAt(i);
            }
        }
        assertEquals("Собор Парижской Богоматери\nNotre-Dame de Paris, 1\n", visibleText(balloon));
        // A balloon click opens the POI page of the point's POI, Notre-Dame here.
        balloon.performClick();
        Intent poi = next(PoiInfoActivity.class);
        assertEquals(poiId("paris-notre-dame"), poi.getIntExtra("POI_ID_EXTRA", -1));

        // The left button leaves the map for the point's details, passing the map URL on, and
        // finishes the map.
        a.findViewById(R.id.left_button).performClick();
        Intent info = next(RoutePointInfoActivity.class);
        assertEquals(points.get(0).getId(), info.getIntExtra("ROUTE_POINT_ID_EXTRA", -1));
        assertEquals(paris.getMapUrl(), info.getStringExtra("MAP_URL_EXTRA"));
        assertTrue(a.isFinishing());

        // and back: the point's map button opens the offline map straight away
        Activity point = AppHarness.start(info);
        waitFor("the point", 10000, () -> visibleText(point.findViewById(R.id.pager)).contains("1 из 3"));
        // With a map URL in its intent, the map button opens the offline map with no confirm
        // dialog and finishes the point screen.
        point.findViewById(R.id.right_button).performClick();
        assertEquals(points.get(0).getId(), next(RouteOfflineMapActivity.class).getIntExtra("ROUTE_POINT_ID_EXTRA", -1));
        assertTrue(point.isFinishing());
    }

    @Test
    public void routeOnTheOnlineMap() throws Exception {
        List<RoutePoint> points = points();
        // Opened at the third point, the Louvre, which the balloon shows at once.
        Activity a = AppHarness.start(new Intent(app(), RouteMapActivity.class).putExtra("ROUTE_ID_EXTRA", routeId())
                .putExtra("ROUTE_POINT_ID_EXTRA", points.get(2).getId()).putExtra("DESTINATION_ID_EXTRA", paris.getId()));
        com.google.android.maps.MapView map =
                (com.google.android.maps.MapView) ((ViewGroup) a.findViewById(R.id.content)).getChildAt(0);
        waitFor("the route", 10000, () -> map.getOverlays().size() == 3);
        // The route line is overlay 0 and the three markers share the ItemizedOverlay at 1.
        assertEquals("RouteOverlay", map.getOverlays().get(0).getClass().getSimpleName());
        assertEquals(3, ((ItemizedOverlay<?>) map.getOverlays().get(1)).size());
        assertEquals("Лувр\nMusée du Louvre, 1\n›\n", visibleText(map));

        tap(map, 5, 5);
        assertEquals("", visibleText(map));
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 2);
        // On the online map the balloon is the map's child 0.
        View balloon = map.getChildAt(0);
        assertEquals("Лувр\nMusée du Louvre, 1\n›\n", visibleText(balloon));
        balloon.performClick();
        Intent poi = next(PoiInfoActivity.class);
        assertEquals(poiId("paris-louvre"), poi.getIntExtra("POI_ID_EXTRA", -1));
        // The POI intent carries the destination on as well as the POI.
        assertEquals(paris.getId(), poi.getIntExtra("DESTINATION_ID_EXTRA", -1));

        a.findViewById(R.id.left_button).performClick();
        Intent info = next(RoutePointInfoActivity.class);
        assertEquals(points.get(2).getId(), info.getIntExtra("ROUTE_POINT_ID_EXTRA", -1));
    }

    /** Left while loading, a route map loads when shown again; Nice's walk then takes the place of Paris's. */
    @Test
    public void routeMapsLoadWhenShownAgainAndANewIntentReplacesTheRoute() throws Exception {
        // Both destinations need their pack and map loaded so that each walk can be shown on
        // either map.
        paris = AppHarness.loadMap("france/paris");
        AppHarness.loadPack("france/nice");
        Destination nice = AppHarness.loadMap("france/nice");
        PausedExecutorService bg = AppHarness.pauseTasks();
        for (Class<? extends Activity> screen : Arrays.asList(RouteMapActivity.class, RouteOfflineMapActivity.class)) {
            // The expected drawing is the same after the new intent because the Nice walk also has
            // three points.
            String shown = screen == RouteMapActivity.class ? "3 overlays, 3 markers" : "3 markers, 3 line points";
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, mapIntent(screen, "paris-walk", paris)).setup();
            // start() after stop() brings the screen back while its load is still queued.
            c.pause().stop().start().resume();
            bg.runAll();
            ShadowLooper.idleMainLooper();
            assertEquals(screen.getName(), shown, drawn(c.get()));
            // The new intent goes to the running activity, which must drop Paris's walk and draw
            // Nice's.
            c.newIntent(mapIntent(screen, "nice-walk", nice));
            bg.runAll();
            ShadowLooper.idleMainLooper();
            assertEquals(screen.getName(), shown, drawn(c.get()));
        }
    }

    @Test
    public void aRouteLeftWithoutPointsCountsNone() throws Exception {
        // removing the pack keeps the route row and deletes its points
        Intent[] done = AppHarness.listen(DestinationLoaderService.LOADER_COMPLETE_ACTION);
        Intent intent = new Intent(app(), DestinationLoaderService.class);
        ((DestinationLoaderService.DestinationLoaderBinder) AppHarness.service(DestinationLoaderService.class, intent)
                .onBind(intent)).removeDestination(paris.getId());
        waitFor("the removal", 30000, () -> done[0] != null);

        Activity a = AppHarness.start(new Intent(app(), RoutesActivity.class).putExtra("DESTINATION_ID_EXTRA", paris.getId()));
        ListView list = a.findViewById(android.R.id.list);
        waitFor("the routes", 10000, () -> list.getChildCount() == 1);
        // The route row remains after removal and counts no points, shown as 0 мест.
        assertEquals("Прогулка: Париж\n0 мест\n", visibleText(list));
    }

    @Test
    public void aBrokenMapFileIsReportedAndClosesTheMap() throws Exception {
        paris = AppHarness.loadMap("france/paris");
        // The map file at the path derived from the URL is overwritten with bytes that are not a
        // map.
        try (FileOutputStream os = new FileOutputStream(Utils.getMapFileNameFromUrl(app(), paris.getMapUrl()))) {
            os.write("not a map".getBytes("UTF-8"));
        }
        Activity a = AppHarness.start(new Intent(app(), RouteOfflineMapActivity.class).putExtra("ROUTE_ID_EXTRA", routeId())
                .putExtra("ROUTE_POINT_ID_EXTRA", points().get(0).getId()).putExtra("DESTINATION_ID_EXTRA", paris.getId())
                .putExtra("MAP_URL_EXTRA", paris.getMapUrl()));
        // The error dialog shows map_file_corrupted; its negative button closes the map screen.
        waitFor("the error", 10000, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = shownDialog();
        assertEquals(app().getString(R.string.map_file_corrupted), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }
}
