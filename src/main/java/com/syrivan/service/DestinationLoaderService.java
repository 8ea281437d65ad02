/*
 * Downloads a destination's content pack over HTTP into a resumable temp file, parses it with
 * BSONReader and upserts destinations, POIs, events, info, visas, routes and images into the
 * ORMLite database inside one transaction; a second task type strips that content back out. Bound
 * clients call DestinationLoaderBinder, which wraps each request in a DestinationsTask identified
 * only by its destination id and hands it to a single-thread executor, so tasks run one at a time
 * in submission order. Worker threads post progress and completion through InternalHandler to the
 * main thread, which sends local broadcasts and shows or cancels one notification per destination
 * id. The static queues sPoolWorkQueue and sRunningTasks are the shared state behind duplicate
 * checks, cancellation and isLoading.
 */
package com.syrivan.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syrivan.activity.DestinationInfoActivity;
import com.syrivan.bo.Category;
import com.syrivan.bo.Destination;
import com.syrivan.bo.DestinationImage;
import com.syrivan.bo.DestinationLink;
import com.syrivan.bo.Event;
import com.syrivan.bo.EventDestination;
import com.syrivan.bo.EventInterval;
import com.syrivan.bo.Image;
import com.syrivan.bo.Info;
import com.syrivan.bo.Poi;
import com.syrivan.bo.PoiCategory;
import com.syrivan.bo.PoiDestination;
import com.syrivan.bo.PoiImage;
import com.syrivan.bo.Route;
import com.syrivan.bo.RouteCoord;
import com.syrivan.bo.RoutePoint;
import com.syrivan.bo.Visa;
import com.syrivan.bo.VisaItem;
import com.syrivan.misc.CrashlyticsTracker;
import com.syrivan.misc.Log;
import com.syrivan.misc.OrmLiteDatabaseHelper;
import com.syrivan.misc.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorsalio.BSONObject;
import org.dorsalio.BSONReader;
import org.dorsalio.BSONValue;

import ru.evsaria.syrivan.R;

/**
 * Work is requested through the binder returned by onBind; results come back as local broadcasts
 * with LOADER_PROGRESS_ACTION or LOADER_COMPLETE_ACTION, carrying the extras declared below.
 */
public class DestinationLoaderService extends Service {
    // <editor-fold desc="константы">
    public static final String LOADER_PROGRESS_ACTION = "DEST_LOADER_PROGRESS_ACTION";
    /**
     * Step extra is 0 while the pack downloads and 1 while its content is parsed and installed,
     * matching DestinationsLoaderTask.step.
     */
    public static final String LOADER_STEP_EXTRA = "DEST_LOADER_STEP_EXTRA";
    /**
     * Percent runs over the whole job: 0 to 80 during the download step and 80 to 100 during
     * installation, as computed in onProgress.
     */
    public static final String LOADER_PERCENT_EXTRA = "DEST_LOADER_PERCENT_EXTRA";
    /**
     * Byte extras are the task's bytesCurrent and bytesTotal; bytesTotal is the download's
     * Content-Length in both steps, so during installation the counts are parser progress measured
     * against the download size.
     */
    public static final String LOADER_BYTES_CURRENT_EXTRA = "DEST_LOADER_BYTES_CURRENT_EXTRA";
    public static final String LOADER_BYTES_TOTAL_EXTRA = "DEST_LOADER_BYTES_TOTAL_EXTRA";
    public static final String LOADER_DESTINATION_ID_EXTRA = "DEST_LOADER_DESTINATION_ID_EXTRA";

    public static final String LOADER_COMPLETE_ACTION = "DEST_LOADER_COMPLETE_ACTION";
    /**
     * On completion, success is true only when the pack was read and committed (or the removal
     * transaction finished); cancelled reflects the task's flag at completion time and removed is
     * true only for removal tasks.
     */
    public static final String LOADER_SUCCESS_EXTRA = "DEST_LOADER_SUCCESS_EXTRA";
    public static final String LOADER_CANCELLED_EXTRA = "DEST_LOADER_CANCELLED_EXTRA";
    public static final String LOADER_REMOVED_EXTRA = "DEST_LOADER_REMOVED_EXTRA";

    /**
     * Values for Message.what that InternalHandler dispatches; the message objects are
     * ProgressData and CompleteData respectively.
     */
    private static final int MESSAGE_PROGRESS = 0;
    private static final int MESSAGE_COMPLETE = 1;
    // </editor-fold>

    private class DestinationsLoaderTask extends DestinationsTask implements BSONReader.BinaryListener, BSONReader.ProgressListener {

        /**
         * Признак того, что при загрузке используются карты высокого разрешения.
         */
        private boolean useLargeMaps;

        /**
         * Этап загрузки: 0 - скачивание, 1 - установка.
         */
        private int step;
        /**
         * Percent is recomputed on every onProgress call; lastPercent is the value last published,
         * used to throttle notifications and broadcasts. Both are reset to 0 when doLoad switches
         * step.
         */
        private int percent;
        private int lastPercent;
        /**
         * bytesCurrent counts downloaded bytes, including a resumed part of the temp file, during
         * step 0, and bytes reported by BSONReader during step 1; bytesTotal comes from
         * getTotalBytes and is the denominator in both steps.
         */
        private int bytesCurrent;
        private int bytesTotal;
        /**
         * Дата последней модификации пакета.
         */
        private Date lastModifiedDate;
        /**
         * Время последней модификации.
         */
        private long lastModified;

        /**
         * Each DAO is fetched from helper at the start of doLoad, because helper is only acquired
         * for the duration of DestinationsTask.run.
         */
        private Dao<Destination, Integer> destinationDao;
        private Dao<DestinationImage, Integer> destinationImageDao;
        private Dao<PoiImage, Integer> poiImageDao;
        private Dao<Image, Integer> imageDao;
        private Dao<Poi, Integer> poiDao;
        private Dao<Event, Integer> eventDao;
        private Dao<EventDestination, Integer> eventDestinationDao;
        private Dao<EventInterval, Integer> eventIntervalDao;
        private Dao<Info, Integer> infoDao;
        private Dao<PoiDestination, Integer> poiDestinationDao;
        private Dao<PoiCategory, Integer> poiCategoryDao;
        private Dao<Category, Integer> categoryDao;
        private Dao<Route, Integer> routeDao;
        private Dao<RoutePoint, Integer> routePointDao;
        private Dao<RouteCoord, Integer> routeCoordDao;
        private Dao<Visa, Integer> visaDao;
        private Dao<VisaItem, Integer> visaItemDao;

        /**
         * Row for destinationId with its parent chain refreshed in doLoad; it is null when the id
         * is unknown, in which case nothing is downloaded. New child rows are attached to it, and
         * its root supplies the image folder.
         */
        private Destination destination;

        /**
         * Built lazily by updateNotification and reused for the task's lifetime; both are reset to
         * null once the task is cancelled, so later messages carry no notification and the service
         * cancels the shown one.
         */
        private PendingIntent notificationPendingIntent;
        private Notification notification;

        /**
         * useLargeMaps only affects which map tile URL loadDestination stores.
         */
        public DestinationsLoaderTask(int destinationId, boolean useLargeMaps) {
            super(destinationId);
            this.useLargeMaps = useLargeMaps;
        }

        /**
         * In the shown service methods this form is only used to build a probe object for
         * equals-based lookups in the queues, which compare destinationId alone.
         */
        public DestinationsLoaderTask(int destinationId) {
            this(destinationId, false);
        }

        /**
         * Called for each chunk written by downloadFile and, as BSONReader's progress listener,
         * while the pack is parsed; bytes is the size of the latest chunk, not a running total.
         */
        @Override
        public void onProgress(int bytes) {
            // Cancellation is delivered by throwing: the exception is not an IOException, so it
            // escapes downloadFileWithRetry and BSONReader and is caught by doLoad's Throwable
            // handler, ending the task with success false.
            if (isCancelled()) {
                throw new RuntimeException();
            }
            bytesCurrent += bytes;
            switch (step) {
                case 0:
                    // Download maps onto 0..80; for example 5,000,000 of 10,000,000 bytes gives
                    // (int) 40.0 = 40.
                    percent = (int) (bytesCurrent * 80.0 / bytesTotal);
                    break;
                case 1:
                    // Installation maps onto 80..100; for example 2,500,000 parsed bytes against a
                    // 10,000,000-byte pack gives 20 * 0.25 + 80 = 85.
                    percent = (int) (20.0 * bytesCurrent / bytesTotal + 80.0);
                    break;
                default:
                    break;
            }
            // Publishes only after a rise of at least two points: from lastPercent 0, percent 1 is
            // skipped and percent 2 is published, which limits notification updates and broadcasts
            // to about fifty per step.
            if (percent - lastPercent > 1) {
                lastPercent = percent;
                updateNotification(false, false);
                publishProgress(bytes);
            }
        }

