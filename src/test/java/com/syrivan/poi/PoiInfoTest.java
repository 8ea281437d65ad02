/*
 * Robolectric tests of PoiInfoActivity, the POI details pager, opened with the extras a tapped
 * list row carries. Each test loads the France and Paris packs through PoiData, looks up POI ids
 * by string id, starts the screen and waits on the harness until the page for that id is visible.
 * The first test runs one page's actions: copying by long-press, the website behind a confirm
 * dialog, and the favourite star. The other tests check which list the pager pages through, and
 * pause background tasks to interleave loading with pause, stop and restart before counting bound
 * service connections.
 */
package com.syrivan.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.syrivan.AppHarness;
import com.syrivan.activity.PoiInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.evsaria.syrivan.R;

/** J17: the POI details pager, opened with the intent PoiActivity builds for a tapped row. */
@RunWith(RobolectricTestRunner.class)
public class PoiInfoTest {

    /**
     * Text of the first item of the primary clip; each long-click below replaces the clip, so this
     * always reads the latest copy.
     */
    private static String clipboard(Activity a) {
        return a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Names a menu icon by the resource id Robolectric recorded when the drawable was built, so
     * the star's state compares against R.drawable ids.
     */
    private static int icon(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void showsPoiCopiesOpensWebsiteAndTogglesFavourite() throws Exception {
        // Ids exist only after the packs are loaded, so this comes before any lookup.
        int paris = PoiData.loadParis();
        int louvre = PoiData.poi("paris-louvre");
        Activity a = PoiData.openPoi(louvre, paris, true);
        View page = PoiData.page(a, louvre);
        String text = AppHarness.visibleText(page);
        // Passing the text as the message prints the whole page if any of the three checks fails.
        assertTrue(text, text.startsWith("Лувр\n(Musée du Louvre)\n") && text.contains("\nАдрес\nMusée du Louvre, 1\n")
                && text.contains("\nСайт\nhttp://example.org/paris-louvre\n"));

        // A long-click copies the field's text and shows the text_copied toast.
        page.findViewById(R.id.address).performLongClick();
        assertEquals("Musée du Louvre, 1", clipboard(a));
        assertEquals(a.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.gps_values).performLongClick();
        // The copied value is exactly what the GPS row shows; the next check pins that format,
        // with a six-per-em space (U+2006) between the parts.
        assertEquals(((TextView) page.findViewById(R.id.gps_values_text)).getText().toString(), clipboard(a));
        assertEquals("N\u200648°\u200651′\u200638.2″ E\u20062°\u200620′\u200615.4″", clipboard(a));

        // No browser opens yet: the tap shows a dialog, and the VIEW intent is started only after
        // its positive button and an idle of the main looper.
        page.findViewById(R.id.web_site).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent web = PoiData.started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.org/paris-louvre", web.getDataString());

        Menu menu = PoiData.menu(a);
        MenuItem star = menu.findItem(1);
        assertEquals(R.drawable.ic_menu_star_off, icon(star));
        // Each press of item 1 flips the star; the icon is awaited rather than asserted at once,
        // since it changes only once the toggle has completed.
        menu.performIdentifierAction(1, 0);
        AppHarness.waitFor("the star on", 5000, () -> icon(star) == R.drawable.ic_menu_star_on);
        menu.performIdentifierAction(1, 0);
        AppHarness.waitFor("the star off", 5000, () -> icon(star) == R.drawable.ic_menu_star_off);
    }

    /** The pager holds the list the user came from (editors' choice or all) and opens at the tapped POI. */
    @Test
    public void pagesThroughTheListTheUserCameFrom() throws Exception {
        int paris = PoiData.loadParis();
        int notreDame = PoiData.poi("paris-notre-dame");
        // Notre-Dame is second in both lists, so the pager opens at index 1 whichever list it
        // holds; section headers are not pages, hence 2 and 3.
        Activity ec = PoiData.openPoi(notreDame, paris, true);
        ViewPager pager = ec.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        Activity all = PoiData.openPoi(notreDame, paris, false);
        ViewPager allPager = all.findViewById(R.id.pager);
        assertEquals(3, allPager.getAdapter().getCount());
        assertEquals(1, allPager.getCurrentItem());
        // Index 2 is the Musée d'Orsay, only in the full list; its page is made on demand, so the
        // test waits for its text.
        allPager.setCurrentItem(2);
        int orsay = PoiData.poi("paris-orsay");
        AppHarness.waitFor("the others' page", 10000, () -> PoiData.page(all, orsay) != null
                && AppHarness.visibleText(PoiData.page(all, orsay)).startsWith("Музей Орсе\n"));
    }

    /** Left while its list loads, the pager loads it on return; a page stopped before its service connects unbinds. */
    @Test
    public void loadsAgainOnReturnAndLetsThePagesBindingGo() throws Exception {
        int paris = PoiData.loadParis();
        // Background work is held in this executor, so the list's load stays queued until runAll.
        PausedExecutorService bg = AppHarness.pauseTasks();
        ActivityController<PoiInfoActivity> c = Robolectric.buildActivity(PoiInfoActivity.class, new Intent(AppHarness.app(),
                PoiInfoActivity.class).putExtra("POI_ID_EXTRA", PoiData.poi("paris-louvre")).putExtra("DESTINATION_ID_EXTRA", paris));
        c.setup();
        AppHarness.waitFor("the list's load", 10000, bg::hasQueuedTasks);
        // The activity is left while the load is still queued and comes back before it runs.
        c.pause().stop();
        c.restart().resume();
        bg.runAll();
        // The list's result creates the pages, whose own loads queue in turn and need a second
        // runAll.
        AppHarness.waitFor("the pages' loads", 10000, bg::hasQueuedTasks);
        bg.runAll();
        AppHarness.shownPage(c.get(), "the Louvre");

        ((ViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(1); // the third page binds
        // Stopping before the new page's service connects must drop that page's binding.
        c.pause().stop();
        assertEquals("the activity's binding only", 1, shadowOf(AppHarness.app()).getBoundServiceConnections().size());
    }
}
