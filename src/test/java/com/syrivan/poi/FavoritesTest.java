/*
 * Checks the favourites list shown inside the main screen, with POIs starred either from a POI
 * page's menu or directly through the DaoService binder. The favourites helper switches the drawer
 * to the destinations guide and then to favourites, so each call shows the list again, and waits
 * until the empty view exists, the progress bar is gone and the list has the expected row count.
 * PoiData loads the Paris data, opens POI pages, gives row text, taps rows and reads the started
 * intent.
 */
package com.syrivan.poi;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;

import com.syrivan.AppHarness;
import com.syrivan.activity.MainActivity;
import com.syrivan.service.DaoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.evsaria.syrivan.R;

/** J18: the favourites list from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Unlike Steps.drawer this does not settle the looper; callers settle or wait themselves.
     */
    private static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Shows the favourites afresh (from the destination list, as the drawer goes) and waits for the load. */
    private static ListView favourites(Activity main, int rows) throws Exception {
        // Going through the guide first makes the favourites item load the list again instead of
        // keeping the one already shown.
        drawer(main, R.id.menu_guide_button);
        AppHarness.settle(100);
        drawer(main, R.id.menu_fav_button);
        // All three conditions are needed: for zero rows the count already holds before loading
        // finishes, so the gone progress bar and the present empty view mark that the load is
        // done.
        AppHarness.waitFor(rows + " favourites", 10000, () -> main.findViewById(R.id.empty_list) != null
                && main.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && ((ListView) main.findViewById(android.R.id.list)).getChildCount() == rows);
        return main.findViewById(android.R.id.list);
    }

    private static int empty(Activity main) {
        return main.findViewById(R.id.empty_list).getVisibility();
    }

    @Test
    public void listsTheStarredPoiAndOpensIt() throws Exception {
        int paris = PoiData.loadParis();
        int louvre = PoiData.poi("paris-louvre");
        Activity main = AppHarness.start(new Intent(app(), MainActivity.class));
        // Nothing is starred yet, so the list is empty and its empty view shows.
        favourites(main, 0);
        assertEquals(View.VISIBLE, empty(main));

        Activity page = PoiData.openPoi(louvre, paris, true);
        // Performing menu item 1 on the Louvre's page stars it, as the single row that follows
        // shows.
        PoiData.menu(page).performIdentifierAction(1, 0);
        AppHarness.settle(300);

        ListView list = favourites(main, 1);
        assertEquals(View.GONE, empty(main));
        // Each row reads as the POI's title and its destination's title.
        assertEquals("Лувр | Париж\n", PoiData.rows(list));
        PoiData.tap(list, 0);
        Intent info = PoiData.started();
        // Both ids are read with -1 as the fallback, so a missing extra fails the check.
        assertEquals(louvre, info.getIntExtra("POI_ID_EXTRA", -1));
        assertEquals(paris, info.getIntExtra("DESTINATION_ID_EXTRA", -1));
        Activity opened = AppHarness.start(info);
        AppHarness.waitFor("the POI page", 10000, () -> PoiData.text(opened).contains("Лувр\n(Musée du Louvre)"));
    }

    /** Favourites are listed by title, whatever their destination; a star turned off again drops the POI. */
    @Test
    public void listsStarsOnByTitle() throws Exception {
        PoiData.loadParis();
        Intent bind = new Intent(app(), DaoService.class);
        DaoService.DaoBinder dao = (DaoService.DaoBinder) AppHarness.service(DaoService.class, bind).onBind(bind);
        // Stars three POIs, one of them outside Paris, through the binder without opening any
        // page.
        dao.togglePoiFavorite("paris-orsay");
        dao.togglePoiFavorite("mont-saint-michel");
        dao.togglePoiFavorite("paris-notre-dame");
        Activity main = AppHarness.start(new Intent(app(), MainActivity.class));
        // Rows are ordered by title, not by destination or by the order of starring.
        assertEquals("Мон-Сен-Мишель | Франция\nМузей Орсе | Париж\nСобор Парижской Богоматери | Париж\n",
                PoiData.rows(favourites(main, 3)));
        // A second toggle unstars the Orsay museum and the list drops to two rows; a third toggle
        // stars it back.
        dao.togglePoiFavorite("paris-orsay");
        assertEquals("Мон-Сен-Мишель | Франция\nСобор Парижской Богоматери | Париж\n", PoiData.rows(favourites(main, 2)));
        dao.togglePoiFavorite("paris-orsay");
        assertEquals(3, favourites(main, 3).getChildCount());
    }

    /** Left again before its service connects, the list lets its binding go. */
    @Test
    public void unbindsWhenStoppedBeforeTheServiceConnects() throws Exception {
        PoiData.loadParis();
        // setup takes the activity through create, start and resume before the favourites are
        // shown.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        favourites(c.get(), 0);
        // Stopping, restarting and stopping again before the service connects must leave no
        // service connection bound.
        c.pause().stop();
        c.restart().stop();
        assertEquals(0, shadowOf(app()).getBoundServiceConnections().size());
    }
}