        /**
         * Publishes a zeroed progress message before the size is known; percent is still 0 here,
         * so the notification reads as preparing.
         */
        public void onInitialProgress() {
            updateNotification(false, false);
            publishProgress(-1);
        }

        /**
         * Rebuilds the notification from the current step, percent and byte counts; complete and
         * success select the final text. The result is only stored in the notification field and
         * is shown when a progress or completion message reaches the main thread.
         */
        public void updateNotification(boolean complete, boolean success) {
            if (isCancelled()) {
                notification = null;
                notificationPendingIntent = null;
            } else {
                Context context = DestinationLoaderService.this;
                // The request code is destinationId, so each destination gets its own
                // PendingIntent; it opens DestinationInfoActivity for that id.
                if (notificationPendingIntent == null) {
                    Intent intent = new Intent(DestinationLoaderService.this, DestinationInfoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
                    notificationPendingIntent = PendingIntent.getActivity(context, destinationId, intent, 0);
                }
                if (notification == null) {
                    long when = System.currentTimeMillis();
                    notification = new Notification(R.drawable.ic_launcher, null, when);
                }
                boolean autocancel = false;
                // Relies on doLoad having refreshed the parent so its title is loaded; with a
                // parent the title reads "Title (Parent)".
                StringBuilder titleFormat = new StringBuilder(destination.getTitle());
                if (destination.getParent() != null && destination.getParent().getTitle() != null) {
                    titleFormat.append(" ").append("(").append(destination.getParent().getTitle()).append(")");
                }
                String text;
                // Complete wins over progress; otherwise percent 0 shows the preparing text and
                // any other value shows, for example, "42%  -  " followed by the byte text in step
                // 0 or the installing text in step 1.
                if (complete) {
                    text = context.getString(success ? R.string.load_complete_success : R.string.load_complete_error);
                    autocancel = true;
                } else if (percent == 0) {
                    text = context.getString(R.string.preparing);
                } else {
                    text = new StringBuilder().append(percent).append("%  -  ").append(step == 0 ? Utils.formatTextForBytes(bytesCurrent, bytesTotal) : context.getString(R.string.installing)).toString();
                }
                // A fresh builder replaces the earlier notification object each time, keeping only
                // the cached PendingIntent.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(DestinationLoaderService.this);
                notification = notificationBuilder
                        .setContentIntent(notificationPendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setTicker(null)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(titleFormat.toString())
                        .setContentText(text)
                        .build();
                // Only final notifications are auto-cancelled on tap; progress notifications stay
                // until replaced or cancelled through showNotification.
                if (autocancel) {
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                }
            }
        }

        /**
         * Called by BSONReader for each binary value while parsing; imageObj is the enclosing
         * object whose "src" names the image. The bytes are written straight to disk, outside the
         * database transaction that load opens later.
         */
        @Override
        public void onBinary(BSONObject imageObj, String key, byte[] bytes) {
            String rootUrl = destination.getRoot().getUrl();
            String packFolderName = Utils.getPackFolderName(rootUrl);
            // The directory comes from the pack folder name derived from the root destination's
            // URL, so all images of one root share a folder.
            final String imagePath = Utils.getImagePath(getApplicationContext(), packFolderName);

            File dir = new File(imagePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String src = imageObj.getString("src");
            // The file name is the md5 of the image's src, the same value loadImage stores as
            // srcMd5 and removeImage uses to delete the file.
            final File image = new File(imagePath + "/" + Utils.md5(src));
            try {
                OutputStream os = new BufferedOutputStream(new FileOutputStream(image), 8 * 1024);
                try {
                    // The first four bytes of the array are not written; only the rest is stored
                    // as the image file.
                    os.write(bytes, 4, bytes.length - 4);
                } finally {
                    os.close();
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }

        /**
         * The find methods below each return the first matching row or null from queryForFirst;
         * callers treat null as "create a new row".
         */
        private Category findCategoryByStringId(String stringId) throws SQLException {
            QueryBuilder<Category, Integer> qb = categoryDao.queryBuilder();
            qb.where().eq("stringId", stringId);
            return qb.queryForFirst();
        }

        private PoiCategory findPoiCategory(int poiId, int categoryId) throws SQLException {
            QueryBuilder<PoiCategory, Integer> qb = poiCategoryDao.queryBuilder();
            qb.where().eq("poi_id", poiId).and().eq("category_id", categoryId);
            return qb.queryForFirst();
        }

        /**
         * Destination, POI, event and image lookups are global by string id or src, so a row
         * shared with another destination is found and updated rather than duplicated.
         */
        private Destination findDestinationByStringId(String stringId) throws SQLException {
            QueryBuilder<Destination, Integer> qb = destinationDao.queryBuilder();
            qb.where().eq("stringId", stringId);
            return qb.queryForFirst();
        }

        private Image findImageBySrc(String src) throws SQLException {
            QueryBuilder<Image, Integer> qb = imageDao.queryBuilder();
            qb.where().eq("src", src);
            return qb.queryForFirst();
        }

        private DestinationImage findDestinationImage(int destinationId, int imageId) throws SQLException {
            QueryBuilder<DestinationImage, Integer> qb = destinationImageDao.queryBuilder();
            qb.where().eq("destination_id", destinationId).and().eq("image_id", imageId);
            return qb.queryForFirst();
        }

        private EventDestination findEventDestinationByStringId(int eventId, String stringId) throws SQLException {
            QueryBuilder<EventDestination, Integer> qb = eventDestinationDao.queryBuilder();
            qb.where().eq("event_id", eventId).and().eq("stringId", stringId);
            return qb.queryForFirst();
        }

        private PoiImage findPoiImage(int poiId, int imageId) throws SQLException {
            QueryBuilder<PoiImage, Integer> qb = poiImageDao.queryBuilder();
            qb.where().eq("poi_id", poiId).and().eq("image_id", imageId);
            return qb.queryForFirst();
        }

        private PoiDestination findPoiDestination(int poiId, int destinationId) throws SQLException {
            QueryBuilder<PoiDestination, Integer> qb = poiDestinationDao.queryBuilder();
            qb.where().eq("poi_id", poiId).and().eq("destination_id", destinationId);
            return qb.queryForFirst();
        }

        private Poi findPoiByStringId(String stringId) throws SQLException {
            QueryBuilder<Poi, Integer> qb = poiDao.queryBuilder();
            qb.where().eq("stringId", stringId);
            return qb.queryForFirst();
        }

        private Event findEventByStringId(String stringId) throws SQLException {
            QueryBuilder<Event, Integer> qb = eventDao.queryBuilder();
            qb.where().eq("stringId", stringId);
            return qb.queryForFirst();
        }

        /**
         * Info, route and visa lookups are additionally limited to the current destinationId, so
         * equal string ids under different destinations stay separate rows.
         */
        private Info findInfoByStringId(String stringId) throws SQLException {
            QueryBuilder<Info, Integer> qb = infoDao.queryBuilder();
            qb.where().eq("stringId", stringId).and().eq("destination_id", destinationId);
            return qb.queryForFirst();
        }

        private Route findRouteByStringId(String stringId) throws SQLException {
            QueryBuilder<Route, Integer> qb = routeDao.queryBuilder();
            qb.where().eq("stringId", stringId).and().eq("destination_id", destinationId);
            return qb.queryForFirst();
        }

        private Visa findVisaByType(String type) throws SQLException {
            QueryBuilder<Visa, Integer> qb = visaDao.queryBuilder();
            qb.where().eq("type", type).and().eq("destination_id", destinationId);
            return qb.queryForFirst();
        }

        private VisaItem findVisaItemByStringId(String stringId, int visaId) throws SQLException {
            QueryBuilder<VisaItem, Integer> qb = visaItemDao.queryBuilder();
            qb.where().eq("stringId", stringId).and().eq("visa_id", visaId);
            return qb.queryForFirst();
        }

        /**
         * Copies one waypoint into the caller's reused RoutePoint and writes it; the POI reference
         * resolves only if that POI was already stored, which loadDestination ensures by loading
         * POIs before routes.
         */
        private void loadRoutePoint(BSONObject waypoint, RoutePoint routePoint) throws SQLException {
            routePoint.setPosition(waypoint.getInt("pos"));
            routePoint.setType(waypoint.getString("type"));
            routePoint.setPoi(findPoiByStringId(waypoint.getString("id")));
            routePoint.setTitle(waypoint.getString("title"));
            routePoint.setDescription(waypoint.getString("description"));
            routePoint.setLat(waypoint.getDouble("lat"));
            routePoint.setLng(waypoint.getDouble("long"));
            routePoint.setDistance(waypoint.getDouble("distance"));
            routePoint.setDuration(waypoint.getDouble("duration"));

            // The caller sets id 0 before each call, so createOrUpdate inserts a new row instead
            // of overwriting the previous point.
            routePointDao.createOrUpdate(routePoint);
        }

        /**
         * The coordinates array is flat, alternating latitude and longitude: [55.7, 37.6, 55.8,
         * 37.7] produces two RouteCoord rows.
         */
        private void loadRouteCoords(BSONObject coordinates, Route route) throws SQLException {
            RouteCoord routeCoord = new RouteCoord();
            routeCoord.setRoute(route);
            BSONValue[] coords = coordinates.getAsArray();
            for (int i = 0; i < coords.length; i = i + 2) {
                double lat = coords[i].getDouble();
                double lng = coords[i + 1].getDouble();

                // One RouteCoord object is reused for every pair; resetting its id to 0 makes each
                // createOrUpdate insert a new row.
                routeCoord.setId(0);
                routeCoord.setLat(lat);
                routeCoord.setLng(lng);
                routeCoordDao.createOrUpdate(routeCoord);
            }
        }

        /**
         * Upserts a route of the current destination by string id, then replaces its waypoints and
         * coordinates wholesale.
         */
        private Route loadRoute(BSONObject routeObj) throws SQLException {
            Route route = findRouteByStringId(routeObj.getString("id"));
            if (route == null) {
                route = new Route();
                route.setStringId(routeObj.getString("id"));
                route.setDestination(destination);
            }
            route.setTitle(routeObj.getString("title"));
            route.setType(routeObj.getString("type"));
            route.setDescription(routeObj.getString("description"));
            route.setDescriptionFull(routeObj.getString("full_description"));
            route.setHasPath(routeObj.getBoolean("has_path"));
            route.setThumb(loadImage(routeObj.getObject("thumb")));
            route.setImage(loadImage(routeObj.getObject("image")));

            // The route must be written first so a new route has an id for the deletes and for the
            // child rows that reference it.
            routeDao.createOrUpdate(route);

            // удаляем прежние точки маршрута и координаты
            routeDao.executeRaw("delete from m2_route_point where route_id = ?", String.valueOf(route.getId()));
            routeDao.executeRaw("delete from m2_route_coord where route_id = ?", String.valueOf(route.getId()));

            // добавляем новые
            if (routeObj.contains("waypoints")) {
                // One RoutePoint instance is reused for all waypoints; its id is zeroed per
                // iteration so each waypoint is inserted as a new row.
                RoutePoint routePoint = new RoutePoint();
                routePoint.setRoute(route);
                for (BSONValue waypoint : routeObj.getObject("waypoints").getAsArray()) {
                    routePoint.setId(0);
                    loadRoutePoint(waypoint.getObject(), routePoint);
                }
            }

            // добавляем координаты
            if (routeObj.contains("coordinates")) {
                loadRouteCoords(routeObj.getObject("coordinates"), route);
            }

            return route;
        }

        /**
         * Upserts an info item scoped to the current destination; fields absent from the object
         * keep their stored values.
         */
        private Info loadInfo(BSONObject infoObj) throws SQLException {
            Info info = findInfoByStringId(infoObj.getString("id"));
            if (info == null) {
                info = new Info();
                info.setStringId(infoObj.getString("id"));
                info.setDestination(destination);
            }

            if (infoObj.contains("title")) {
                info.setTitle(infoObj.getString("title"));
            }
            if (infoObj.contains("value")) {
                info.setValue(infoObj.getString("value"));
            }
            if (infoObj.contains("type")) {
                info.setType(infoObj.getString("type"));
            }
            if (infoObj.contains("short_value")) {
                info.setShortValue(infoObj.getString("short_value"));
            }

            infoDao.createOrUpdate(info);

            return info;
        }

        /**
         * Upserts an event by global string id and moves it to the current destination, then
         * refreshes its destination links and replaces all its intervals.
         */
        private Event loadEvent(BSONObject eventObj) throws SQLException {
            Event event;
            String stringId = eventObj.getString("id");
            event = findEventByStringId(stringId);
            if (event == null) {
                event = new Event();
                event.setStringId(stringId);
            }
            event.setDestination(destination);

            if (eventObj.contains("mts")) {
                event.setMts(eventObj.getBoolean("mts"));
            }
            if (eventObj.contains("editorsChoice")) {
                // Stored as a string, so only the exact text "true" sets the flag.
                event.setEditorsChoice("true".equals(eventObj.getString("editorsChoice")));
            }
            if (eventObj.contains("title")) {
                event.setTitle(eventObj.getString("title"));
            }
            if (eventObj.contains("description")) {
                event.setDescription(eventObj.getString("description"));
            }
            if (eventObj.contains("description")) {
                event.setDescription(eventObj.getString("description"));
            }
            if (eventObj.contains("site")) {
                event.setSite(eventObj.getString("site"));
            }
            if (eventObj.contains("where") && eventObj.getObject("where").contains("precisePlace")) {
                event.setPrecisePlace(eventObj.getObject("where").getString("precisePlace"));
            }
            if (eventObj.contains("thumb")) {
                event.setThumb(loadImage(eventObj.getObject("thumb")));
            }
            if (eventObj.contains("image")) {
                event.setImage(loadImage(eventObj.getObject("image")));
            }

            // The event is written before links and intervals because both reference its id, which
            // a new event only gets on create.
            eventDao.createOrUpdate(event);

            if (eventObj.contains("where") && eventObj.getObject("where").contains("destinations")) {
                for (BSONValue eventDestination : eventObj.getObject("where").getObject("destinations").getAsArray()) {
                    loadEventDestination(eventDestination.getObject().getObject("destination"), event);
                }
            }

            // Intervals have no identity of their own, so they are deleted and recreated from
            // "when" on every load.
            deleteEventIntervals(event);

            if (eventObj.contains("when")) {
                for (BSONValue interval : eventObj.getObject("when").getAsArray()) {
                    loadEventInterval(interval.getObject(), event);
                }
            }

            return event;
        }

        /**
         * Categories are created on demand by string id; a POI–category link is created only if
         * that pair is not already stored, so repeated loads add no duplicates.
         */
        private void loadPoiCategory(String cat, Poi poi) throws SQLException {
            Category category = findCategoryByStringId(cat);
            if (category == null) {
                category = new Category();
                category.setStringId(cat);

                categoryDao.create(category);
            }
            PoiCategory poiCategory = findPoiCategory(poi.getId(), category.getId());
            if (poiCategory == null) {
                poiCategory = new PoiCategory();
                poiCategory.setCategory(category);
                poiCategory.setPoi(poi);

                poiCategoryDao.create(poiCategory);
            }
        }

        /**
         * Upserts a POI by global string id, reassigns it to the current destination, and then
         * links it to that destination and its parent, its gallery images and its categories.
         */
        private Poi loadPoi(BSONObject poiObj, boolean mainPoi) throws SQLException {
            Poi poi;
            poi = findPoiByStringId(poiObj.getString("id"));
            if (poi == null) {
                poi = new Poi();
                poi.setStringId(poiObj.getString("id"));
            }
            poi.setDestination(destination);
            // The mainPoi argument is stored through setMegafon; the only shown caller,
            // loadDestination, passes false.
            poi.setMegafon(mainPoi);

            if (poiObj.contains("title")) {
                poi.setTitle(Utils.escapeString(poiObj.getString("title")));
            }
            if (poiObj.contains("title_native")) {
                poi.setTitleNative(Utils.escapeString(poiObj.getString("title_native")));
            }
            if (poiObj.contains("editors_choice")) {
                poi.setEditorsChoice("true".equals(poiObj.getString("editors_choice")));
            }
            if (poiObj.contains("description")) {
                poi.setDescription(Utils.escapeString(poiObj.getString("description")));
            }
            if (poiObj.contains("address")) {
                poi.setAddress(poiObj.getString("address"));
            }
            // Two spellings are accepted for working hours and for the website; the first key wins
            // when both are present.
            if (poiObj.contains("working_hours")) {
                poi.setWorkingHours(poiObj.getString("working_hours"));
            } else if (poiObj.contains("workingHours")) {
                poi.setWorkingHours(poiObj.getString("workingHours"));
            }
            if (poiObj.contains("website_url")) {
                poi.setWebsiteUrl(poiObj.getString("website_url"));
            } else if (poiObj.contains("site")) {
                poi.setWebsiteUrl(poiObj.getString("site"));
            }
            if (poiObj.contains("price")) {
                poi.setPrice(poiObj.getString("price"));
            }
            // A "geo" object must carry zoom, lat and long together; the longitude key is "long".
            if (poiObj.contains("geo")) {
                poi.setZoom(poiObj.getObject("geo").getInt("zoom"));
                poi.setLat(poiObj.getObject("geo").getDouble("lat"));
                poi.setLng(poiObj.getObject("geo").getDouble("long"));
            }
            if (poiObj.contains("icon")) {
                // The icon becomes the POI's main image but, with linkToPoi false, gets no
                // PoiImage row; only gallery images are linked.
                poi.setImage(loadImageForPoi(poiObj.getObject("icon"), poi, false));
            }

            // The POI is saved before linking so a new POI has an id for the link rows.
            poiDao.createOrUpdate(poi);

            loadPoiDestination(poi, destination);
            // Linking to the parent as well lets the POI appear under the parent destination;
            // loadPoiDestination skips pairs that already exist.
            if (destination.getParent() != null) {
                loadPoiDestination(poi, destination.getParent());
            }

            if (poiObj.contains("gallery")) {
                for (BSONValue image : poiObj.getObject("gallery").getAsArray()) {
                    loadImageForPoi(image.getObject().getObject("image"), poi, true);
                }
            }

            if (poiObj.contains("categories")) {
                for (BSONValue c : poiObj.getObject("categories").getAsArray()) {
                    loadPoiCategory(c.getString(), poi);
                }
            }

            return poi;
        }

        /**
         * Upserts a link between an event and a destination given by string id, unique per event
         * and string id.
         */
        private void loadEventDestination(BSONObject destinationObj, Event event) throws SQLException {
            EventDestination eventDestination = findEventDestinationByStringId(event.getId(), destinationObj.getString("id"));
            if (eventDestination == null) {
                eventDestination = new EventDestination();
                eventDestination.setEvent(event);
                eventDestination.setStringId(destinationObj.getString("id"));
                // The target destination is resolved only when the link is created; it stays null
                // if no destination row with that string id exists yet.
                eventDestination.setDestination(findDestinationByStringId(destinationObj.getString("id")));
            }
            if (destinationObj.contains("title")) {
                eventDestination.setTitle(destinationObj.getString("title"));
            }

            eventDestinationDao.createOrUpdate(eventDestination);
        }

        /**
         * Deletes by raw SQL on m2_event_interval; the event must already have its id.
         */
        private void deleteEventIntervals(Event event) throws SQLException {
            eventIntervalDao.executeRaw("delete from m2_event_interval where event_id = ?", String.valueOf(event.getId()));
        }

        /**
         * Times arrive in seconds and are stored as Dates in milliseconds: sinceDate 1000000000
         * becomes new Date(1000000000000).
         */
        private EventInterval loadEventInterval(BSONObject intervalObj, Event event) throws SQLException {
            EventInterval interval = new EventInterval();
            interval.setEvent(event);

            if (intervalObj.contains("sinceDate")) {
                interval.setSinceDate(new Date(intervalObj.getLong("sinceDate") * 1000));
            }
            if (intervalObj.contains("untilDate")) {
                interval.setUntilDate(new Date(intervalObj.getLong("untilDate") * 1000));
            }
            if (intervalObj.contains("indeterminate")) {
                interval.setIndeterminate(intervalObj.getBoolean("indeterminate"));
            }

            eventIntervalDao.create(interval);

            return interval;
        }

        /**
         * Links an image to the current destination once; an existing pair is returned without
         * writing.
         */
        private DestinationImage
        loadDestinationImage(Image image) throws SQLException {
            DestinationImage destinationImage;
            destinationImage = findDestinationImage(destination.getId(), image.getId());
            if (destinationImage == null) {
                destinationImage = new DestinationImage();
                destinationImage.setDestination(destination);
                destinationImage.setImage(image);

                destinationImageDao.create(destinationImage);
            }

            return destinationImage;
        }

        /**
         * Links an image to a POI once per pair, returning the existing link if present.
         */
        private PoiImage loadPoiImage(Poi poi, Image image) throws SQLException {
            PoiImage poiImage;
            poiImage = findPoiImage(poi.getId(), image.getId());
            if (poiImage == null) {
                poiImage = new PoiImage();
                poiImage.setPoi(poi);
                poiImage.setImage(image);

                poiImageDao.create(poiImage);
            }
            return poiImage;
        }

        /**
         * Links a POI to a destination once per pair; called for the current destination and its
         * parent.
         */
        private PoiDestination loadPoiDestination(Poi poi, Destination dest) throws SQLException {
            PoiDestination poiDestination;
            poiDestination = findPoiDestination(poi.getId(), dest.getId());
            if (poiDestination == null) {
                poiDestination = new PoiDestination();
                poiDestination.setPoi(poi);
                poiDestination.setDestination(dest);

                poiDestinationDao.create(poiDestination);
            }
            return poiDestination;
        }

        /**
         * Upserts one visa document line, unique per visa and string id; only the text is updated
         * on an existing row.
         */
        private void loadVisaItem(String stringId, String text, Visa visa) throws SQLException {
            VisaItem visaItem;
            visaItem = findVisaItemByStringId(stringId, visa.getId());
            if (visaItem == null) {
                visaItem = new VisaItem();
                visaItem.setStringId(stringId);
                visaItem.setVisa(visa);
            }
            visaItem.setText(text);

            visaItemDao.createOrUpdate(visaItem);
        }

        /**
         * Returns the "historical_ids" strings in array order, or null when the key is absent so
         * the caller can skip the lookup.
         */
        private String[] extractDestinationOldIds(BSONObject destinationObj) throws SQLException {
            String[] destOldIds;
            if (destinationObj.contains("historical_ids")) {
                BSONValue[] values = destinationObj.getObject("historical_ids").getAsArray();
                destOldIds = new String[values.length];
                int k = 0;
                for (BSONValue value : values) {
                    destOldIds[k++] = value.getString();
                }
            } else {
                destOldIds = null;
            }
            return destOldIds;
        }

        /**
         * Returns the first destination found, checking old ids in array order; null if none
         * matches.
         */
        private Destination findDestinationByIds(String[]destOldIds) throws SQLException {
            Destination destination = null;
            for (String oldId : destOldIds) {
                destination = findDestinationByStringId(oldId);
                if (destination != null) {
                    break;
                }
            }
            return destination;
        }

        /**
         * Модифицирует данные о дочерних сущностях в базе данных.
         *
         * <p>Поиск по "id". Если не найдено, поиск по "historical_ids".
         * Если и там не найдено, создание новой сущности.
         * Если найдено изменение его id.
         * Созданным сущностям проставляются id'шники, найденным меняются.
         */
        private void updateDestination(BSONObject destinationObj) throws SQLException {
            // Example: an object with id "b" and historical_ids ["a"], where only a row with
            // stringId "a" exists, finds that row and renames it to "b"; an unmatched object
            // creates a child of the current destination.
            Destination dest = findDestinationByStringId(destinationObj.getString("id"));
            if (dest == null) {
                String[] destOldIds = extractDestinationOldIds(destinationObj);
                if (destOldIds != null) {
                    dest = findDestinationByIds(destOldIds);
                }
                if (dest == null) {
                    dest = new Destination();
                    dest.setTitle(destinationObj.getString("title"));
                    dest.setUrl(destinationObj.getString("url"));
                    dest.setStringId(destinationObj.getString("id"));
                    // New child destinations get only title, url and string id; their content
                    // comes from their own pack load.
                    dest.setParent(destination);

                    destinationDao.create(dest);
                } else {
                    if (!dest.getStringId().equals(destinationObj.getString("id"))) {
                        dest.setStringId(destinationObj.getString("id"));

                        destinationDao.update(dest);
                    }
                }
            }
        }

        /**
         * Upserts the visa of the given type for the current destination, then its document lines.
         */
        private void loadVisa(BSONObject visaObj) throws SQLException {
            Visa visa = findVisaByType(visaObj.getString("visa_type"));
            if (visa == null) {
                visa = new Visa();
                visa.setDestination(destination);
                visa.setType(visaObj.getString("visa_type"));
            }
            visa.setForRussian(visaObj.getString("necessary_for_russians"));
            visa.setNote(visaObj.getString("visa_note"));
            visa.setMaking(visaObj.getString("visa_making"));
            if (visaObj.contains("visa_price")) {
                visa.setPrice(visaObj.getString("visa_price"));
            }
            if (visaObj.contains("visa_price_currency")) {
                visa.setPriceCurr(visaObj.getString("visa_price_currency"));
            }

            visaDao.createOrUpdate(visa);

            if (visaObj.contains("documents")) {
                // Documents have no ids in the pack, so their position is used: the first document
                // gets string id "0", the second "1", and a reload overwrites texts by position.
                int k = 0;
                for (BSONValue doc : visaObj.getObject("documents").getAsArray()) {
                    loadVisaItem(String.valueOf(k++), doc.getString(), visa);
                }
            }
        }

        private Image loadImage(BSONObject imageObj) throws SQLException {
            Image image = null;
            if (imageObj != null && imageObj.contains("src")) {
                image = findImageBySrc(imageObj.getString("src"));
                if (image == null) {
                    image = new Image();
                }
                image.setTitle(imageObj.getString("title"));
                image.setCopyright(imageObj.getString("copyright"));
                image.setSrc(imageObj.getString("src"));
                image.setSrcMd5(Utils.md5(imageObj.getString("src")));
                // The folder name is taken from the root destination and later used by removeImage
                // to locate the file.
                image.setFolderName(destination.getRoot().getFolderName());

                imageDao.createOrUpdate(image);
            }
            return image;
        }

        /**
         * Gallery images (linkToPoi true) get a PoiImage row; the POI must already be saved so its
         * id is set.
         */
        private Image loadImageForPoi(BSONObject imageObj, Poi poi, boolean linkToPoi) throws SQLException {
            Image image;
            image = loadImage(imageObj);
            if (linkToPoi) {
                loadPoiImage(poi, image);
            }

            return image;
        }

        /**
         * Every call links the image to the current destination, so only gallery images should be
         * passed.
         */
        private Image loadImageForDestination(BSONObject imageObj) throws SQLException {
            Image image;
            image = loadImage(imageObj);
            loadDestinationImage(image);

            return image;
        }

        /**
         * Writes the destination's own fields, marks it loaded with the pack's modification date,
         * then loads each child section present in the pack.
         */
        private void loadDestination(BSONObject contentObj) throws SQLException {
            if (contentObj.contains("title_native")) {
                destination.setTitleNative(contentObj.getString("title_native"));
            }
            if (contentObj.contains("headline")) {
                destination.setHeadline(contentObj.getString("headline"));
            }
            if (contentObj.contains("geo")) {
                destination.setLat(contentObj.getObject("geo").getDouble("lat"));
                destination.setLng(contentObj.getObject("geo").getDouble("long"));
            }
            if (contentObj.contains("description")) {
                destination.setDescription(contentObj.getString("description"));
            }
            if (contentObj.contains("type")) {
                destination.setType(contentObj.getString("type"));
            }
            if (contentObj.contains("map")) {
                // High-resolution tiles are used only when requested and available; otherwise the
                // standard "tiles" URL, and with neither key the map URL is left unchanged.
                if (useLargeMaps && contentObj.getObject("map").contains("tiles2x")) {
                    destination.setMapUrl(contentObj.getObject("map").getString("tiles2x"));
                } else if (contentObj.getObject("map").contains("tiles")) {
                    destination.setMapUrl(contentObj.getObject("map").getString("tiles"));
                }
            }
            destination.setLoaded(true);
            destination.setLastModifiedDate(lastModifiedDate);
            destination.setNeedToUpdate(false);

            // Saved before the child sections so a failure later in the transaction rolls this
            // back too.
            destinationDao.update(destination);

            if (contentObj.contains("gallery")) {
                Log.i("start load GALLERY");
                for (BSONValue image : contentObj.getObject("gallery").getAsArray()) {
                    loadImageForDestination(image.getObject().getObject("image"));
                }
                Log.i("end load GALLERY");
            }

            if (contentObj.contains("top")) {
                Log.i("start load POI");
                for (BSONValue poi : contentObj.getObject("top").getAsArray()) {
                    loadPoi(poi.getObject().getObject("poi"), false);
                }
                Log.i("end load POI");
            }

            // Child destinations are updated before events so loadEventDestination can resolve
            // links to destinations created by this pack.
            if (contentObj.contains("destinations")) {
                Log.i("start update destinations");
                for (BSONValue dest : contentObj.getObject("destinations").getAsArray()) {
                    updateDestination(dest.getObject().getObject("destination"));
                }
                Log.i("end update destinations");
            }

            if (contentObj.contains("events")) {
                Log.i("start load EVENT");
                for (BSONValue event : contentObj.getObject("events").getAsArray()) {
                    loadEvent(event.getObject().getObject("event"));
                }
                Log.i("end load EVENT");
            }

            if (contentObj.contains("info")) {
                Log.i("start load INFO");
                for (BSONValue info : contentObj.getObject("info").getAsArray()) {
                    loadInfo(info.getObject().getObject("item"));
                }
                Log.i("end load INFO");
            }

            if (contentObj.contains("visas")) {
                for (BSONValue visa : contentObj.getObject("visas").getAsArray()) {
                    loadVisa(visa.getObject().getObject("visa"));
                }
            }

            if (contentObj.contains("routes")) {
                Log.i("start load ROUTE");
                for (BSONValue route : contentObj.getObject("routes").getAsArray()) {
                    loadRoute(route.getObject());
                }
                Log.i("end load ROUTE");
            }
        }

        /**
         * Everything loadDestination writes is in one transaction, so any SQLException or runtime
         * error rolls the whole pack back and propagates to doLoad.
         */
        private void load(final BSONObject contentObj) throws SQLException {
            TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    Log.i("begin load into DB");
                    loadDestination(contentObj);
                    Log.i("end load into DB");
                    return null;
                }
            });
            Log.i("commit into DB");
        }

        /**
         * The temp file lives in the data path under the md5 of the URL, so a retry or a later
         * load of the same URL finds the same partial file.
         */
        private String getCachedFileName(String url) {
            return Utils.getDataPath(DestinationLoaderService.this) + "/" + Utils.md5(url) + ".temp";
        }

        /**
         * Called only after a successful install; a failed or cancelled load keeps the file for
         * resuming.
         */
        private void deleteCachedFile(String url) {
            String fileName = getCachedFileName(url);
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        /**
         * Issues a plain request only to read Content-Length and Last-Modified, then disconnects
         * without reading the body. Any status other than 200 throws IOException, which is not
         * retried and fails the load.
         */
        private void getTotalBytes(String url) throws IOException, MalformedURLException {
            URL packUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) packUrl.openConnection();
            connection.setReadTimeout(5 * 1000);
            connection.setConnectTimeout(10 * 1000);
            try {
                int rc = connection.getResponseCode();
                if (rc != HttpURLConnection.HTTP_OK) {
                    throw new IOException("server error with code " + rc);
                }
                // getContentLength is an int, so bytesTotal also bounds the int bytesCurrent used
                // for progress.
                bytesTotal = connection.getContentLength();
                lastModified = connection.getLastModified();
                lastModifiedDate = new Date(lastModified);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Retries immediately, with no delay, on any IOException from downloadFile; other
         * exceptions pass through at once. After maxAttempt failures (10 from doLoad) a plain
         * IOException is thrown.
         */
        private InputStream downloadFileWithRetry(String url, int maxAttempt) throws IOException, MalformedURLException {
            int attempt = 0;
            while (attempt < maxAttempt) {
                try {
                    return downloadFile(url);
                } catch (IOException e) {
                    Log.e(e);
                    attempt++;
                    Log.i("retry " + attempt);
                }
            }
            throw new IOException();
        }

        /**
         * Downloads the pack into the temp file, resuming a recent partial file, and returns a
         * stream over the complete file.
         */
        private InputStream downloadFile(String url) throws IOException, MalformedURLException {
            Log.i("download file: " + url);
            String fileName = getCachedFileName(url);
            File file = new File(fileName);
            bytesCurrent = 0;
            // недавно скачанный кусок файла докачиваем
            if (file.exists() && new Date().getTime() - file.lastModified() < 5 * 60 * 1000) {
                bytesCurrent = (int) file.length();
            }
            // When the cached file is already as long as bytesTotal, no request is made and the
            // file is used as is.
            if (bytesCurrent < bytesTotal) {
                URL packUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) packUrl.openConnection();
                connection.setReadTimeout(5 * 1000);
                connection.setConnectTimeout(10 * 1000);
                // Example: with 4,000,000 bytes already on disk the header reads "bytes=4000000-",
                // and the first progress report starts from 40 percent of a 10,000,000-byte pack.
                if (bytesCurrent > 0) {
                    connection.setRequestProperty("Range", "bytes=" + bytesCurrent + "-");
                }
                try {
                    int rc = connection.getResponseCode();
                    // This throws RuntimeException rather than IOException, so
                    // downloadFileWithRetry does not retry it and the load ends.
                    if (rc != HttpURLConnection.HTTP_OK && rc != HttpURLConnection.HTTP_PARTIAL) {
                        throw new RuntimeException("server error with code " + rc);
                    }
                    // A server that ignores Range answers 200 with the whole file, which starts anew.
                    if (rc == HttpURLConnection.HTTP_OK) {
                        bytesCurrent = 0;
                    }
                    byte[] buff = new byte[4096];
                    // Appends when resuming; after a 200 answer bytesCurrent is 0 and the file is
                    // truncated.
                    OutputStream fileOutput = new FileOutputStream(file, bytesCurrent > 0);
                    try {
                        InputStream inputStream = new BufferedInputStream(connection.getInputStream());

                        try {
                            int l;
                            while ((l = inputStream.read(buff)) != -1) {
                                fileOutput.write(buff, 0, l);
                                // Progress is reported after each chunk is written, so a
                                // cancellation that throws here leaves the file intact for a later
                                // resume.
                                onProgress(l);
                            }
                        } finally {
                            inputStream.close();
                        }
                    } finally {
                        fileOutput.close();
                    }
                } finally {
                    connection.disconnect();
                }
            }

            // The caller closes this stream after parsing.
            return new FileInputStream(file);
        }

        /**
         * Runs the whole load on the worker thread and returns true only if the pack was
         * downloaded, parsed and committed; every failure, including cancellation, is logged and
         * yields false.
         */
        public boolean doLoad() {
            boolean success = false;
            try {
                destinationDao = helper.getDao(Destination.class);
                destinationImageDao = helper.getDao(DestinationImage.class);
                poiImageDao = helper.getDao(PoiImage.class);
                imageDao = helper.getDao(Image.class);
                poiDao = helper.getDao(Poi.class);
                eventDao = helper.getDao(Event.class);
                eventDestinationDao = helper.getDao(EventDestination.class);
                eventIntervalDao = helper.getDao(EventInterval.class);
                infoDao = helper.getDao(Info.class);
                poiDestinationDao = helper.getDao(PoiDestination.class);
                poiCategoryDao = helper.getDao(PoiCategory.class);
                categoryDao = helper.getDao(Category.class);
                routeDao = helper.getDao(Route.class);
                routePointDao = helper.getDao(RoutePoint.class);
                routeCoordDao = helper.getDao(RouteCoord.class);
                visaDao = helper.getDao(Visa.class);
                visaItemDao = helper.getDao(VisaItem.class);

                // queryForId returns null for an unknown id, which skips the download and leaves
                // success false.
                destination = destinationDao.queryForId(destinationId);
                Destination dest = destination;
                // Refreshes each ancestor so titles, URLs and the root used by updateNotification,
                // onBinary and loadImage are loaded, not just their ids.
                while (dest != null) {
                    destinationDao.refresh(dest.getParent());
                    dest = dest.getParent();
                }
                if (destination != null) {

                    String url = destination.getUrl();
                    // Sent before any network access so clients see the task start even if
                    // getTotalBytes blocks.
                    onInitialProgress();
                    step = 0;
                    lastPercent = 0;
                    percent = 0;
                    getTotalBytes(url);
                    // The same URL is the temp file key; ten attempts cover repeated network
                    // failures, each resuming from the partial file.
                    InputStream is = new BufferedInputStream(downloadFileWithRetry(destination.getUrl(), 10), 8 * 1024);
                    // Switching to step 1 restarts the counters so onProgress maps parser progress
                    // onto 80..100.
                    step = 1;
                    lastPercent = 0;
                    percent = 0;
                    bytesCurrent = 0;
                    try {
                        // BSONReader.read completes, calling onBinary and onProgress, before load
                        // runs, so images are on disk before the database transaction begins; this
                        // task serves as both listeners.
                        load(BSONReader.read(is, this, this));
                        // Only reached after a successful commit, so the cached pack is removed
                        // only when its content is installed.
                        deleteCachedFile(url);
                        success = true;
                    } finally {
                        is.close();
                    }
                }
            } catch (Throwable e) {
                Log.e(e);
            }
            return success;
        }

        /**
         * Runs inside DestinationsTask.run, so helper is valid throughout.
         */
        @Override
        public void doRun() {
            boolean success = doLoad();
            complete(success);
        }

        private void complete(boolean success) {
            // An unknown destination leaves no notification to build; the null one removes the
            // queued one.
            if (destination != null) {
                updateNotification(true, success);
            }
            // The CompleteData message carries the final notification, or null when the task was
            // cancelled or no destination was found, so the main thread replaces or cancels the
            // shown one.
            handler.obtainMessage(MESSAGE_COMPLETE, new CompleteData(destinationId, success, isCancelled(), false, notification)).sendToTarget();
            // Only successful, uncancelled loads are reported through CrashlyticsTracker.
            if (success && !isCancelled()) {
                CrashlyticsTracker.sendDownloadDestination(destination);
            }
        }

        /**
         * -1 marks the initial message, sent with all counters zero; otherwise the current step,
         * percent and byte counts are posted with the current notification.
         */
        private void publishProgress(int bytes) {
            if (bytes == -1) {
                handler.obtainMessage(MESSAGE_PROGRESS, new ProgressData(0, 0, 0, 0, destinationId, notification)).sendToTarget();
            } else {
                handler.obtainMessage(MESSAGE_PROGRESS, new ProgressData(step, percent, bytesCurrent, bytesTotal, destinationId, notification)).sendToTarget();
            }
        }
    }

    /**
     * Removes a destination's downloaded content and that of its active child destinations inside
     * one transaction, deleting image files as their rows go; it posts only a completion message
     * with no notification.
     */
    private class DestinationsRemoverTask extends DestinationsTask {
        private Dao<Destination, Integer> destinationDao;
        private Dao<DestinationLink, Integer> destinationLinkDao;
        private Dao<Image, Integer> imageDao;
        private Dao<Poi, Integer> poiDao;
        private Dao<PoiDestination, Integer> poiDestinationDao;

        public DestinationsRemoverTask(int destinationId) {
            super(destinationId);
        }

        /**
         * Children are destinations whose DestinationLink row has this parent and active true; on
         * SQL error the list is empty and removal continues for the parent alone.
         */
        private List<Destination> findAllChildDestinations(int parentId) {
            List<Destination> result;
            try {
                QueryBuilder<DestinationLink, Integer> subQb = destinationLinkDao.queryBuilder();
                subQb.selectColumns("child_id");
                subQb.where().eq("parent_id", parentId).and().eq("active", true);

                QueryBuilder<Destination, Integer> qb = destinationDao.queryBuilder();
                qb.where().in("id", subQb);
                result = qb.query();
            } catch (SQLException e) {
                Log.e(e);
                result = Collections.emptyList();
            }
            return result;
        }

        /**
         * Ids arrive as strings from raw queries; a null column or non-numeric text makes parseInt
         * throw NumberFormatException and the id is skipped. An id with no image row is also
         * skipped.
         */
        private void removeImage(String imageIdStr) throws SQLException {
            int imageId;
            try {
                imageId = Integer.parseInt(imageIdStr);
            } catch (NumberFormatException e) {
                return; // ignore
            }
            Image image = imageDao.queryForId(imageId);
            if (image != null) {
                // The file path is rebuilt from the stored folder name and src md5, the same pair
                // recorded when the image was loaded.
                String imageFileName = Utils.getImagePath(getApplicationContext(), image.getFolderName()) + "/" + image.getSrcMd5();
                new File(imageFileName).delete();
                imageDao.delete(image);
            }
        }

        /**
         * Deletes only info rows of this destination, not of its children.
         */
        private void removeDestinationInfo() throws SQLException {
            int c;
            // executeRaw runs the given SQL on the DAO's connection, so any of these DAOs can
            // issue statements for other tables.
            c = poiDestinationDao.executeRaw("delete from m2_info where destination_id = ?",String.valueOf(destinationId));
            Log.i("delete from m2_info = " + c);
        }

        /**
         * Deletes run from leaf to parent: item states and items are matched through joins on
         * m2_visa, so deleting visas first would leave nothing to match.
         */
        private void removeVisas() throws SQLException {
            int c;
            c = poiDestinationDao.executeRaw("delete from m2_visa_item_state where exists(select v.id from m2_visa v join m2_visa_item vi on v.id = vi.visa_id where vi.id = visaItem_id and v.destination_id = ?)",String.valueOf(destinationId));
            Log.i("delete from m2_visa_item_state = " + c);

            c = poiDestinationDao.executeRaw("delete from m2_visa_item where exists(select v.id from m2_visa v where v.id = visa_id and v.destination_id = ?)",String.valueOf(destinationId));
            Log.i("delete from m2_visa_item = " + c);

            c = poiDestinationDao.executeRaw("delete from m2_visa where destination_id = ?",String.valueOf(destinationId));
            Log.i("delete from m2_visa = " + c);

        }

        /**
         * Image ids are read before the events are deleted, since they come from the event rows;
         * intervals are deleted before events because they are matched through m2_event.
         */
        private void removeDestinationEvents() throws SQLException {
            int c;

            GenericRawResults<String[]> eventImages = poiDao.queryRaw("select e.image_id, e.thumb_id from m2_event e where e.destination_id = ?", String.valueOf(destinationId));

            for (String[] image : eventImages.getResults()) {
                removeImage(image[0]);
                removeImage(image[1]);
            }

            c = poiDestinationDao.executeRaw("delete from m2_event_interval where exists (select e.id from m2_event e where e.id = m2_event_interval.event_id and e.destination_id = ?)", String.valueOf(destinationId));
            Log.i("delete from m2_event_interval = " + c);

            // This deletes links pointing at this destination, not the links owned by the deleted
            // events.
            c = poiDestinationDao.executeRaw("delete from m2_event_destination where destination_id = ?", String.valueOf(destinationId));
            Log.i("delete from m2_event_destination = " + c);

            c = poiDestinationDao.executeRaw("delete from m2_event where destination_id = ?", String.valueOf(destinationId));
            Log.i("delete from m2_event = " + c);
        }

        /**
         * Image ids are read first, then POIs linked to this destination are deleted, then links
         * whose POI no longer exists anywhere; the order matters because the POI delete finds POIs
         * through those links.
         */
        private void removeDestinationPois() throws SQLException {
            int c;

            GenericRawResults<String[]> poiImages = poiDao.queryRaw("select p.image_id from m2_poi p join m2_poi_destination pd on pd.poi_id = p.id where pd.destination_id = ?", String.valueOf(destinationId));

            for (String[] image : poiImages.getResults()) {
                removeImage(image[0]);
            }

            c = poiDestinationDao.executeRaw("delete from m2_poi where exists (select pd.id from m2_poi_destination pd where pd.poi_id = m2_poi.id and pd.destination_id = ?)", String.valueOf(destinationId));
            Log.i("delete from m2_poi = " + c);

            // This orphan sweep is not limited to this destination; it drops every link whose POI
            // is gone.
            c = poiDestinationDao.executeRaw("delete from m2_poi_destination where not exists(select id from m2_poi p where p.id = m2_poi_destination.poi_id)");
            Log.i("delete from m2_poi_destination = " + c);
        }

        /**
         * Deletes route images, waypoints and coordinates of the given destination; the m2_route
         * rows are kept, and a later load finds them by string id and refills them.
         */
        private void removeDestinationRoutes(Destination dest) throws SQLException {
            int c;

            GenericRawResults<String[]> routeImages = poiDao.queryRaw("select r.image_id, r.thumb_id from m2_route r where r.destination_id = ?", String.valueOf(dest.getId()));

            for (String[] image : routeImages.getResults()) {
                removeImage(image[0]);
                removeImage(image[1]);
            }

            c = poiDao.executeRaw("delete from m2_route_point where exists (select r.id from m2_route r where r.id = m2_route_point.route_id and r.destination_id = ?)", String.valueOf(dest.getId()));
            Log.i("delete from m2_route_point = " + c);

            c = poiDao.executeRaw("delete from m2_route_coord where exists (select r.id from m2_route r where r.id = m2_route_coord.route_id and r.destination_id = ?)", String.valueOf(dest.getId()));
            Log.i("delete from m2_route_coord = " + c);
        }

        /**
         * Collects gallery images of this destination and its direct children, skipping any image
         * also used as the destination's own image or thumb, then deletes all their gallery links.
         */
        private void removeDestinationImages() throws SQLException {
            int c;

            GenericRawResults<String[]> images = poiDao.queryRaw("select di.image_id from m2_destination_image di join m2_destination d on di.destination_id = d.id where d.image_id <> di.image_id and d.thumb_id <> di.image_id and (d.id = ? or d.parent_id = ?)", String.valueOf(destinationId), String.valueOf(destinationId));

            for (String[] image : images.getResults()) {
                removeImage(image[0]);
            }

            c = poiDao.executeRaw("delete from m2_destination_image where destination_id = ? or destination_id in (select id from m2_destination where parent_id = ?)", String.valueOf(destinationId), String.valueOf(destinationId));
            Log.i("delete from m2_destination_image = " + c);
        }

        /**
         * Clears the content and map flags and dates and deletes the map file named after the map
         * URL; the row itself stays so the destination can be loaded again.
         */
        private void resetDestinationLoadedState(Destination destination) throws SQLException {
            destination.setLoaded(false);
            destination.setNeedToUpdate(false);
            destination.setLastModifiedDate(null);
            destination.setMapLoaded(false);
            destination.setMapNeedToUpdate(false);
            destination.setMapLastModifiedDate(null);
            // удаление не существующего файла не является ошибкой
            new File(Utils.getMapFileNameFromUrl(getApplicationContext(), destination.getMapUrl())).delete();
            destinationDao.update(destination);
        }

        /**
         * Resets the destination and each active child, then deletes routes, images, POIs, events
         * and info in this order; children lose only their routes and, through
         * removeDestinationImages, their gallery images.
         */
        private void removeDestination() throws SQLException {
            Destination destination = destinationDao.queryForId(destinationId);
            resetDestinationLoadedState(destination);
            List<Destination> childDestinations = findAllChildDestinations(destinationId);
            for (Destination dest : childDestinations) {
                resetDestinationLoadedState(dest);
                removeDestinationRoutes(dest);
            }
            // Visas are removed only for a destination without a parent.
            if (destination.getParent() == null) {
                removeVisas();
            }
            removeDestinationRoutes(destination);
            removeDestinationImages();
            removeDestinationPois();
            removeDestinationEvents();
            removeDestinationInfo();

        }

        /**
         * All deletes run in one transaction, so a failure restores every row; image and map files
         * already deleted are not restored.
         */
        private void remove() throws SQLException {

            TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    removeDestination();
                    return null;
                }
            });
        }

