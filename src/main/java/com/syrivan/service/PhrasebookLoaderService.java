/*
 * Seeds the database with phrasebooks from bundled JSON assets on a background thread, then
 * announces completion with a local broadcast and stops the service. onCreate builds the
 * main-thread Handler, a single-thread executor and the broadcast manager, and each onStartCommand
 * submits a loader task unless one is still pending. The loader does nothing when any Phrasebook
 * row already exists. Otherwise it reads each asset, converts it into a category-to-items map and
 * writes each phrasebook in its own transaction. Completion is posted back through the Handler, so
 * the broadcast and stopSelf run on the thread that created the service.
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
import com.syrivan.bo.Phrasebook;
import com.syrivan.bo.PhrasebookCategory;
import com.syrivan.bo.PhrasebookItem;
import com.syrivan.misc.Log;
import com.syrivan.misc.OrmLiteDatabaseHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;

public class PhrasebookLoaderService extends OrmLiteBaseService<OrmLiteDatabaseHelper> {

    /**
     * Sent after every loader run, whether it loaded data, found data already present or failed.
     */
    public static final String PHRASEBOOK_LOADER_COMPLETE_ACTION = "PHRASEBOOK_LOADER_COMPLETE_ACTION";
    public static final String PHRASEBOOK_LOADER_PROGRESS_ACTION = "PHRASEBOOK_LOADER_PROGRESS_ACTION";
    public static final String PHRASEBOOK_LOADER_PROGRESS_EXTRA = "PHRASEBOOK_LOADER_PROGRESS_EXTRA";
    
    private Handler handler;

    private ExecutorService executorService;
    private Future<?> future;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A null future means nothing has been submitted yet; a finished or cancelled task also counts
     * as not loading, so a later start can submit again.
     */
    private boolean isLoading() {
        return future != null && !future.isDone();
    }

    private void doLoadIfNeed() {
        if (!isLoading())
            doLoad();
    }

    private void doLoad() {
        // Replaces any earlier future, so isLoading always reflects the most recent task.
        future = executorService.submit(new PhrasebookLoader());
    }

    /**
     * Runs on the Handler's thread. stopSelf without a start id stops the service even if further
     * starts arrived while loading.
     */
    private void doLoadComplete() {
        localBroadcastManager.sendBroadcast(new Intent(PHRASEBOOK_LOADER_COMPLETE_ACTION));
        stopSelf();
    }

    /**
     * The three DAO fields are set at the start of run, and only when loading is needed, so the
     * helper methods below may only be called after that point.
     */
    private class PhrasebookLoader implements Runnable {

        private Dao<Phrasebook, Integer> phrasebookDao;
        private Dao<PhrasebookItem, Integer> phrasebookItemDao;
        private Dao<PhrasebookCategory, Integer> phrasebookCategoryDao;

        /**
         * Returns the first row whose name matches, or null when none does; any later rows with
         * the same name are ignored.
         */
        private Phrasebook findPhrasebook(String name) throws SQLException {
            QueryBuilder<Phrasebook, Integer> builder = phrasebookDao.queryBuilder();
            builder.where().eq("name", name);

            return builder.queryForFirst();
        }
        
        private PhrasebookCategory findPhrasebookCategory(String name) throws SQLException {
            QueryBuilder<PhrasebookCategory, Integer> builder = phrasebookCategoryDao.queryBuilder();
            builder.where().eq("name", name);

            return builder.queryForFirst();
        }

        /**
         * Both parents are attached before saving, so the stored row refers to this phrasebook and
         * category.
         */
        private void loadItem(Phrasebook phrasebook, PhrasebookCategory category, PhrasebookItem item) throws SQLException {
            item.setPhrasebook(phrasebook);
            item.setCategory(category);
            phrasebookItemDao.createOrUpdate(item);
        }

        /**
         * Categories are matched by name alone, so the same category name in two asset files
         * resolves to one shared row, created the first time it is seen.
         */
        private void loadItemsForCategory(String name, List<PhrasebookItem> items, Phrasebook phrasebook) throws SQLException {
            PhrasebookCategory category = findPhrasebookCategory(name);
            if (category == null) {
                category = new PhrasebookCategory();
                category.setName(name);
                phrasebookCategoryDao.create(category);
            }
            for (PhrasebookItem item : items) {
                loadItem(phrasebook, category, item);
            }
        }

        /**
         * An existing phrasebook of the same name is reused and only its image resource name is
         * refreshed. It is saved before its items, so the items reference a stored row.
         */
        private void loadPhrasebook(Map<String, List<PhrasebookItem>> data, String name, String resName) throws SQLException {
            Phrasebook phrasebook = findPhrasebook(name);
            if (phrasebook == null) {
                phrasebook = new Phrasebook();
                phrasebook.setName(name);
            }
            phrasebook.setImageResName(resName);
            phrasebookDao.createOrUpdate(phrasebook);

            for (Map.Entry<String, List<PhrasebookItem>> entry : data.entrySet()) {
                loadItemsForCategory(entry.getKey(), entry.getValue(), phrasebook);
            }
        }

        /**
         * Expects [[categoryNames…], [[[russian, foreign, transcription], …], …]], where the
         * phrase group at index i belongs to category i. For example, 3 names with only 2 groups
         * keeps just the first 2 categories. Entries shorter than 3 strings are skipped, a
         * repeated category name replaces the earlier list, and fewer than 2 top-level elements
         * yields null.
         */
        private Map<String, List<PhrasebookItem>> convert(JSONArray object) throws JSONException {
            Map<String, List<PhrasebookItem>> result = null;
            if (object.length() < 2) {
                return result;
            }
            result = new HashMap<String, List<PhrasebookItem>>();
            JSONArray cats = object.getJSONArray(0);
            JSONArray phrases = object.getJSONArray(1);
            for (int i = 0; i < cats.length(); i++) {
                String catName = cats.getString(i);
                if (i < phrases.length()) {
                    List<PhrasebookItem> catItems = new ArrayList<PhrasebookItem>();
                    result.put(catName, catItems);
                    JSONArray phraseCategories = phrases.getJSONArray(i);
                    for (int j = 0; j < phraseCategories.length(); j++) {
                        JSONArray phraseItems = phraseCategories.getJSONArray(j);
                        if (phraseItems.length() >= 3) {
                            PhrasebookItem item = new PhrasebookItem();
                            item.setRussian(phraseItems.getString(0));
                            item.setForeign(phraseItems.getString(1));
                            item.setTranscription(phraseItems.getString(2));
                            catItems.add(item);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * A null map, from a malformed file, is skipped. Inside the transaction any failure rolls
         * back the whole phrasebook and propagates to run.
         */
        private void load(final Map<String, List<PhrasebookItem>> data, final String name, final String resName) throws SQLException {
            if (data != null) {
                TransactionManager.callInTransaction(getConnectionSource(), new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        loadPhrasebook(data, name, resName);
                        return null;
                    }
                });
            }
        }

        private JSONArray read(String name) throws IOException, JSONException {
            // The "\\A" delimiter makes the first token the entire stream. An empty asset makes
            // next() throw, and run's catch-all absorbs that.
            Scanner s = new Scanner(getAssets().open(name), "UTF-8").useDelimiter("\\A");
            try {
                return new JSONArray(s.next());
            } finally {
                s.close();
            }
        }

        /**
         * Any single row counts as already loaded. A query error yields false, so a load is
         * attempted.
         */
        private boolean hasAnyPhasebook() {
            boolean result = false;
            try {
                Dao<Phrasebook, Integer> dao = getHelper().getDao(Phrasebook.class);
                QueryBuilder<Phrasebook, Integer> builder = dao.queryBuilder();
                Phrasebook phrasebook = builder.queryForFirst();
                result = phrasebook != null;
            } catch (SQLException ex) {
                Log.e(ex);
            }
            return result;
        }

        @Override
        public void run() {
            if (!hasAnyPhasebook()) {
                try {
                    phrasebookDao = getHelper().getDao(Phrasebook.class);
                    phrasebookItemDao = getHelper().getDao(PhrasebookItem.class);
                    phrasebookCategoryDao = getHelper().getDao(PhrasebookCategory.class);

                    // Files load in this order; an exception stops the remaining ones, while
                    // phrasebooks already committed stay in the database.
                    load(convert(read("phrasebooks/PChina.json")), "Китайский", "flag_china");
                    load(convert(read("phrasebooks/PFrance.json")), "Французский", "flag_france");
                    load(convert(read("phrasebooks/PGermany.json")), "Немецкий", "flag_germany");
                    load(convert(read("phrasebooks/PItaly.json")), "Итальянский", "flag_italy");
                    load(convert(read("phrasebooks/PSpain.json")), "Испанский", "flag_spain");
                    load(convert(read("phrasebooks/PUK.json")), "Английский", "flag_uk");
                } catch (Throwable ex) {
                    Log.e(ex);
                }
            }
            // Posted even after a failure, so listeners always receive the completion broadcast.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doLoadComplete();
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so it posts to the main thread's looper.
        handler = new Handler();
        // One thread keeps loader tasks strictly sequential.
        executorService = Executors.newSingleThreadExecutor();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doLoadIfNeed();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts a still-running loader and discards any queued task.
        executorService.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
