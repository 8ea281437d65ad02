/*
 * Downloads offline map files for destinations one at a time in a background thread, resuming
 * partial downloads, and reports progress and completion through local broadcasts and
 * per-destination notifications. Bound clients start, cancel and query downloads through the
 * binder. Each request becomes a task that is queued on a single-thread executor and tracked in
 * two static queues. The worker posts its progress and its result to a handler on the thread that
 * created the service, and that handler sends the broadcasts and updates the notifications. A
 * finished task marks the destination's map as loaded in the database.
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

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.syrivan.activity.DestinationInfoActivity;
import com.syrivan.bo.Destination;
import com.syrivan.misc.CrashlyticsTracker;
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
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.evsaria.syrivan.R;

public class MapLoaderService extends Service {

	/**
	 * Progress broadcasts carry percent, byte counts and destination id, and completion broadcasts
	 * carry destination id, success and the cancel flag; LocalBroadcastManager delivers them only
	 * inside this app.
	 */
	public static final String LOADER_PROGRESS_ACTION = "MAP_LOADER_PROGRESS_ACTION";
	public static final String LOADER_PERCENT_EXTRA = "MAP_LOADER_PERCENT_EXTRA";
	public static final String LOADER_BYTES_CURRENT_EXTRA = "MAP_LOADER_BYTES_CURRENT_EXTRA";
	public static final String LOADER_BYTES_TOTAL_EXTRA = "MAP_LOADER_BYTES_TOTAL_EXTRA";
	public static final String LOADER_DESTINATION_ID_EXTRA = "MAP_LOADER_DESTINATION_ID_EXTRA";
	
	public static final String LOADER_COMPLETE_ACTION = "MAP_LOADER_COMPLETE_ACTION";
	public static final String LOADER_SUCCESS_EXTRA = "MAP_LOADER_SUCCESS_EXTRA";
	public static final String LOADER_CANCELLED_EXTRA = "MAP_LOADER_CANCELLED_EXTRA";
	
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "MapLoaderTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * One core thread, one maximum thread and an unbounded queue mean maps download strictly one
     * at a time in submit order, while the others wait in sPoolWorkQueue.
     */
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE = 1;

    /**
     * The executor queues the submitted tasks themselves, so contains and remove on this queue
     * find a waiting task by destination id.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>();
    /**
     * A task sits here from the start of doLoad until the completion handler removes it; both
     * queues are static, so they are shared by every instance of the service.
     */
    private static final BlockingQueue<MapLoaderTask> sRunningTasks =
            new LinkedBlockingQueue<MapLoaderTask>();

    private static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
	
	private static final int MESSAGE_PROGRESS = 0;
	private static final int MESSAGE_COMPLETE = 1;

	
	private MapLoaderBinder binder = new MapLoaderBinder();
	private Handler handler;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * These methods call straight into the service on the caller's thread, letting a bound client
	 * work with downloads by destination id alone.
	 */
	public class MapLoaderBinder extends Binder {
        public boolean isLoading(int destinationId) {
            return doIsLoading(destinationId);
        }
        
		public void loadMap(int destinationId, String notificationTitle) {
			doLoadMap(destinationId, notificationTitle);
		}
        
		public void cancelLoadMap(int destinationId) {
			doCancelLoadMap(destinationId);
		}
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The new task doubles as a lookup key, since tasks compare by destination id; a repeat
	 * request for a queued or running destination is ignored and posts no second notification.
	 */
	private void doLoadMap(final int destinationId, final String notificationTitle) {
		final MapLoaderTask newTask = new MapLoaderTask(destinationId);
		if(!sPoolWorkQueue.contains(newTask) && !sRunningTasks.contains(newTask)) {
			THREAD_POOL_EXECUTOR.execute(newTask);
			showNotification(destinationId, createInQueueNotification(destinationId, notificationTitle));
		}
	}
	
	/**
	 * The destination id is the PendingIntent request code, so each destination's notification
	 * opens its own info screen; FLAG_NO_CLEAR stops the user from swiping the queued entry away.
	 */
	private Notification createInQueueNotification(int destinationId, String notificationTitle) {
		final Intent notificationIntent = new Intent(this, DestinationInfoActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("DESTINATION_ID_EXTRA", destinationId);
        final PendingIntent notificationPendingIntent = PendingIntent
               .getActivity(this, destinationId, notificationIntent, 0);
		
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Notification notification = builder
				.setContentIntent(notificationPendingIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(null)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(notificationTitle)
				.setContentText(getString(R.string.in_queue))
				.build();
			notification.flags |= Notification.FLAG_NO_CLEAR;
			return notification;
	}
	
	/**
	 * A task still waiting in the queue is removed before it starts, so completion is reported at
	 * once with a null notification, which broadcasts it as cancelled and removes the queued
	 * notification. A running task is only flagged, and it stops at its next read in onProgress.
	 */
	private void doCancelLoadMap(int destinationId) {
		final MapLoaderTask selectedTask = new MapLoaderTask(destinationId);
		if(sPoolWorkQueue.remove(selectedTask)) {
			doLoadComplete(destinationId, false, null);
		} else {
			for(MapLoaderTask task : sRunningTasks) {
				if(task.destinationId == destinationId) {
					task.cancel();		
				}
			}
		}
	}
	
	/**
	 * True from submission until the completion message has been handled on the handler's thread.
	 */
	private boolean doIsLoading(int destinationId) {
		final MapLoaderTask selectedTask = new MapLoaderTask(destinationId);
		return sPoolWorkQueue.contains(selectedTask) || sRunningTasks.contains(selectedTask);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is bound to the thread running onCreate, so broadcasts and notification
		// changes coming from the workers all happen on that thread.
		handler = new InternalHandler(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		CrashlyticsTracker.onStartSession();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CrashlyticsTracker.onStopSession();
	}

	private void showNotification(int destinationId, Notification notification) {
		// The notification id is the destinationId, so the queued, progress and completion
		// notifications for one map replace each other. The "map" tag keeps them apart from the
		// pack download's notifications, which use the same ids.
		final NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notification != null) {
			mNM.notify("map", destinationId, notification);
		} else {
			mNM.cancel("map", destinationId);
		}
	}

	
    /**
     * Removing the task here, rather than on the worker, keeps isLoading true until the completion
     * broadcast has gone out.
     */
    private void doLoadComplete(int destinationId, boolean success, Notification notification) {
    	final MapLoaderTask task = new MapLoaderTask(destinationId);
		sRunningTasks.remove(task);
		
		final Intent completeIntent = new Intent(LOADER_COMPLETE_ACTION);
		completeIntent.putExtra(LOADER_DESTINATION_ID_EXTRA, destinationId);
		completeIntent.putExtra(LOADER_SUCCESS_EXTRA, success);
		// A null notification is the cancel signal. It is null only for a cancelled task or one
		// whose destination is not in the database.
		completeIntent.putExtra(LOADER_CANCELLED_EXTRA, (notification == null));
		localBroadcastManager.sendBroadcast(completeIntent);
		
		showNotification(destinationId, notification);
	}

    /**
     * From onInitialProgress the percent and byte counts all arrive as zero.
     */
    private void doProgress(int percent, int bytesCurrent, int bytesTotal, int destinationId, Notification notification) {
        final Intent progressIntent = new Intent(LOADER_PROGRESS_ACTION);
        progressIntent.putExtra(LOADER_PERCENT_EXTRA, percent);
        progressIntent.putExtra(LOADER_BYTES_CURRENT_EXTRA, bytesCurrent);
        progressIntent.putExtra(LOADER_BYTES_TOTAL_EXTRA, bytesTotal);
        progressIntent.putExtra(LOADER_DESTINATION_ID_EXTRA, destinationId);
        localBroadcastManager.sendBroadcast(progressIntent);
        
        showNotification(destinationId, notification);
    }
	
	/**
	 * The weak reference lets a destroyed service be collected; messages that arrive after that
	 * are dropped.
	 */
	private static class InternalHandler extends Handler {
		private WeakReference<MapLoaderService> ref;
		
		public InternalHandler(MapLoaderService service) {
			this.ref = new WeakReference<MapLoaderService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MapLoaderService service = ref.get();
			if(service != null) {
				switch (msg.what) {
		        case MESSAGE_COMPLETE:
		            {
		                CompleteData data = (CompleteData)msg.obj;
		                service.doLoadComplete(data.destinationId, data.success, data.notification);
		            }
		            break;
		        case MESSAGE_PROGRESS:
		        	{
		        		ProgressData data = (ProgressData)msg.obj;
		        		service.doProgress(data.percent, data.bytesCurrent, data.bytesTotal, data.destinationId, data.notification);
		        	}
		        	break;
		        }
			}
		}
	}
	
    /**
     * Carries a task's result from the worker to the handler thread as the message object.
     */
    private class CompleteData {
    	int destinationId;
    	boolean success;
    	boolean cancelled;
    	Notification notification;
    	
    	public CompleteData(int destinationId, boolean success, boolean cancelled, Notification notification) {
    		this.destinationId = destinationId;
    		this.success = success;
    		this.cancelled = cancelled;
    		this.notification = notification;
		}
    }
    
    private class ProgressData {
    	int percent, bytesCurrent, bytesTotal, destinationId;
		Notification notification;
    	
    	public ProgressData(int percent, int bytesCurrent, int bytesTotal, int destinationId, Notification notification) {
    		this.percent = percent;
    		this.bytesCurrent = bytesCurrent;
    		this.bytesTotal = bytesTotal;
    		this.destinationId = destinationId;
    		this.notification = notification;
		}
    }
	
	/**
	 * One task runs per download; the cancel flag is set from the binder caller's thread while the
	 * worker reads it, so it is atomic.
	 */
	private class MapLoaderTask implements Runnable {
		private int destinationId;
		private OrmLiteDatabaseHelper helper;
		private Dao<Destination, Integer> destinationDao;
		private Destination destination;
		private AtomicBoolean cancelled = new AtomicBoolean();		
		private Notification notification;
		private PendingIntent notificationPendingIntent;
		private Date lastModifiedDate;
		private long lastModified;
		private int lastPercent, percent, bytesCurrent, bytesTotal;

		public MapLoaderTask(int destinationId) {
			this.destinationId = destinationId;
		}
		
		/**
		 * Publishes only when percent has grown by at least 2 since the last publish. With
		 * bytesTotal 1000: at 25 bytes percent is 2, and 2 - 0 > 1 publishes; at 30 bytes percent
		 * is 3, and 3 - 2 is not above 1; at 40 bytes percent 4 publishes.
		 */
		public void onProgress(int delta) {
			if (isCancelled()) {
				// A RuntimeException, not an IOException, so the retry loop does not catch it;
				// doLoad catches it and returns false.
				throw new RuntimeException();
			}
			bytesCurrent += delta;
			percent = (int) (100.0 * bytesCurrent / bytesTotal);
			if (percent - lastPercent > 1) { // publish once progress has grown by more than 1%
				lastPercent = percent;
				updateNotification(false, false);
				publishProgress(delta);
			}
		}

		/**
		 * Runs before the size is known, while percent is still 0, so the notification reads
		 * "preparing" and the -1 marker makes publishProgress send zeros.
		 */
		public void onInitialProgress() {
			updateNotification(false, false);
			publishProgress(-1);
		}
		
		/**
		 * Once cancelled, the notification becomes null, and complete passes that null on as the
		 * cancel signal.
		 */
		public void updateNotification(boolean complete, boolean success) {
			if(isCancelled()) {
				notification = null;
				notificationPendingIntent = null;
			} else {
				Context context = MapLoaderService.this;
				// Built once per task and reused for every later update.
				if (notificationPendingIntent == null) {
					final Intent notificationIntent = new Intent(MapLoaderService.this, DestinationInfoActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.putExtra("DESTINATION_ID_EXTRA", destination.getRoot().getId());
			        notificationPendingIntent = PendingIntent.getActivity(context, destinationId, notificationIntent, 0);
				}
				
				boolean ongoing = true;
				// The parent's title is present because doLoad refreshed the parent from the
				// database.
				String contentTitle = context.getString(R.string.map_loading) + " " + destination.getTitle() + (destination.getParent() != null ? (", " + destination.getParent().getTitle()) : "");
				String contentText;
				if(complete) {
					ongoing = false;
					contentText = context.getString(success ? R.string.map_load_complete_success : R.string.load_complete_error);
				} else {
					if(percent == 0) {
						contentText = context.getString(R.string.preparing);
					} else {
						contentText = percent + "%  -  " + Utils.formatTextForBytes(bytesCurrent, bytesTotal);
					}
				}
				
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(MapLoaderService.this);
				notification = builder
						.setContentIntent(notificationPendingIntent)
						.setSmallIcon(R.drawable.ic_launcher)
						.setTicker(null)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(contentTitle)
						.setContentText(contentText)
						.build();
				// The notification stays undismissable while loading and clears itself when tapped
				// once the load is complete.
				notification.flags |= (ongoing ? Notification.FLAG_NO_CLEAR : Notification.FLAG_AUTO_CANCEL);
			}
		}
		
		/**
		 * Hashing the URL maps the same map to the same temp file across attempts and runs, which
		 * is what allows a download to resume.
		 */
		private String getCachedFileName(String mapUrl) {
			return Utils.getDataPath(MapLoaderService.this) + "/" + Utils.md5(mapUrl) + ".temp";
		}
		
		private void deleteCachedFile(String mapUrl) {
			String cachedFileName = getCachedFileName(mapUrl);
			final File cachedFile = new File(cachedFileName);
			if(cachedFile.exists()) {
				cachedFile.delete();
			}
		}
		
		/**
		 * A separate GET that reads only headers. A non-200 status throws before any retry loop
		 * runs, so the load fails. HttpURLConnection gives 0 for lastModified when the header is
		 * absent.
		 */
		private void getTotalBytes(String mapUrl) throws IOException, MalformedURLException {
			URL url = new URL(mapUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(10000);
			try {
				int rc = connection.getResponseCode();
				if (rc != HttpURLConnection.HTTP_OK) {
					throw new IOException("server error with code " + rc);
				}
				bytesTotal = connection.getContentLength();
				lastModified = connection.getLastModified();
				lastModifiedDate = new Date(lastModified);
			} finally {
				connection.disconnect();
			}
		}
		
		/**
		 * Makes up to retryCount attempts and logs each IOException. Every attempt rechecks the
		 * temp file, so it resumes from what the last one wrote. With retryCount 10 and ten
		 * failures, a bare IOException ends the load.
		 */
		private void downloadFileWithRetry(String mapUrl, int retryCount) throws IOException, MalformedURLException {
			for(int i=0;i<retryCount;i++) {
				try {
					downloadFile(mapUrl);
					return;
				} catch(IOException e) {
					Log.e(e);
					Log.i("retry " + (i+1));
				}
			}
			throw new IOException();
		}
		
		private void downloadFile(String mapUrl) throws IOException, MalformedURLException {
			Log.i("download file: " + mapUrl);
			String cachedFileName = getCachedFileName(mapUrl);
			File cachedFile = new File(cachedFileName);
			bytesCurrent = 0;
			// resume a partial download only if the server file hasn't changed
			if(cachedFile.exists() && cachedFile.lastModified() == lastModified) {
				// The partial length becomes the resume offset: 3000 cached bytes send "Range:
				// bytes=3000-" and count progress from 3000.
				bytesCurrent = (int) cachedFile.length();
			}
			URL url = new URL(mapUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(10000);
			if(bytesCurrent > 0) {
				String range = "bytes=" + bytesCurrent + "-";
				connection.setRequestProperty("Range", range);
			}
			try {
				int rc = connection.getResponseCode();
				if (rc != HttpURLConnection.HTTP_OK && rc != HttpURLConnection.HTTP_PARTIAL) { 
					// A RuntimeException, so an unexpected status ends the load at once without a
					// retry.
					throw new RuntimeException("server error with code " + rc);
				}
				// A server that ignores Range answers 200 with the whole file, which starts anew.
				if (rc == HttpURLConnection.HTTP_OK) {
					bytesCurrent = 0;
				}
				byte[] buf = new byte[8192];
				// Appends only when resuming. The choice comes after the status check, so a 200
				// response overwrites the partial file.
				final OutputStream fo = new BufferedOutputStream(new FileOutputStream(cachedFile, bytesCurrent > 0), 8192);
				try {
					final InputStream fi = new BufferedInputStream(connection.getInputStream(), 8192);
					try {
						int len = -1;
						while ((len = fi.read(buf)) != -1) {
							fo.write(buf, 0, len);
							onProgress(len);
						}
					} finally {
						fi.close();
					}
				} finally {
					fo.close();
					// Stamps the temp file with the server's time even after a failed attempt, so
					// the next attempt's resume check accepts the partial data.
					cachedFile.setLastModified(lastModified);
				}
			} finally {
				connection.disconnect();
			}
			String mapFileName = Utils.getMapFileNameFromUrl(MapLoaderService.this, mapUrl);
			File mapFile = new File(mapFileName);
			// The rename moves the finished download to the final map path.
			if(!cachedFile.renameTo(mapFile)) {
				throw new RuntimeException("Unable to rename file to " + mapFileName);
			}
			// After a successful rename the temp path is usually gone, and the exists check turns
			// this into a no-op.
			deleteCachedFile(mapUrl);
		}
		
		/**
		 * Returns true only when the file has downloaded and the destination row is updated. A
		 * missing destination, a cancel or any exception gives false.
		 */
		public boolean doLoad() {
			boolean success = false;
			try {
				// Uses the same id equality as the queues, so a second task for a destination
				// already running fails here.
				if(sRunningTasks.contains(this)) {
					throw new RuntimeException();
				}
				sRunningTasks.add(this);
				destinationDao = helper.getDao(Destination.class);
				destination = destinationDao.queryForId(destinationId);
				if(destination != null && destination.getParent() != null) {
					// Loads the parent's fields so the notification title can include its title.
					destinationDao.refresh(destination.getParent());
				}
				if(destination != null) {
					String mapUrl = destination.getMapUrl();
					onInitialProgress();
					// Resets the throttle state after the initial "preparing" update, so
					// onProgress measures growth from zero.
					lastPercent = 0;
					percent = 0;
					getTotalBytes(mapUrl);
					downloadFileWithRetry(mapUrl, 10);
					destination.setMapLoaded(true);
					destination.setMapLastModifiedDate(lastModifiedDate);
					destination.setMapNeedToUpdate(false);
					destinationDao.update(destination);
					success = true;
				}
			} catch(Throwable e) {
				Log.e(e);
			}
			return success;
		}
		
		@Override
		public void run() {
			// The database helper is held only while this task runs and is released in the finally
			// block even if completion throws.
			helper = OpenHelperManager.getHelper(getApplicationContext(), OrmLiteDatabaseHelper.class);
			try {
				boolean success = doLoad();
				complete(success);
			} finally {
				OpenHelperManager.releaseHelper();
				helper = null;
			}
		}
		
		private void complete(boolean result) {
			// An unknown destination leaves no notification to build; the null one removes the
			// queued one.
			if (destination != null) {
				updateNotification(true, result);
			}
			final Message message = handler.obtainMessage(MESSAGE_COMPLETE, new CompleteData(destinationId, result, isCancelled(), notification));
        	message.sendToTarget();
        	CrashlyticsTracker.sendDownloadOfflineMap(destination);
		}
		
		private void publishProgress(int delta) {
			Message message = null;
			if(delta == -1) {
				message = handler.obtainMessage(MESSAGE_PROGRESS, new ProgressData(0, 0, 0, destinationId, notification));
			} else {
				message = handler.obtainMessage(MESSAGE_PROGRESS, new ProgressData(percent, bytesCurrent, bytesTotal, destinationId, notification));
			}
			message.sendToTarget();
		}
		
		private void cancel() {
			cancelled.set(true);
		}
		
		private boolean isCancelled() {
			return cancelled.get();
		}

		/**
		 * Equality and the hash use only the destination id, so any task with that id, including a
		 * throwaway key, matches a task held in the queues.
		 */
		@Override
		public boolean equals(Object o) {
			MapLoaderTask other = (MapLoaderTask)o;
			return this.destinationId == other.destinationId;
		}

		@Override
		public int hashCode() {
			return destinationId;
		}

	}
}
