/*
 * Checks the database schema built by OrmLiteDatabaseHelper against DaoService's queries on loaded
 * content, and against the upgrade from schema version 209. The query test loads the initial data
 * plus a country pack and a city pack from the harness content server, then checks titles, order
 * and filtering returned by the DAO binder. The upgrade test lowers the stored version, reopens
 * the helper and expects the same m2_ tables, all empty, at version 210.
 */
package com.syrivan.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrivan.AppHarness;
import com.syrivan.bo.Destination;
import com.syrivan.bo.Event;
import com.syrivan.bo.Poi;
import com.syrivan.bo.Route;
import com.syrivan.bo.SearchResult;
import com.syrivan.misc.OrmLiteDatabaseHelper;
import com.syrivan.service.DaoService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue #3: the schema that OrmLiteDatabaseHelper creates, DaoService's raw SQL on it, and the upgrade from 209. */
@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    @Before
    public void freshDatabase() {
        // Each test starts from a new harness process.
        AppHarness.newProcess();
    }

    /**
     * SearchResult rows give getSearchTitle(null) and events give getTitle; any other row is cast
     * to Route, so an unexpected type fails with ClassCastException.
     */
    private static List<String> titles(List<?> rows) {
        List<String> result = new ArrayList<>();
        for (Object o : rows) {
            result.add(o instanceof SearchResult ? ((SearchResult) o).getSearchTitle(null)
                    : o instanceof Event ? ((Event) o).getTitle() : ((Route) o).getTitle());
        }
        return result;
    }

    @Test
    public void rawQueriesRunOnTheSchema() throws Exception {
        AppHarness.startContentServer();
        AppHarness.connectBoundServices();
        AppHarness.loadInitialData();
        int france = AppHarness.loadPack("france").getId();
        int paris = AppHarness.loadPack("france/paris").getId();
        DaoService.DaoBinder dao = StartupTest.dao();

        // true lists both countries, false only the one whose pack was loaded, and that one
        // carries its thumbnail's checksum.
        assertEquals("[Италия, Франция]", titles(dao.findRootDestinations(true)).toString());
        List<Destination> loaded = dao.findRootDestinations(false);
        assertEquals("[Франция]", titles(loaded).toString());
        assertTrue(loaded.get(0).getThumb().getSrcMd5() != null);
        assertEquals(2, dao.findDestinationsForInfo(france, true).size());
        assertEquals("[" + paris + "]", dao.findDestinationsForInfo(paris, true).toString());

        // A destination id of -1 searches every destination while paris limits the search to that
        // city; ": п" matching both events shows the text is found inside titles regardless of
        // case.
        assertEquals("[Париж, Собор Парижской Богоматери, Фестиваль: Париж, Ярмарка: Париж]", titles(dao.find(-1, true, true, "Пари")).toString());
        assertEquals("[Фестиваль: Париж, Ярмарка: Париж]", titles(dao.find(paris, true, true, ": п")).toString());

        // With true three places near the given coordinates come back, nearest first, with their
        // destination attached; false gives two, and "лув" keeps only titles containing it.
        List<Poi> near = dao.findPoiNearest(48.8566, 2.3522, true, null);
        assertEquals("[Собор Парижской Богоматери, Лувр, Музей Орсе]", titles(near).toString());
        assertEquals("Париж", near.get(0).getDestination().getTitle());
        assertEquals(2, dao.findPoiNearest(48.8566, 2.3522, false, null).size());
        assertEquals("[Лувр]", titles(dao.findPoiNearest(48.8566, 2.3522, true, "лув")).toString());

        List<Event> events = dao.findEventsForDestination(paris);
        // The shared Event.EDITOR_CHOICE and Event.OTHERS constants sit in the list as entries,
        // compared by identity, each before the events that follow it.
        assertTrue(events.get(0) == Event.EDITOR_CHOICE && events.get(2) == Event.OTHERS);
        assertEquals("Фестиваль: Париж", events.get(1).getTitle());
        assertEquals("Ярмарка: Париж", events.get(3).getTitle());

        List<Route> routes = dao.findRoutesForDestination(paris);
        assertEquals("[Прогулка: Париж]", titles(routes).toString());
        // Point counts come back as a map keyed by route id.
        assertEquals(3, dao.findRoutePointsCountForDestination(paris).get(routes.get(0).getId()).intValue());
        // An unknown route id gives null rather than an exception.
        assertNull(dao.findRoute(-1));
    }

    /** An install at version 209 or older: every table is dropped and created again, empty. */
    @Test
    public void upgradeFrom209RecreatesEveryTable() throws Exception {
        AppHarness.connectBoundServices();
        AppHarness.loadInitialData();
        OrmLiteDatabaseHelper helper = AppHarness.db();
        List<String> tables = tables(helper.getWritableDatabase());
        assertTrue(tables.contains("m2_destination_link"));
        // Lowering the stored version and closing makes the next getWritableDatabase run the
        // helper's upgrade from 209 to 210.
        helper.getWritableDatabase().setVersion(209);
        helper.close();

        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(210, db.getVersion());
        // The same tables in the same order must come back, and every one must be empty.
        assertEquals(tables, tables(db));
        for (String table : tables) {
            try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
                c.moveToFirst();
                assertEquals(table, 0, c.getInt(0));
            }
        }
    }

    private static List<String> tables(SQLiteDatabase db) {
        List<String> result = new ArrayList<>();
        // In LIKE the underscore matches any single character, so 'm2_%' keeps names starting with
        // m2 and at least one more character, which leaves out SQLite's and the platform's own
        // tables; ordering by name lets two lists be compared with equals.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name like 'm2_%' order by name", null)) {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        }
        return result;
    }
}