        /**
         * Fetches the DAOs from the helper acquired in run and reports any failure as false after
         * logging.
         */
        private boolean doRemove() {
            boolean success = false;
            try {
                destinationDao = helper.getDao(Destination.class);
                destinationLinkDao = helper.getDao(DestinationLink.class);
                imageDao = helper.getDao(Image.class);
                poiDao = helper.getDao(Poi.class);
                poiDestinationDao = helper.getDao(PoiDestination.class);

                remove();
                success = true;
            } catch (Throwable e) {
                Log.e(e);
            }
            return success;
        }

        @Override
        public void doRun() {
            boolean success = doRemove();
            complete(success);
        }

        /**
         * Always posts removed true and a null notification, which cancels any notification shown
         * for this id; cancelled reflects a flag set by doCancelLoadDestination, which this task
         * does not check while working.
         */
        private void complete(boolean success) {
            handler.obtainMessage(MESSAGE_COMPLETE, new CompleteData(destinationId, success, isCancelled(), true, null)).sendToTarget();
        }
    }

    /**
     * Base for queued work; identity is the destination id alone, so a loader and a remover for
     * the same id count as the same task in every queue check.
     */
    private abstract class DestinationsTask implements Runnable {
        /**
         * Acquired at the start of run and set to null after, so subclasses may only use it inside
         * doRun.
         */
        OrmLiteDatabaseHelper helper;
        int destinationId;
        /**
         * Atomic because cancel is called on the main thread while the worker reads the flag.
         */
        private AtomicBoolean cancelled = new AtomicBoolean();

