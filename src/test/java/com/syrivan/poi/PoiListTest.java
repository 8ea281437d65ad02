/*
 * Tests of PoiActivity, a destination's POI list, started with DESTINATION_ID_EXTRA. The list
 * opens on editors' choice, its right toggle checked; the left toggle switches to all POIs, shown
 * under two section headers. Tests compare rows as PoiData.rows joins them, tap positions that
 * count headers, and read the intent a tap starts.
 */
package com.syrivan.poi;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.syrivan.AppHarness;
import com.syrivan.activity.PoiActivity;
import com.syrivan.activity.PoiInfoActivity;
import com.syrivan.activity.PoiListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evsaria.syrivan.R;

/** J15: a destination's POI list, opened with the intent DestinationInfoFragment builds. */
@RunWith(RobolectricTestRunner.class)
public class PoiListTest {

    /**
     * A row reads name, then destination, joined by " | "; EC has no headers, while ALL adds its
     * two headers, giving five rows.
     */
    private static final String EC = "Лувр | Париж\nСобор Парижской Богоматери | Париж\n";
    private static final String ALL = "Выбор редакции\n" + EC + "Остальные\nМузей Орсе | Париж\n";

    private Activity open(int destinationId) {
        return AppHarness.start(new Intent(app(), PoiActivity.class).putExtra("DESTINATION_ID_EXTRA", destinationId));
    }

    @Test
    public void listsEditorsChoiceThenAllAndOpensTappedPoi() throws Exception {
        int paris = PoiData.loadParis();
        Activity a = open(paris);
        ListView list = a.findViewById(android.R.id.list);
        // Two rows, and no headers, mean the editors' choice list has loaded.
        AppHarness.waitFor("editors' choice", 10000, () -> list.getChildCount() == 2);
        assertEquals(EC, PoiData.rows(list));
        assertFalse("no progress over the list", a.findViewById(R.id.progress).isShown());
        // The right toggle marks editors' choice; after the left one is pressed the pair swaps.
        assertTrue(((ToggleButton) a.findViewById(R.id.right_button)).isChecked());

        a.findViewById(R.id.left_button).performClick();
        AppHarness.waitFor("all POIs", 10000, () -> list.getChildCount() == 5);
        assertEquals(ALL, PoiData.rows(list));
        assertTrue(((ToggleButton) a.findViewById(R.id.left_button)).isChecked());
        assertFalse(((ToggleButton) a.findViewById(R.id.right_button)).isChecked());

        // Position 4 is the Musée d'Orsay: headers sit at 0 and 3, the Louvre and Notre-Dame at 1
        // and 2.
        PoiData.tap(list, 4);
        Intent info = PoiData.started();
        assertEquals(PoiInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(PoiData.poi("paris-orsay"), info.getIntExtra("POI_ID_EXTRA", -1));
        // S15: the POI id written under the destination key is overwritten by the destination id
        assertEquals(paris, info.getIntExtra("DESTINATION_ID_EXTRA", -1));
        // A tap in the full list sends false, so the pager pages through all POIs.
        assertFalse(info.getBooleanExtra("EDITORS_CHOICE_EXTRA", true));
        Activity page = AppHarness.start(info);
        AppHarness.waitFor("the POI page", 10000, () -> PoiData.text(page).contains("Музей Орсе\n(Musée d'Orsay)"));

        PoiListFragment f = (PoiListFragment) ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.poi_list_fragment);
        // The search text takes effect only on the next loadData; "лув" leaves the Louvre under
        // its header, two rows.
        f.setSearchText("лув");
        f.loadData();
        AppHarness.waitFor("the search", 10000, () -> list.getChildCount() == 2);
        assertEquals("Выбор редакции\nЛувр | Париж\n", PoiData.rows(list));
    }

    /** S3: the section headers are rows of the list, but not POIs. */
    @Test
    public void sectionHeadersOpenNoPoi() throws Exception {
        int paris = PoiData.loadParis();
        Activity a = open(paris);
        ListView list = a.findViewById(android.R.id.list);
        a.findViewById(R.id.left_button).performClick();
        AppHarness.waitFor("all POIs", 10000, () -> list.getChildCount() == 5);
        // Positions 0 and 3 are the headers; started() staying null shows neither tap started
        // anything, while position 1 opens the Louvre.
        PoiData.tap(list, 0);
        PoiData.tap(list, 3);
        assertNull(PoiData.started());
        PoiData.tap(list, 1);
        assertEquals(PoiData.poi("paris-louvre"), PoiData.started().getIntExtra("POI_ID_EXTRA", -1));
    }
}
