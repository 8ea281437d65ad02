/*
 * Fills the local database from the bundled map.bson asset on first launch and whenever that
 * asset's MD5 differs from the stored one. onStartCommand compares the hashes on the main thread.
 * When a load is needed it submits a DestinationsLoader to a single-thread executor. The loader
 * parses the BSON, and during parsing it writes embedded flag and image binaries to image folders.
 * It then upserts the destination tree, images and ancestor links in one transaction and stores
 * the new MD5. Progress and completion go out as local broadcasts, posted back through a
 * main-thread Handler, and completion stops the service.
 */
package com.syrivan.service;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syrivan.bo.Destination;
import com.syrivan.bo.DestinationLink;
import com.syrivan.bo.Image;
import com.syrivan.misc.Log;
import com.syrivan.misc.OrmLiteDatabaseHelper;
import com.syrivan.misc.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dorsalio.BSONObject;
import org.dorsalio.BSONReader;
import org.dorsalio.BSONValue;

/**
 * Service for loading data at first launch
 */

public class InitialLoaderService extends OrmLiteBaseService<OrmLiteDatabaseHelper> {
    /**
     * Action and extra names that receivers use to register for and read the local broadcasts.
     */
    public static final String LOADER_COMPLETE_ACTION = "LOADER_COMPLETE_ACTION";
    public static final String LAST_MAP_MD5_PREF = "LAST_MAP_MD5_PREF";
    public static final String LOADER_PROGRESS_ACTION = "LOADER_PROGRESS_ACTION";
    public static final String LOADER_PROGRESS_EXTRA = "LOADER_PROGRESS_EXTRA";
    public static final String LOADER_PROGRESS_TEXT_EXTRA = "LOADER_PROGRESS_TEXT_EXTRA";

    /**
     * Asset that is both parsed and hashed to detect changes.
     */
    private static final String MAP_BSON = "map.bson";

    //region Service overrides

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so runnables the loader posts here
        // run on the main thread.
        handler = new Handler();
        // A single worker thread means at most one loader can run at a time.
        executorService = Executors.newSingleThreadExecutor();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        doLoadIfNeed();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a loader still running when the service is destroyed.
        executorService.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    //endregion

    //region Service attributes

    private ExecutorService executorService;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Future of the most recently submitted loader; isLoading() reads it to ignore repeated start
     * commands during a load.
     */
    private Future<?> future;

    //endregion

    //region Load logic

    private boolean needLoad() {
        String lastMd5 = Utils.getStringPref(this, LAST_MAP_MD5_PREF, null);

        // No stored hash means the data was never loaded successfully, so a load is required.
        if (lastMd5 == null) {
            return true;
        } else {
            try {
                InputStream is = getAssets().open(MAP_BSON);
                String currentMd5 = Utils.md5(is);
                if (lastMd5.equals(currentMd5)) return false;
            } catch (IOException e) {
                // If the asset cannot be opened or hashed, no load is attempted and the current
                // data is kept.
                return false;
            }
        }

        return true;
    }

    private boolean isLoading() {
        return future != null && !future.isDone();
    }

    private void doLoadIfNeed() {
        if (!isLoading()) {
            if (needLoad()) {
                doLoad();
            }

            // Checked again because doLoad() may just have started a task; completion is sent at
            // once only when nothing was submitted, otherwise the loader posts it when it
            // finishes.
            if (!isLoading())
                doLoadComplete();
        }
    }

    private void doLoad() {
        future = executorService.submit(new DestinationsLoader());
    }

    private void doLoadComplete() {
        localBroadcastManager.sendBroadcast(new Intent(LOADER_COMPLETE_ACTION));
        // Stop service
        stopSelf();
    }

    private void doProgress(int progress, String text) {
        final Intent intent = new Intent(LOADER_PROGRESS_ACTION);
        intent.putExtra(LOADER_PROGRESS_EXTRA, progress);
        intent.putExtra(LOADER_PROGRESS_TEXT_EXTRA, text);
        localBroadcastManager.sendBroadcast(intent);
    }

    //endregion

    //region Task

    private class DestinationsLoader implements Runnable, BSONReader.BinaryListener {
        private Dao<Destination, Integer> destinationDao;
        private Dao<DestinationLink, Integer> destinationLinkDao;
        private Dao<Image, Integer> imageDao;
        /**
         * progress counts steps taken on the worker thread; total is the divisor used to turn it
         * into a percentage.
         */
        private int progress;
        private int total;