        public DestinationsTask(int destinationId) {
            this.destinationId = destinationId;
        }

        public void cancel() {
            cancelled.set(true);
        }

        public boolean isCancelled() {
            return cancelled.get();
        }

        /**
         * Compares only destinationId; the queues rely on this to find a task from a freshly built
         * probe.
         */
        @Override
        public boolean equals(Object o) {
            DestinationsTask t = (DestinationsTask) o;
            return destinationId == t.destinationId;
        }

        @Override
        public int hashCode() {
            return destinationId;
        }

        /**
         * Final so every subclass registers itself and releases the helper the same way.
         */
        @Override
        public final void run() {
            // Rejects a second task with an equal id already marked running; this can happen when
            // a new task starts before the main thread has handled the previous one's completion
            // message.
            if (sRunningTasks.contains(this)) {
                throw new RuntimeException();
            }
            // The task is added here on the worker and removed on the main thread in
            // doTaskComplete, so it counts as running until its completion message is handled.
            sRunningTasks.add(this);
            helper = OpenHelperManager.getHelper(getApplicationContext(), OrmLiteDatabaseHelper.class);
            try {
                doRun();
            } finally {
                // Released in finally so each getHelper call is balanced even when doRun throws.
                OpenHelperManager.releaseHelper();
                helper = null;
            }
        }

