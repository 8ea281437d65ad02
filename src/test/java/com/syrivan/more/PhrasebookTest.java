/*
 * Tests the phrasebooks reached from the drawer. It covers language, category and phrase lists, a
 * phrase's details, the picture phrasebook's rows, resources and images, and the DAO query that
 * lists categories. Before each test, `setUp` runs the loader that stores the phrasebooks and
 * waits for its completion broadcast, so the database is filled before any screen opens. The
 * helper `rows` polls until the activity's list holds a given number of rows and then returns that
 * list. The helper `page` reads the shown fragment's text.
 */
package com.syrivan.more;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.syrivan.AppHarness;
import com.syrivan.activity.PhrasebookActivity;
import com.syrivan.bo.Phrasebook;
import com.syrivan.bo.PhrasebookCategory;
import com.syrivan.bo.PhrasebookItem;
import com.syrivan.service.DaoService;
import com.syrivan.service.PhrasebookLoaderService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evsaria.syrivan.R;

/** J29 the text phrasebook and J30 the picture phrasebook, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PhrasebookTest {

    @Before
    public void setUp() throws Exception {
        // Permissions and bound services are set up before the loader starts.
        AppHarness.grantPermissions();
        AppHarness.connectBoundServices();
        // the splash starts the loader that stores the phrasebook assets
        Intent[] done = AppHarness.listen(PhrasebookLoaderService.PHRASEBOOK_LOADER_COMPLETE_ACTION);
        app().startService(new Intent(app(), PhrasebookLoaderService.class));
        // The test waits up to 30 seconds, since the phrasebook assets are stored before any test
        // reads them.
        AppHarness.waitFor("phrasebooks stored", 30000, () -> done[0] != null);
    }

    @Test
    public void languagesThenCategoriesThenPhrasesThenOnePhrase() throws Exception {
        Activity main = Steps.main();
        Steps.drawer(main, R.id.menu_phrasebook_button);
        // Seven rows: the picture phrasebook first, then six languages.
        ListView languages = rows(main, 7);
        assertEquals("Разговорник в картинках\nАнглийский\nИспанский\nИтальянский\nКитайский\nНемецкий\nФранцузский\n",
                AppHarness.visibleText(languages));

        Steps.tap(languages, "Французский");
        Activity book = AppHarness.startNext();
        ListView categories = rows(book, 4);
        assertEquals("Французский\nВ ресторане\nОбщие фразы\nТранспорт\nЭкстренные ситуации\n", page(book));
        Steps.tap(categories, "Общие фразы");
        ListView phrases = rows(book, 6);
        // Each phrase row shows its Russian text and then its transcription.
        assertTrue(page(book).startsWith("Общие фразы\nДо свидания\nО ревуар\nЗдравствуйте\nБонжур\n"));
        Steps.tap(phrases, "Здравствуйте");
        // The details view is shown when a phrase is tapped.
        AppHarness.waitFor("the phrase", 10000, () -> book.findViewById(R.id.details).isShown());
        assertEquals("Здравствуйте\nBonjour\nБонжур\nФранцузский\n", AppHarness.visibleText(book.findViewById(R.id.details)));

        book.onBackPressed();
        // Going back returns to the six-row phrase list.
        rows(book, 6);
    }

    @Test
    public void theFirstRowOpensThePicturesAndAPictureShowsItsWordAndImage() throws Exception {
        Activity main = Steps.main();
        Steps.drawer(main, R.id.menu_phrasebook_button);
        Steps.tap(rows(main, 7), "Разговорник в картинках");
        Intent next = shadowOf(app()).peekNextStartedActivity();
        // The default is -1 as well, so this passes whether the extra is -1 or absent.
        assertEquals(-1, next.getIntExtra(PhrasebookActivity.PHRASEBOOK_ID_EXTRA, -1));
        Activity book = AppHarness.startNext();
        // The picture phrasebook lists 34 keys.
        ListView pictures = rows(book, 34);
        // each row's word, thumbnail and picture exist (a missing one fails only when its row is drawn or tapped)
        for (int i = 0; i < 34; i++) {
            String key = (String) pictures.getAdapter().getItem(i);
            // A missing resource identifier is 0, so both the word string and the thumbnail must
            // resolve.
            assertTrue(key, app().getResources().getIdentifier(key, "string", app().getPackageName()) != 0
                    && app().getResources().getIdentifier("thumb_" + key, "drawable", app().getPackageName()) != 0);
            // `open` throws if the asset is missing; closing it releases the stream.
            app().getAssets().open("phrasebook_images/" + key + ".png").close();
        }
        Steps.tap(pictures, "Скорая помощь");

        ImageView image = (ImageView) book.findViewById(R.id.image);
        AppHarness.waitFor("the picture", 10000, () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals("Скорая помощь", ((TextView) book.findViewById(R.id.name)).getText().toString());
        // the asset decoded at half size (a missing one shows the default icon, centred)
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        // Half-size decoding leaves the bitmap 100 pixels wide.
        assertEquals(100, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // shown across the page's width, keeping its square
        AppHarness.settle(100);
        View page = (View) image.getParent();
        // The image fills the page's width inside its padding, and its height matches that width.
        assertEquals(page.getWidth() - page.getPaddingLeft() - page.getPaddingRight(), image.getWidth());
        assertEquals(image.getWidth(), image.getHeight());
    }

    /** A phrasebook lists only the categories that hold items of its own (categories are shared by name). */
    @Test
    public void categoriesWithoutItemsOfThisPhrasebookAreLeftOut() throws Exception {
        Dao<Phrasebook, Integer> books = AppHarness.db().getDao(Phrasebook.class);
        Phrasebook china = books.queryForEq("name", "Китайский").get(0);
        Phrasebook france = books.queryForEq("name", "Французский").get(0);
        Dao<PhrasebookCategory, Integer> categories = AppHarness.db().getDao(PhrasebookCategory.class);
        // A category with no items; it must appear in neither phrasebook's list.
        PhrasebookCategory empty = new PhrasebookCategory();
        empty.setName("Пустая");
        categories.create(empty);
        PhrasebookCategory chinese = new PhrasebookCategory();
        chinese.setName("Чай");
        // The "Чай" category gets an item only in the Chinese phrasebook.
        categories.create(chinese);
        PhrasebookItem tea = new PhrasebookItem();
        tea.setRussian("Чай");
        tea.setForeign("茶");
        tea.setTranscription("Ча");
        tea.setPhrasebook(china);
        tea.setCategory(chinese);
        AppHarness.db().getDao(PhrasebookItem.class).create(tea);

        Intent intent = new Intent(app(), DaoService.class);
        // Queries through the service's binder, as the screens do.
        DaoService.DaoBinder dao = (DaoService.DaoBinder) AppHarness.service(DaoService.class, intent).onBind(intent);
        // The category lists are compared in the order the DAO returns them.
        assertEquals("[В ресторане, Общие фразы, Транспорт, Экстренные ситуации]", names(dao.findPhrasebookCategories(france.getId())));
        assertEquals("[В ресторане, Общие фразы, Транспорт, Чай, Экстренные ситуации]", names(dao.findPhrasebookCategories(china.getId())));
    }

    /** The shown list of the activity, once its adapter holds the rows. */
    private static ListView rows(Activity a, int count) throws Exception {
        // Polls until the list has an adapter with exactly `count` rows, so a partly filled
        // adapter is not returned.
        AppHarness.waitFor(count + " rows", 10000, () -> {
            ListView list = Steps.find(a, ListView.class);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
        });
        // Looked up again after the wait, because the lambda's local list cannot be passed out.
        return Steps.find(a, ListView.class);
    }

    /** The shown fragment's text: its title, then its rows. */
    private static String page(Activity a) {
        return AppHarness.visibleText(a.findViewById(R.id.content));
    }

    private static String names(List<PhrasebookCategory> list) {
        List<String> names = new ArrayList<>();
        for (PhrasebookCategory c : list) {
            names.add(c.getName());
        }
        // Joined as "[a, b]" by `List.toString`, to match the strings asserted above.
        return names.toString();
    }
}
