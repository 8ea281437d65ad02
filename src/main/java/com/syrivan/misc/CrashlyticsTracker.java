/*
 * Reports screen views, downloads and a new-install record as named events, each with a single
 * attribute holding a slash-separated path built with the inherited getDestinationPath. POI paths
 * are the destination path plus "/poi/" and the POI id, event paths are "event/" plus the id, and
 * download packets append the destination id after the path.
 */
package com.syrivan.misc;

import com.syrivan.bo.Destination;
import com.syrivan.bo.Event;
import com.syrivan.bo.Poi;

import java.util.HashMap;
import java.util.Map;

public class CrashlyticsTracker extends AnalyticTracker {
    private static final String APP_ID = "YOUR_APP_ID";


    public static void onStartSession() {
    }

    public static void onStopSession() {
    }

    public static void sendMenuItemDestinationList() {
    }

    public static void sendDestination(Destination dest) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Destination", getDestinationPath(dest));
        logEvent("Просмотр Destination", params);
    }

    public static void sendPOI(Poi poi) {
        logEvent("Просмотр POI", getPOIParams(poi));
    }

    public static void trackPOIMapOnline(Poi poi) {
        logEvent("Просмотр POI на Google Maps", getPOIParams(poi));
    }

    public static void trackPOIMapOffline(Poi poi) {
        logEvent("Просмотр POI на Оффлайн-карте", getPOIParams(poi));
    }

    public static void sendEvent(Event event) {
        logEvent("Просмотр Event", getEventParams(event));
    }

    public static void sendDownloadDestination(Destination dest) {
        Map<String, String> params = new HashMap<String, String>();
        // dest must be non-null here: getDestinationPath(null) gives an empty string, but
        // dest.getStringId() would throw. Path "Europe/Paris" and id "123" give
        // "Europe/Paris/123".
        params.put("DownloadPacket", getDestinationPath(dest) + "/" + dest.getStringId());
        logEvent("Загрузка пакета", params);
    }

    public static void sendDownloadOfflineMap(Destination dest) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DownloadPacket", getDestinationPath(dest));
        logEvent("Загрузка оффлайн-карт", params);
    }

    public static void logEvent(String event, Map<String, String> attr) {
    }

    public static void sendDeviceInfo() {
        // The attribute value is the device name and version joined by a comma and a space.
        StringBuilder info = new StringBuilder();
        info.append(Utils.formatDeviceName());
        info.append(", ").append(Utils.getDeviceVersion());

        Map<String, String> params = new HashMap<String, String>();
        params.put("Device",info.toString());

        logEvent("Новая установка", params);
    }

    private static Map<String, String> getPOIParams(Poi poi) {
        // A POI with no destination yields a value starting with the separator, such as "/poi/42",
        // since the destination part is empty.
        StringBuilder path = new StringBuilder(getDestinationPath(poi.getDestination())).append("/poi/");
        path.append(poi.getStringId());

        Map<String, String> params = new HashMap<String, String>();
        params.put("POI", path.toString());
        return params;
    }

    private static Map<String, String> getEventParams(Event event) {
        StringBuilder path = new StringBuilder("event/");

        path.append(event.getStringId());

        Map<String, String> params = new HashMap<String, String>();
        params.put("Event", path.toString());
        return params;
    }
}