        private DestinationLink findDestinationLink(int parentId, int childId) throws SQLException {
            final QueryBuilder<DestinationLink, Integer> qb = destinationLinkDao.queryBuilder();
            qb.where().eq("parent_id", parentId)
                    .and().eq("child_id", childId);
            return qb.queryForFirst();
        }

        private Destination findDestinationByStringId(String stringId) throws SQLException {
            final QueryBuilder<Destination, Integer> qb = destinationDao.queryBuilder();
            qb.where().eq("stringId", stringId);
            return qb.queryForFirst();
        }

        private Image findImageBySrc(String src) throws SQLException {
            final QueryBuilder<Image, Integer> qb = imageDao.queryBuilder();
            qb.where().eq("src", src);
            return qb.queryForFirst();
        }

        /**
         * Creates the target directory if needed and overwrites any file of the same name; any
         * error, including a content array shorter than 4 bytes, is logged and the file is
         * skipped.
         */
        private void saveBinaryFile(String path, String fileName, byte[] content) {
            File p = new File(path);
            if (!p.exists()) {
                //noinspection ResultOfMethodCallIgnored
                p.mkdirs();
            }

            File f = new File(path + "/" + fileName);

            try {
                OutputStream output = new BufferedOutputStream(new FileOutputStream(f), 8192);
                try {
                    output.write(content, 4, content.length - 4);   // Надо стереть из бинарника длину поля. 4 первых байта
                } finally {
                    output.close();
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }

        @Override
        public void onBinary(BSONObject o, String name, byte[] data) {
            // Every binary field counts as one progress step, including ones that match neither
            // case below and are not saved.
            incProgress();

            // Flags are stored under their field name, in the folder derived from the object's own
            // URL.
            if ("flag_horizontal".equals(name) || "flag_vertical".equals(name)) { // Если флаг
                String url = o.getString("url");
                String folderName = Utils.getPackFolderName(url);
                String path = Utils.getImagePath(getApplicationContext(), folderName);
                String fileName = name;
                saveBinaryFile(path, fileName, data);
            } else if (o.contains("src")) {   // Если пикча
                String url = o.getParent().getString("url");
                String folderName = Utils.getPackFolderName(url);
                String path = Utils.getImagePath(getApplicationContext(), folderName);
                // The file name is the MD5 of src, the same value loadImage() stores as srcMd5,
                // which ties the database row to this file.
                String fileName = Utils.md5(o.getString("src"));
                saveBinaryFile(path, fileName, data);
            }
        }

        private Image loadImage(BSONObject o, String folderName) throws SQLException {
            // A missing thumb or image object yields null, which clears that field on the
            // destination.
            if (o == null) return null;

            final String src = o.getString("src");

            // Images are deduplicated by src, so a picture shared by several destinations gets one
            // row.
            Image image = findImageBySrc(src);

            if (image == null) {
                image = new Image();
                image.setSrc(o.getString("src"));
                image.setSrcMd5(Utils.md5(o.getString("src")));
                image.setFolderName(folderName);
                imageDao.create(image);
            }

            return image;
        }

        private void createOrUpdateDestinationLink(Destination parent, Destination child) throws SQLException {
            // Both destinations must already be saved, since their generated ids are used in the
            // lookup.
            if (parent == null || child == null) {
                return;
            }

            DestinationLink link = findDestinationLink(parent.getId(), child.getId());

            // A new link takes the child's current active flag; the check below then finds nothing
            // to change for it.
            if (link == null) {
                link = new DestinationLink();
                link.setParent(parent);
                link.setChild(child);
                link.setActive(child.isActive());
                destinationLinkDao.createOrUpdate(link);
            }

            // An existing link is kept in step with the child, so deactivating a destination also
            // deactivates all its ancestor links.
            if (link.isActive() != child.isActive()) {
                link.setActive(child.isActive());
                destinationLinkDao.update(link);
            }
        }

        /**
         * Links the destination to every ancestor, not only its direct parent; for a chain A > B >
         * C, saving C creates the links (B, C) and (A, C).
         */
        private void createLinks(Destination destination) throws SQLException {
            Destination parent = destination.getParent();

            while (parent != null) {
                createOrUpdateDestinationLink(parent, destination);
                parent = parent.getParent();
            }
        }

        private void loadDestination(BSONObject o, Destination parent) throws SQLException {
            final String stringId = o.getString("id");

            // Destinations are matched by their string id from the BSON, so reloading updates
            // existing rows instead of duplicating them.
            Destination destination = findDestinationByStringId(stringId);

            if (destination == null) {
                destination = new Destination();
                destination.setParent(parent);
                destination.setStringId(stringId);
            }

            destination.setParent(parent);

            final boolean active = o.getBoolean("is_active");

            destination.setActive(active);

            destination.setUrl(o.getString("url"));

            destination.setTitle(o.getString("title"));

            // Optional text fields are overwritten only when the BSON has text, so a blank value
            // keeps what was stored before.
            if (Utils.hasText(o.getString("title_native"))) destination.setTitleNative(o.getString("title_native"));

            if (Utils.hasText(o.getString("title_gen"))) destination.setTitleGen(o.getString("title_gen"));

            if (Utils.hasText(o.getString("title_prep"))) destination.setTitlePrep(o.getString("title_prep"));

            if (Utils.hasText(o.getString("title_acc"))) destination.setTitleAcc(o.getString("title_acc"));

            if (Utils.hasText(o.getString("headline"))) destination.setHeadline(o.getString("headline"));

            if (Utils.hasText(o.getString("description"))) destination.setDescription(o.getString("description"));

            // The folder name comes from the root destination's URL, so it must be set before the
            // thumb and image below read it from the root.
            destination.setFolderName(Utils.getPackFolderName(destination.getRoot().getUrl()));

            if (o.contains("geo")) {
                destination.setLat(o.getObject("geo").getDouble("lat"));
                destination.setLng(o.getObject("geo").getDouble("long"));
            }

            destination.setThumb(
                    loadImage(
                            o.getObject("thumb"),
                            destination.getRoot().getFolderName()
                    )
            );
            destination.setImage(
                    loadImage(
                            o.getObject("image"),
                            destination.getRoot().getFolderName()
                    )
            );

            // Saved before createLinks(), because the links need this destination's id.
            destinationDao.createOrUpdate(destination);

            createLinks(destination);

            // Each child entry wraps its data in a "destination" object and is loaded recursively
            // with this destination as parent.
            if (o.contains("destinations")) {
                for (BSONValue value : o.getObject("destinations").getAsArray()) {
                    loadDestination(value.getObject().getObject("destination"), destination);
                }
            }
        }

        private void incProgress() {
            ++progress;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Uses the value of progress when the runnable runs on the main thread; for
                    // example, progress 340 with total 679 gives (int) 50.07 = 50.
                    int pcent = (int) (100.0 * progress / total);
                    doProgress(pcent, "Подготовка к первому запуску...");
                }
            });
        }