        public abstract void doRun();
    }

    /**
     * Передаёт прогресс и завершение задач в главный поток сервиса.
     */
    private static class InternalHandler extends Handler {
        /**
         * A weak reference lets the service be collected while messages are pending; messages
         * arriving after that are dropped.
         */
        private WeakReference<DestinationLoaderService> ref;

        public InternalHandler(DestinationLoaderService service) {
            this.ref = new WeakReference<DestinationLoaderService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that created the handler, the main thread in onCreate, so service
            // state and broadcasts are touched only there.
            DestinationLoaderService service = ref.get();
            if (service != null) {
                switch (msg.what) {
                    case MESSAGE_PROGRESS:
                        ProgressData progressData = (ProgressData) msg.obj;
                        service.doProgress(progressData.step, progressData.percent, progressData.bytesCurrent, progressData.bytesTotal, progressData.destinationId, progressData.notification);
                        break;
                    case MESSAGE_COMPLETE:
                        CompleteData completeData = (CompleteData) msg.obj;
                        service.doTaskComplete(completeData.destinationId, completeData.success, completeData.notification, completeData.cancelled, completeData.removed);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * One core and one maximum thread with an unbounded queue run tasks strictly one after another
     * in FIFO order; the keep-alive has no effect on the single core thread.
     */
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE = 1;

    /**
     * Numbers worker threads in creation order for logs.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "DestinationLoaderTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * This is the executor's own work queue, so contains and remove on it see and drop tasks not
     * yet started.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Tasks currently executing or awaiting their completion handling; static, so it is shared by
     * every service instance.
     */
    private static final BlockingQueue<DestinationsTask> sRunningTasks = new LinkedBlockingQueue<DestinationsTask>();
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * Immutable snapshot of loader progress passed from the worker to the main thread in a
     * Message.
     */
    private class ProgressData {
        int step;
        int percent;
        int bytesCurrent;
        int bytesTotal;
        int destinationId;
        Notification notification;

        /**
         * Конструктор данных прогресса для очередной публикации.
         *
         * @param step               этап загрузки
         * @param percent            процент выполнения загрузки пакета или региона
         * @param bytesCurrent       байты загруженные
         * @param bytesTotal         байты всего
         * @param destinationId      идентификатор обрабатываемого пакета или региона
         * @param notification      системное уведомление
         */
        public ProgressData(int step, int percent, int bytesCurrent, int bytesTotal, int destinationId, Notification notification) {
            this.step = step;
            this.percent = percent;
            this.bytesCurrent = bytesCurrent;
            this.bytesTotal = bytesTotal;
            this.destinationId = destinationId;
            this.notification = notification;
        }
    }

    /**
     * Completion snapshot sent from a task or built directly when a queued task is cancelled.
     */
    private class CompleteData {
        int destinationId;
        boolean success;
        boolean cancelled;
        boolean removed;
        Notification notification;

        public CompleteData(int destinationId, boolean success, boolean cancelled, boolean removed, Notification notification) {
            this.destinationId = destinationId;
            this.success = success;
            this.cancelled = cancelled;
            this.removed = removed;
            this.notification = notification;
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private Handler handler;
    /**
     * A single binder per service instance; all its calls run on the caller's thread and only
     * enqueue or flag tasks.
     */
    private DestinationLoaderBinder binder = new DestinationLoaderBinder();

    public class DestinationLoaderBinder extends Binder {
        public boolean isLoading(int destinationId) {
            return doIsLoading(destinationId);
        }

        public void loadDestination(int destinationId, String title, String parentTitle) {
            doLoadDestination(destinationId, title, parentTitle);
        }

        /**
         * Titles are matched to ids by index, so the two lists must be the same length and order.
         */
        public void loadDestinations(List<Integer> destinationIds, List<String> titles, String parentTitle) {
            int size = destinationIds.size();
            for (int i = 0; i < size; i++) {
                int destinationId = destinationIds.get(i);
                String title = titles.get(i);
                doLoadDestination(destinationId, title, parentTitle);
            }
        }

        public void cancelLoadDestination(int destinationId) {
            doCancelLoadDestination(destinationId);
        }

        public void removeDestination(int destinationId) {
            doRemoveDestination(destinationId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Decides the map resolution from display density, then enqueues a loader unless a task for
     * this id is already queued or running; duplicates are ignored silently.
     */
    private void doLoadDestination(int destinationId, String destinationName, String parentDestinationName) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // карты высокого разрешения для экранов с плотностью выше 200 dpi
        boolean useLargeMaps;
        // 160 times density above 200 means density above 1.25: 1.5 gives 240 and large maps, 1.0
        // gives 160 and standard maps.
        if (160f * metrics.density > 200f) {
            useLargeMaps = true;
        } else {
            useLargeMaps = false;
        }

        DestinationsTask task = new DestinationsLoaderTask(destinationId, useLargeMaps);
        // The queued notification is shown only when a task is actually enqueued, so a duplicate
        // request does not reset an existing progress notification.
        if (!sPoolWorkQueue.contains(task) && !sRunningTasks.contains(task)) {
            THREAD_POOL_EXECUTOR.execute(task);
            showNotification(destinationId, createInQueueNotification(destinationId, destinationName, parentDestinationName));
        }
    }

    /**
     * Builds the "in queue" notification shown until the task's first progress message replaces
     * it.
     */
    private Notification createInQueueNotification(int destinationId, String destinationName, String parentDestinationName) {
        Intent intent = new Intent(this, DestinationInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
        intent.putExtra("OPEN_FROM_NOTIFICATION_EXTRA", 1);
        // Uses destinationId as request code, like updateNotification, so each destination keeps
        // its own PendingIntent.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, destinationId, intent, 0);

        new Notification(R.drawable.ic_launcher, null, System.currentTimeMillis());

        StringBuilder titleFormat = new StringBuilder(destinationName);

        if (parentDestinationName != null) {
            titleFormat.append(" ").append("(").append(parentDestinationName).append(")");
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        Notification notification = notificationBuilder
                .setContentIntent(notificationPendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(null)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(titleFormat.toString())
                .setContentText(getString(R.string.in_queue))
                .build();

        return notification;

    }

    /**
     * A queued task is removed and reported as cancelled at once; a running task only gets its
     * flag set and ends when onProgress next throws.
     */
    private void doCancelLoadDestination(int destinationId) {
        DestinationsTask task = new DestinationsLoaderTask(destinationId);
        // remove uses equals, so a queued remover with this id is removed as well.
        if (sPoolWorkQueue.remove(task)) {
            doTaskComplete(destinationId, false, null, true, false);
        } else {
            // Iterates the running set rather than using a probe, since the flag must be set on
            // the actual instance.
            Iterator<DestinationsTask> iterator = sRunningTasks.iterator();
            while (iterator.hasNext()) {
                DestinationsTask t = iterator.next();
                if (t.destinationId == destinationId) {
                    t.cancel();
                }
            }
        }
        // Cancels the notification immediately; later messages from a cancelled loader carry a
        // null notification, so it is not shown again.
        showNotification(destinationId, null);
    }

    /**
     * True while any task for this id, loader or remover, is queued or has not yet had its
     * completion handled.
     */
    private boolean doIsLoading(int destinationId) {
        DestinationsLoaderTask task = new DestinationsLoaderTask(destinationId);
        return sPoolWorkQueue.contains(task) || sRunningTasks.contains(task);
    }

    /**
     * Removal shows no notification and is skipped when any task with this id is pending.
     */
    private void doRemoveDestination(int destinationId) {
        DestinationsTask task = new DestinationsRemoverTask(destinationId);
        if (!sPoolWorkQueue.contains(task) && !sRunningTasks.contains(task)) {
            THREAD_POOL_EXECUTOR.execute(task);
        }
    }

    /**
     * The handler is created here so it binds to the main thread's looper.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new InternalHandler(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        CrashlyticsTracker.onStartSession();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CrashlyticsTracker.onStopSession();
    }

    /**
     * The destination id is the notification id, so each update replaces that destination's
     * notification and null cancels it.
     */
    private void showNotification(int destinationId, Notification notification) {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null) {
            manager.notify(destinationId, notification);
        } else {
            manager.cancel(destinationId);
        }
    }

    /**
     * Runs on the main thread; removing the running entry first lets a new request for this id be
     * accepted as soon as clients receive the broadcast.
     */
    private void doTaskComplete(int destinationId, boolean success, Notification notification, boolean cancelled, boolean removed) {
        DestinationsTask task = new DestinationsLoaderTask(destinationId);
        sRunningTasks.remove(task);

        Intent intent = new Intent(LOADER_COMPLETE_ACTION);
        intent.putExtra(LOADER_DESTINATION_ID_EXTRA, destinationId);
        intent.putExtra(LOADER_SUCCESS_EXTRA, success);
        intent.putExtra(LOADER_CANCELLED_EXTRA, cancelled);
        intent.putExtra(LOADER_REMOVED_EXTRA, removed);
        localBroadcastManager.sendBroadcast(intent);

        showNotification(destinationId, notification);
    }

    /**
     * Broadcasts progress to clients, then shows the current notification, or cancels it when the
     * task was cancelled and sent null.
     */
    private void doProgress(int step, int percent, int bytesCurrent, int bytesTotal, int destinationId, Notification notification) {
        Intent intent = new Intent(LOADER_PROGRESS_ACTION);
        intent.putExtra(LOADER_STEP_EXTRA, step);
        intent.putExtra(LOADER_PERCENT_EXTRA, percent);
        intent.putExtra(LOADER_BYTES_CURRENT_EXTRA, bytesCurrent);
        intent.putExtra(LOADER_BYTES_TOTAL_EXTRA, bytesTotal);
        intent.putExtra(LOADER_DESTINATION_ID_EXTRA, destinationId);
        localBroadcastManager.sendBroadcast(intent);

        showNotification(destinationId, notification);
    }
}
