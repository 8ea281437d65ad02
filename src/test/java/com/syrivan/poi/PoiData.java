package com.syrivan.poi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.syrivan.AppHarness;
import com.syrivan.activity.PoiInfoActivity;
import com.syrivan.activity.PoiInfoFragment;
import com.syrivan.bo.Poi;

import java.util.Collections;
import java.util.List;

import ru.evsaria.syrivan.R;

/**
 * Shared steps of the POI tests: the shipped data with the France and Paris packs loaded as the app loads them,
 * POI ids by string id, list rows and taps.
 */
final class PoiData {

    private PoiData() {
    }

    /** Content stand-in, services, map.bson, then the France and Paris packs; returns Paris's id. */
    static int loadParis() throws Exception {
        AppHarness.firstRun();
        AppHarness.loadPack("france");
        return AppHarness.loadPack("france/paris").getId();
    }

    static int poi(String stringId) throws Exception {
        Dao<Poi, Integer> dao = AppHarness.db().getDao(Poi.class);
        return dao.queryForEq("stringId", stringId).get(0).getId();
    }

    /** The rows' visible texts, one row a line, fields joined by " | ". */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(AppHarness.visibleText(list.getChildAt(i)).trim().replace("\n", " | ")).append('\n');
        }
        return sb.toString();
    }

    static void tap(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The intent of the activity the app asked for last, or null. */
    static Intent started() {
        return shadowOf(AppHarness.app()).getNextStartedActivity();
    }

    /** PoiInfoActivity with the intent PoiActivity builds for a tapped row, once the POI's page shows. */
    static Activity openPoi(int poiId, int destinationId, boolean editorsChoice) throws Exception {
        Activity a = AppHarness.start(new Intent(AppHarness.app(), PoiInfoActivity.class).putExtra("POI_ID_EXTRA", poiId)
                .putExtra("DESTINATION_ID_EXTRA", destinationId).putExtra("EDITORS_CHOICE_EXTRA", editorsChoice)
                .putExtra("LOCATION_EXTRA", (Location) null));
        AppHarness.waitFor("the POI page", 10000, () -> page(a, poiId) != null
                && page(a, poiId).findViewById(R.id.details).getVisibility() == View.VISIBLE);
        return a;
    }

    /** The view of the POI page that PoiInfoActivity's pager holds for this POI id. */
    static View page(Activity a, int poiId) {
        List<Fragment> fragments = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        for (Fragment f : fragments == null ? Collections.<Fragment>emptyList() : fragments) {
            if (f instanceof PoiInfoFragment && f.getArguments().getInt(PoiInfoFragment.POI_ID_ARG) == poiId) {
                return f.getView();
            }
        }
        return null;
    }

    /** The first view of this class under the view, or null. */
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) {
            return c.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The action bar's menu of PoiInfoActivity, once the POI page shows its favourite star (item 1). */
    static Menu menu(Activity a) throws Exception {
        Toolbar bar = find(a.getWindow().getDecorView(), Toolbar.class);
        AppHarness.waitFor("the star", 5000, () -> bar.getMenu().findItem(1) != null && bar.getMenu().findItem(1).isVisible());
        return bar.getMenu();
    }

    static String text(Activity a) {
        return AppHarness.visibleText(a.getWindow().getDecorView());
    }
}
