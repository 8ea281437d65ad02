/*
 * Tests how destination packs and city offline maps are downloaded, updated, cancelled, resumed
 * and removed, driving the guide's pages and the loader services' binders and then checking the
 * database, files, views and notifications. Each test starts from `Guide.firstRun()`. Some tests
 * hold a write transaction open while they check the queued state; after `endTransaction()` they
 * wait for the loader to finish. Results are seen through `Guide.dest` rows, broadcast intents
 * captured by `AppHarness.listen`, and the notification text for each destination.
 */
package com.syrivan.guide;

import static com.syrivan.AppHarness.app;
import static com.syrivan.guide.Guide.notification;
import static com.syrivan.guide.Guide.text;
import static com.syrivan.guide.Guide.yes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.syrivan.AppHarness;
import com.syrivan.activity.DestinationInfoActivity;
import com.syrivan.activity.OfflineMapActivity;
import com.syrivan.misc.Utils;
import com.syrivan.service.CheckUpdatesService;
import com.syrivan.service.DestinationLoaderService;
import com.syrivan.service.MapLoaderService;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.evsaria.syrivan.R;

/**
 * J13: a country's pack downloaded, updated and removed from its guide page; J13b: a city's offline map; then the
 * rules under them. Holding a database transaction keeps the loader's worker waiting where a test needs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PackDownloadTest {
    /**
     * Short name for the notification extra that carries the status line; `notification(id, TEXT)`
     * reads it for one destination.
     */
    private static final String TEXT = Notification.EXTRA_TEXT;

    @Test
    public void downloadsUpdatesAndRemovesACountryFromItsPage() throws Exception {
        Guide.firstRun();
        int france = Guide.dest("france").getId();
        // `progress[0]` is read later as the progress broadcast received for this download.
        Intent[] progress = AppHarness.listen(DestinationLoaderService.LOADER_PROGRESS_ACTION);
        Activity page = Guide.open("Франция");
        ViewGroup rows = Guide.current(page, R.id.destinations_list);
        View about = Guide.row(rows, "О стране");
        SQLiteDatabase db = AppHarness.db().getWritableDatabase();
        db.beginTransaction();
        try {
            about.findViewById(R.id.download_button).performClick();
            // Gives the page time to redraw into its queued state while the held transaction keeps
            // the download from going further.
            AppHarness.settle(600);
            // the row's progress part has dropped down
            View drop = about.findViewById(R.id.progress);
            assertTrue(drop.isShown());
            // The dropped progress part must be exactly the menu progress dimension tall, not a
            // wrapped or zero height.
            assertEquals(page.getResources().getDimensionPixelSize(R.dimen.destination_menu_progress_size), drop.getLayoutParams().height);
            assertEquals("В очереди", text(about, R.id.progress_text_view));
            assertTrue(about.findViewById(R.id.cancel_button).isShown());
            assertEquals("В очереди", notification(france, TEXT));
        } finally {
            db.endTransaction();
        }
        // The menu list appears only once the country counts as loaded, so this is the end of the
        // download.
        AppHarness.waitFor("France loaded", 20000, () -> Guide.current(page, R.id.menu_list).isShown());
        // The progress broadcast must carry step 1; the default of -1 makes a missing extra fail.
        assertEquals(1, progress[0].getIntExtra(DestinationLoaderService.LOADER_STEP_EXTRA, -1));
        assertTrue(Guide.dest("france").isLoaded());
        // Once loaded, the "О стране" download row is no longer listed.
        assertFalse(AppHarness.visibleText(rows).contains("О стране"));
        // the page shows the pack's description in place of map.bson's
        assertTrue(text(Guide.current(page, R.id.content), R.id.description).contains("в разделе «Города»"));
        assertEquals("Путеводитель загружен", notification(france, TEXT));

        // the stand-in gets a newer pack: the daily check marks it, the page offers the update
        File pack = new File(AppHarness.CONTENT, "france/france.bson");
        // Kept so the `finally` block can restore it; the update check compares this time, so
        // other tests rely on the original value.
        long mtime = pack.lastModified();
        try {
            // Moves the pack's modification time one day (86400000 ms) later, so the next check
            // sees a newer pack.
            pack.setLastModified(mtime + 86400000L);
            app().startService(new Intent(app(), CheckUpdatesService.class));
            AppHarness.waitFor("the update check", 20000, () -> Guide.dest("france").isNeedToUpdate());
            // A headline that no pack holds, so the later wait can only succeed after the update
            // has rewritten the row.
            AppHarness.db().getWritableDatabase().execSQL("update m2_destination set headline = ? where id = ?",
                    new Object[] {"Прежний заголовок", france});
            Activity open = Guide.open("Франция");
            assertEquals("Прежний заголовок", text(Guide.current(open, R.id.content), R.id.headline));
            View update = Guide.row(Guide.current(open, R.id.destinations_list), "О стране");
            ImageView picture = (ImageView) ((ViewGroup) update.findViewById(R.id.download_button)).getChildAt(0);
            // The download button's image comes from the update selector, which shows that the
            // page offers an update rather than a first download.
            assertEquals(R.drawable.btn_update_selector, shadowOf(picture.getDrawable()).getCreatedFromResId());
            update.findViewById(R.id.download_button).performClick();
            AppHarness.waitFor("the update", 20000, () -> !Guide.dest("france").isNeedToUpdate());
            // The stored date keeps only whole seconds of the new time. For example, mtime
            // 1700000000123 gives (1700000000 + 86400) * 1000 = 1700086400000.
            assertEquals((mtime / 1000 + 86400) * 1000, Guide.dest("france").getLastModifiedDate().getTime());
            // the open page shows the updated pack's headline
            AppHarness.waitFor("the new headline", 10000,
                    () -> "Страна вина, сыра и замков".equals(text(Guide.current(open, R.id.content), R.id.headline)));
        } finally {
            pack.setLastModified(mtime);
        }

        // removed: the country's rows and its gallery's files go
        String id = String.valueOf(france);
        List<File> files = new ArrayList<>();
        // The image files are gathered before removal, because removal deletes the
        // `m2_destination_image` rows that this join depends on.
        try (Cursor c = AppHarness.db().getReadableDatabase().rawQuery("select folderName, srcMd5 from m2_image where id in"
                + " (select image_id from m2_destination_image where destination_id = ?)", new String[] {id})) {
            while (c.moveToNext()) {
                files.add(new File(Utils.getImagePath(app(), c.getString(0)) + "/" + c.getString(1)));
                // Each gallery file must exist before removal; otherwise the later `exists()`
                // checks would prove nothing.
                assertTrue(files.get(files.size() - 1).isFile());
            }
        }
        // France's gallery in the test content holds two images.
        assertEquals(2, files.size());
        Activity last = Guide.open("Франция");
        Guide.menu(last, "Удалить");
        yes();
        AppHarness.waitFor("France removed", 20000, () -> !Guide.dest("france").isLoaded());
        for (File f : files) {
            assertFalse(f.getPath(), f.exists());
        }
        // Every destination-linked table must have no rows left for France; the table name is the
        // assertion message.
        for (String table : new String[] {"m2_info", "m2_visa", "m2_destination_image", "m2_poi_destination", "m2_event"}) {
            assertEquals(table, 0, AppHarness.db().getReadableDatabase().rawQuery("select * from " + table
                    + " where destination_id = ?", new String[] {id}).getCount());
        }
        ViewGroup after = Guide.current(last, R.id.destinations_list);
        // The list is rebuilt asynchronously, so the test waits until the download row is first
        // again.
        AppHarness.waitFor("the download row back", 10000, () -> AppHarness.visibleText(after).startsWith("О стране"));
        assertTrue(Guide.row(after, "О стране").findViewById(R.id.download_button).isShown());
    }

    /** Left while the country on screen is removed and opened again, the page's "removing" dialog has closed. */
    @Test
    public void aRemovalEndedWhileAwayClosesItsDialog() throws Exception {
        Guide.firstRun();
        // Loads the pack directly so the test begins with a loaded country and an open page.
        int france = AppHarness.loadPack("france").getId();
        ActivityController<DestinationInfoActivity> c = Robolectric.buildActivity(DestinationInfoActivity.class,
                new Intent(app(), DestinationInfoActivity.class).putExtra("DESTINATION_ID_EXTRA", france)).setup();
        AppHarness.waitFor("the page", 10000, () -> Guide.shows(c.get(), "Франция"));
        Guide.menu(c.get(), "Удалить");
        // Listens only now, so the first completion broadcast seen is the removal's.
        Intent[] done = AppHarness.listen(DestinationLoaderService.LOADER_COMPLETE_ACTION);
        SQLiteDatabase db = AppHarness.db().getWritableDatabase();
        db.beginTransaction();
        try {
            // Confirming inside the held transaction keeps the removal from finishing before the
            // activity is paused and stopped.
            yes();
            c.pause().stop();
        } finally {
            db.endTransaction();
        }
        // Once the transaction is released, the removal completes while the activity is stopped.
        AppHarness.waitFor("France removed", 20000, () -> done[0] != null);
        c.restart().resume();
        // On restart and resume the page must notice the finished removal and close its dialog.
        AppHarness.waitFor("the dialog closed", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** J13b: the city's offline map from the "offline map" row of its page. */
    @Test
    public void downloadsTheCitysMapFromItsPage() throws Exception {
        Guide.firstRun();
        AppHarness.loadPack("france");
        // The city's page lists its offline-map row only when both the country and the city packs
        // are loaded.
        AppHarness.loadPack("france/paris");
        int paris = Guide.dest("france/paris").getId();
        Guide.row(Guide.current(Guide.open("Франция"), R.id.destinations_list), "Париж").performClick();
        Activity page = AppHarness.startNext();
        AppHarness.waitFor("Paris's page", 10000, () -> Guide.shows(page, "Париж"));

        View row = Guide.row(Guide.current(page, R.id.menu_list), "Офлайн-карта");
        row.findViewById(R.id.download_button).performClick();
        // The row's next arrow appears in place of the download button once the map is loaded.
        AppHarness.waitFor("the map", 20000, () -> row.findViewById(R.id.cell_next).isShown());
        assertTrue(Guide.dest("france/paris").isMapLoaded());
        String url = Guide.dest("france/paris").getMapUrl();
        assertEquals("http://localhost:18080/france/maps/paris.sqlitedb", url);
        File map = new File(Utils.getMapFileNameFromUrl(app(), url));
        // The file must match the served map's length, so the whole file arrived.
        assertEquals(new File(AppHarness.CONTENT, "france/maps/paris.sqlitedb").length(), map.length());

        // the map's notification beside the guide's one, and it opens the city's own page
        assertEquals("Путеводитель загружен", notification(paris, TEXT));
        // Searches every posted notification for the map's own text, because the guide's
        // notification for the same city stays separate.
        Notification done = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> "Карта загружена".contentEquals(n.extras.getCharSequence(TEXT))).findAny().get();
        // The map notification's intent must carry Paris's id, so tapping it opens the city's
        // page.
        assertEquals(paris, shadowOf(done.contentIntent).getSavedIntent().getIntExtra("DESTINATION_ID_EXTRA", -1));

        // On a loaded map, tapping the row starts `OfflineMapActivity` with the map URL instead of
        // downloading again.
        row.performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("MAP_URL_EXTRA"));
    }

    @Test
    public void cancelsAQueuedAndARunningDownload() throws Exception {
        Guide.firstRun();
        AppHarness.loadPack("france");
        ViewGroup rows = Guide.current(Guide.open("Франция"), R.id.destinations_list);
        View paris = Guide.row(rows, "Париж");
        View nice = Guide.row(rows, "Ницца");
        SQLiteDatabase db = AppHarness.db().getWritableDatabase();
        db.beginTransaction();
        try {
            // Paris runs, Nice waits in the queue behind it
            paris.findViewById(R.id.download_button).performClick();
            // Lets Paris's download start first, so Nice joins the queue behind it.
            AppHarness.settle(300);
            nice.findViewById(R.id.download_button).performClick();
            nice.findViewById(R.id.cancel_button).performClick();
            yes();
            paris.findViewById(R.id.cancel_button).performClick();
            yes();
            // The running download stays in its cancelling state until the held transaction is
            // released.
            assertEquals("Отмена загрузки…", text(paris, R.id.progress_text_view));
            // The queued one is cancelled without waiting for the worker, so its download button
            // comes back while the transaction is still held.
            AppHarness.waitFor("the queued one cancelled", 10000, () -> nice.findViewById(R.id.download_button).isShown());
        } finally {
            db.endTransaction();
        }
        AppHarness.waitFor("the running one cancelled", 20000, () -> paris.findViewById(R.id.download_button).isShown());
        for (String city : new String[] {"france/paris", "france/nice"}) {
            assertFalse(Guide.dest(city).isLoaded());
            // A cancelled download leaves no notification behind.
            assertNull(notification(Guide.dest(city).getId(), TEXT));
        }
        // A cancelled city can still be downloaded afterwards.
        paris.findViewById(R.id.download_button).performClick();
        AppHarness.waitFor("Paris loaded after all", 20000, () -> paris.findViewById(R.id.cell_next).isShown());
        assertTrue(Guide.dest("france/paris").isLoaded());
    }

    @Test
    public void loadAllQueuesTheCitiesAndTheCountry() throws Exception {
        Guide.firstRun();
        Activity page = Guide.open("Франция");
        Intent[] done = AppHarness.listen(DestinationLoaderService.LOADER_COMPLETE_ACTION);
        SQLiteDatabase db = AppHarness.db().getWritableDatabase();
        db.beginTransaction();
        try {
            // The titles are read while the transaction is held, so every queued destination still
            // has its notification.
            Guide.menu(page, "Загрузить всё");
            yes();
            // the cities under their country, the country under its own name
            assertEquals("Ницца (Франция)", notification(Guide.dest("france/nice").getId(), Notification.EXTRA_TITLE));
            assertEquals("Париж (Франция)", notification(Guide.dest("france/paris").getId(), Notification.EXTRA_TITLE));
            assertEquals("Франция", notification(Guide.dest("france").getId(), Notification.EXTRA_TITLE));
        } finally {
            db.endTransaction();
        }
        int france = Guide.dest("france").getId();
        // The country's completion is expected last; waiting for its id also waits for the cities
        // before it.
        AppHarness.waitFor("the country, last", 30000, () -> done[0] != null
                && done[0].getIntExtra(DestinationLoaderService.LOADER_DESTINATION_ID_EXTRA, 0) == france);
        assertTrue(Guide.dest("france").isLoaded() && Guide.dest("france/paris").isLoaded() && Guide.dest("france/nice").isLoaded());
    }

    @Test
    public void resumesAPartialDownloadOnlyWhileItIsYoung() throws Exception {
        Guide.firstRun();
        // The pack as served, read whole so half of it can be written as a leftover partial file.
        byte[] pack = Files.readAllBytes(new File(AppHarness.CONTENT, "france/france.bson").toPath());
        // an earlier attempt's first half, told apart by a headline changed in place ("вина" to "пива", as many bytes)
        byte[] half = new String(pack, 0, pack.length / 2, StandardCharsets.ISO_8859_1).replaceFirst(latin("вина"), latin("пива"))
                .getBytes(StandardCharsets.ISO_8859_1);
        // The partial file is named after the md5 of the pack URL with ".temp", in the app's data
        // path.
        File temp = new File(Utils.getDataPath(app()), Utils.md5(Guide.dest("france").getUrl()) + ".temp");
        Files.write(temp.toPath(), half);
        // A fresh partial file is resumed, so the stored headline comes from the altered first
        // half.
        AppHarness.loadPack("france");
        assertEquals("Страна пива, сыра и замков", Guide.dest("france").getHeadline());
        // After a successful download the partial file is deleted.
        assertFalse(temp.exists());

        Files.write(temp.toPath(), half);
        // Makes the partial file six minutes old; this time it is discarded, the whole pack is
        // downloaded again, and the original headline returns.
        temp.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);
        AppHarness.loadPack("france");
        assertEquals("Страна вина, сыра и замков", Guide.dest("france").getHeadline());
    }

    /** J13b: a half map resumed from a server that ignores Range and sends it all again is not appended to. */
    @Test
    public void aMapResumedFromAServerThatIgnoresRangeIsWhole() throws Exception {
        Guide.firstRun();
        AppHarness.loadPack("france/nice");
        byte[] map = Files.readAllBytes(new File(AppHarness.CONTENT, "france/maps/nice.sqlitedb").toPath());
        // answers every request with the whole file and no Last-Modified
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            // Always answers 200 with the full length, whatever Range header was sent.
            x.sendResponseHeaders(200, map.length);
            x.getResponseBody().write(map);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/nice.sqlitedb";
            AppHarness.db().getWritableDatabase().execSQL("update m2_destination set mapUrl = ? where stringId = ?",
                    new Object[] {url, "france/nice"});
            // an earlier attempt's first half, stamped with the server's date (none: 0)
            File temp = new File(Utils.getDataPath(app()), Utils.md5(url) + ".temp");
            Files.write(temp.toPath(), Arrays.copyOf(map, map.length / 2));
            // The partial file's time is set to 0 because this server sends no Last-Modified.
            temp.setLastModified(0);
            AppHarness.loadMap("france/nice");
            // The map must be exactly the served bytes, with no half copy kept in front.
            assertArrayEquals(map, Files.readAllBytes(new File(Utils.getMapFileNameFromUrl(app(), url)).toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFailedDownloadIsReportedAndLeavesTheDestinationNotLoaded() throws Exception {
        Guide.firstRun();
        // the pack is missing on the server
        AppHarness.db().getWritableDatabase().execSQL("update m2_destination set url = ? where stringId = ?",
                new Object[] {"http://localhost:18080/france/missing.bson", "france"});
        Intent[] done = AppHarness.listen(DestinationLoaderService.LOADER_COMPLETE_ACTION);
        View about = Guide.row(Guide.current(Guide.open("Франция"), R.id.destinations_list), "О стране");
        about.findViewById(R.id.download_button).performClick();
        AppHarness.waitFor("the failure", 20000, () -> done[0] != null);
        // The default `true` makes a missing success extra fail the assertion.
        assertFalse(done[0].getBooleanExtra(DestinationLoaderService.LOADER_SUCCESS_EXTRA, true));
        // Gives the row time to show the error state after the broadcast.
        AppHarness.settle(500);
        assertEquals("Ошибка загрузки", text(about, R.id.progress_text_view));
        assertTrue(about.findViewById(R.id.download_button).isShown());
        assertEquals("Ошибка загрузки", notification(Guide.dest("france").getId(), TEXT));
        assertFalse(Guide.dest("france").isLoaded());

        // the map's server is gone
        AppHarness.loadPack("france/nice");
        AppHarness.db().getWritableDatabase().execSQL("update m2_destination set mapUrl = ? where stringId = ?",
                new Object[] {"http://127.0.0.1:1/france/maps/nice.sqlitedb", "france/nice"});
        Intent[] map = AppHarness.listen(MapLoaderService.LOADER_COMPLETE_ACTION);
        Intent bind = new Intent(app(), MapLoaderService.class);
        ((MapLoaderService.MapLoaderBinder) AppHarness.service(MapLoaderService.class, bind).onBind(bind))
                .loadMap(Guide.dest("france/nice").getId(), "Ницца");
        AppHarness.waitFor("the map's failure", 20000, () -> map[0] != null);
        assertFalse(map[0].getBooleanExtra(MapLoaderService.LOADER_SUCCESS_EXTRA, true));
        assertFalse(Guide.dest("france/nice").isMapLoaded());
        // Nothing must exist at the path built from a URL with the same file name.
        assertFalse(new File(Utils.getMapFileNameFromUrl(app(), "x/nice.sqlitedb")).exists());

        // a destination no longer in the database: both loaders report the failure
        done[0] = null;
        map[0] = null;
        Intent pack = new Intent(app(), DestinationLoaderService.class);
        ((DestinationLoaderService.DestinationLoaderBinder) AppHarness.service(DestinationLoaderService.class, pack).onBind(pack))
                .loadDestination(-1, "?", null);
        ((MapLoaderService.MapLoaderBinder) AppHarness.service(MapLoaderService.class, bind).onBind(bind)).loadMap(-1, "?");
        AppHarness.waitFor("both failures", 10000, () -> done[0] != null && map[0] != null);
        assertFalse(done[0].getBooleanExtra(DestinationLoaderService.LOADER_SUCCESS_EXTRA, true));
        assertFalse(map[0].getBooleanExtra(MapLoaderService.LOADER_SUCCESS_EXTRA, true));
    }

    /** The UTF-8 bytes of the text, a char a byte, as the pack is read above. */
    private static String latin(String s) {
        // Gives each UTF-8 byte its own char, so `replaceFirst` can match the pack's bytes as read
        // through ISO-8859-1.
        return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }
}
