/*
 * Checks search over destinations, POIs and events, with the Paris pack loaded on top of a
 * first-run state. Two tests type a query into the SearchView, wait for the expected number of
 * rows and tap one to follow the intent it starts. The third calls the DaoService binder's find
 * directly to pin the matching rules, and checks which spans Utils.highlight adds. The type helper
 * waits for the SearchView to be shown, sets its query without submitting and waits for the row
 * count; titles turns results into a list string for exact comparison.
 */
package com.syrivan.more;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivan.AppHarness;
import com.syrivan.activity.DestinationInfoActivity;
import com.syrivan.activity.EventInfoActivity;
import com.syrivan.activity.PoiInfoActivity;
import com.syrivan.activity.SearchActivity;
import com.syrivan.bo.SearchResult;
import com.syrivan.service.DaoService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evsaria.syrivan.R;

/** J28: search across destinations, POIs and events, from the drawer and from SearchActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.firstRun();
        // Every test here needs the Paris POIs and events, so the pack is loaded before each one.
        AppHarness.loadPack("france/paris");
    }

    @Test
    public void fromTheDrawerAQueryListsHighlightedResultsAndADestinationOpensItsPage() throws Exception {
        Activity main = Steps.main();
        Steps.drawer(main, R.id.menu_search_button);
        // Four rows match париж: the destination, the cathedral and two events, each shown as a
        // title line and a subtitle line.
        ListView list = type(main, "париж", 4);

        assertEquals("Париж\nФранция\nСобор Парижской Богоматери\nМесто, Париж\n"
                + "Фестиваль: Париж\nСобытие, Париж\nЯрмарка: Париж\nСобытие, Париж\n", AppHarness.visibleText(list));
        // Row 1 is the cathedral; its first background span covers the letters matching the query,
        // so the text under it reads Париж with the title's capital although the query was lower
        // case.
        Spanned title = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText();
        BackgroundColorSpan span = title.getSpans(0, title.length(), BackgroundColorSpan.class)[0];
        assertEquals("Париж", title.subSequence(title.getSpanStart(span), title.getSpanEnd(span)).toString());

        // The row must start with Париж and a newline, so only the destination row is tapped, not
        // the rows whose titles merely contain the word.
        Steps.tap(list, "Париж");
        Intent next = shadowOf(app()).peekNextStartedActivity();
        assertEquals(DestinationInfoActivity.class.getName(), next.getComponent().getClassName());
        // The id extra must be that of france/paris, not of the country.
        assertEquals(AppHarness.destination("france/paris").getId(), next.getIntExtra("DESTINATION_ID_EXTRA", 0));
        Activity page = AppHarness.startNext();
        AppHarness.waitFor("Paris page", 10000, () -> AppHarness.visibleText(page.getWindow().getDecorView()).contains("Город огней"));
    }

    @Test
    public void inSearchActivityAPoiOpensItsPageAndAnEventItsPage() throws Exception {
        // A fresh SearchActivity gets the same query, and tapping the cathedral row opens its POI
        // page.
        Steps.tap(type(AppHarness.start(new Intent(app(), SearchActivity.class)), "париж", 4), "Собор Парижской Богоматери");
        Activity poi = AppHarness.startNext();
        assertEquals(PoiInfoActivity.class, poi.getClass());
        AppHarness.waitFor("POI page", 10000,
                () -> AppHarness.visibleText(poi.getWindow().getDecorView()).contains("одна из главных достопримечательностей"));

        // A second SearchActivity gets a query that matches only the fair, whose page shows its
        // title.
        Steps.tap(type(AppHarness.start(new Intent(app(), SearchActivity.class)), "ярмарка", 1), "Ярмарка: Париж");
        Activity event = AppHarness.startNext();
        assertEquals(EventInfoActivity.class, event.getClass());
        AppHarness.waitFor("event page", 10000,
                () -> AppHarness.visibleText(event.getWindow().getDecorView()).contains("Ярмарка: Париж"));
    }

    /** One letter matches title prefixes, more letters substrings, in any case; blank text finds nothing. */
    @Test
    public void oneLetterMatchesPrefixesLongerTextSubstrings() throws Exception {
        Intent intent = new Intent(app(), DaoService.class);
        DaoService.DaoBinder dao = (DaoService.DaoBinder) AppHarness.service(DaoService.class, intent).onBind(intent);
        // A one-letter query п matches only titles starting with it, so the cathedral, festival
        // and fair, which contain п later in their titles, are left out.
        assertEquals("[Париж]", titles(dao.find(-1, true, true, "п")));
        assertEquals("[Собор Парижской Богоматери]", titles(dao.find(-1, true, true, "С")));
        // Two letters in mixed case match anywhere in a title, giving all four results in this
        // order.
        assertEquals("[Париж, Собор Парижской Богоматери, Фестиваль: Париж, Ярмарка: Париж]",
                titles(dao.find(-1, true, true, "иЖ")));
        // A single space gives no results rather than every title.
        assertEquals("[]", titles(dao.find(-1, true, true, " ")));

        // highlight adds no span for a one-letter query, and one span per occurrence for longer
        // ones: пар occurs twice in this 16-character text, so getSpans over its full length finds
        // two.
        assertEquals(0, ((Spanned) com.syrivan.misc.Utils.highlight("Париж", "п")).getSpans(0, 5, Object.class).length);
        assertEquals(2, ((Spanned) com.syrivan.misc.Utils.highlight("Париж, Парижская", "пар")).getSpans(0, 16, Object.class).length);
    }

    /** Types into the SearchView that the fragment puts into the action bar and waits out the debounce. */
    private static ListView type(Activity a, String text, int rows) throws Exception {
        // The one-element array lets the lambda store the view it found, since a local that a
        // lambda captures must be effectively final.
        SearchView[] view = new SearchView[1];
        AppHarness.waitFor("the search view", 10000, () -> (view[0] = Steps.find(a, SearchView.class)) != null);
        // false sets the text without submitting, so the results come from the query change alone.
        view[0].setQuery(text, false);
        ListView list = Steps.find(a, ListView.class);
        // getChildCount counts laid-out rows only, so the expected count must fit on the screen.
        AppHarness.waitFor(rows + " results", 10000, () -> list.getChildCount() == rows);
        return list;
    }

    private static String titles(List<SearchResult> results) {
        List<String> titles = new ArrayList<>();
        for (SearchResult r : results) {
            // getSearchTitle needs a context, and the app context serves for every result.
            titles.add(r.getSearchTitle(app()));
        }
        return titles.toString();
    }
}