        private void load(final BSONObject object) throws SQLException {
            // The whole tree is written in one transaction, so an exception rolls back every
            // database change; files already written by onBinary stay on disk.
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (BSONValue value : object.getObject("map").getAsArray()) {
                        BSONObject o = value.getObject().getObject("destination");
                        loadDestination(o, null);
                        incProgress();
                    }
                    return null;
                }
            });
        }

        @Override
        public void run() {
            progress = 0;
            // Divisor for the percentage; the real step count is the number of binary fields plus
            // the number of top-level destinations.
            total = 679; // Ожидаемое количество шагов загрузки

            try {
                destinationDao = getHelper().getDao(Destination.class);
                destinationLinkDao = getHelper().getDao(DestinationLink.class);
                imageDao = getHelper().getDao(Image.class);

                InputStream is = new BufferedInputStream(getAssets().open(MAP_BSON), 8192);
                try {
                    // Parsing runs first and calls onBinary as binaries are read; only after that
                    // does load() walk the parsed object.
                    load(BSONReader.read(is, this));
                } finally {
                    is.close();
                }

                // The hash is saved only after load() succeeds, so a failed load is retried on the
                // next start.
                String md5 = Utils.md5(getAssets().open(MAP_BSON));

                Utils.setStringPref(getApplicationContext(), LAST_MAP_MD5_PREF, md5);
            } catch (Throwable e) {
                Log.e(e);
            }

            // Возврат на главный поток для обновления данных
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doLoadComplete();
                }
            });
        }
    }

    //endregion
}
