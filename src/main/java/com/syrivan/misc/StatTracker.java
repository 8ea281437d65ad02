/*
 * Records page-name hits through the ATTag analytics library. Hits are queued offline and uploaded
 * only over Wi-Fi. startGlobalSession creates the shared static tag in always-offline mode and
 * then tries a flush. Each tracking call, and onWifiActivated, queues or flushes under the class
 * lock, so hits and uploads never interleave. Until startGlobalSession succeeds, atTag is null and
 * no flush is attempted.
 */
package com.syrivan.misc;

import android.content.Context;

import com.at.ATParams;
import com.at.ATTag;
import com.syrivan.bo.Destination;
import com.syrivan.bo.Event;
import com.syrivan.bo.Poi;

public class StatTracker extends AnalyticTracker {
	private static String SUBDOMAIN = "logc400";
	private static String SITEID = "YOUR_SITE_ID";
	private static String SUBSITE = "1";

	private static ATTag atTag = null;
	
	/**
	 * Setting this to false turns every tracking method into a no-op. It also skips initialisation
	 * and makes isATActive false, which stops flushing.
	 */
	public static boolean mUseAtInternet = true;

	public static void startGlobalSession(Context context) {
		synchronized (StatTracker.class) {
			initAT(context);
			sendATData(context);
		}
	}

	public static void onWifiActivated(Context context) {
		synchronized (StatTracker.class) {
			sendATData(context);
		}
	}
	
	public void trackPOI(Context context, Poi poi, String eventPostfix) {
		if (mUseAtInternet) {
			// Example: a POI whose string id is 42 passes "::poi/42" as the first postfix and a
			// null prefix, with the POI's destination.
			trackDestinationEvent(context, null, poi.getDestination(), "::poi/" + poi.getStringId(), eventPostfix);
		}
	}

	public void trackEventInfo(Context context, Event event, String eventPostfix) {
		if (mUseAtInternet) {
			trackDestinationEvent(context, null, event.getDestination(), "::event/" + event.getStringId(), eventPostfix);
		}
	}

	public void trackDestinationEvent(Context context, String eventPrefix, Destination destination, String eventPostifx1, String eventPostfix2) {
		if (mUseAtInternet) {
			// The class-level lock is shared with the static methods, so sending a hit cannot
			// overlap initialisation or another flush.
			synchronized (StatTracker.class) {
				ATParams params = new ATParams();
				params.setPage(getDestination(eventPrefix, destination, eventPostifx1, eventPostfix2));
				params.xt_sendTag();
				sendATData(context);
			}
		}
	}

	public void track(Context context, String event) {
		if (mUseAtInternet) {
			synchronized (StatTracker.class) {
				ATParams params = new ATParams();
				params.setPage(event);
				params.xt_sendTag();
				sendATData(context);
			}
		}
	}

	private static void initAT(Context context) {
		try {
			if (mUseAtInternet) {
				// If ATTag.init throws, atTag keeps its earlier value, which is null on the first
				// call, and the error is only logged.
				atTag = ATTag.init(context, SUBDOMAIN, SITEID, SUBSITE);
				atTag.setOfflineMode(ATTag.OfflineMode.OfflineModeAlways);
			}
		} catch (Throwable e) {
			Log.e(e, "Unable to initialize AT Internet");
		}
	}

	/**
	 * Returns true only when the tag is active, Wi-Fi is online and sendNow returned without
	 * throwing. Otherwise queued hits wait for the next call.
	 */
	private static boolean sendATData(Context context) {
		try {
			if (isATActive() && Utils.isWiFiOnline(context)) {
				ATTag.sendNow();
				return true;
			}
		} catch (Throwable e) {
			Log.e(e, "Unable to send offline stat information");
		}
		return false;
	}

	private static boolean isATActive() {
		return mUseAtInternet && atTag != null;
	}

}
