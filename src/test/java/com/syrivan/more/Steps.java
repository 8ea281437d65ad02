package com.syrivan.more;

import static com.syrivan.AppHarness.app;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syrivan.AppHarness;
import com.syrivan.activity.MainActivity;

import ru.evsaria.syrivan.R;

/** Steps the tests of this package share: the main screen as the splash opens it, its drawer, a list row's click. */
final class Steps {
    private Steps() {
    }

    /** MainActivity started with the intent that the splash builds (no extras). */
    static MainActivity main() throws Exception {
        MainActivity main = (MainActivity) AppHarness.start(new Intent(app(), MainActivity.class));
        AppHarness.settle(300);
        return main;
    }

    /** Picks an item of the drawer's navigation menu, as a tap on it does. */
    static void drawer(Activity main, int itemId) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        AppHarness.settle(300);
    }

    /** The first shown view of the class in the activity's window. */
    static <T extends View> T find(Activity a, Class<T> c) {
        return find(a.getWindow().getDecorView(), c);
    }

    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v) && v.isShown()) {
            return c.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the laid-out row whose first line is the given text. */
    static void tap(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHarness.visibleText(list.getChildAt(i)).startsWith(text + "\n")) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                AppHarness.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + AppHarness.visibleText(list));
    }
}
