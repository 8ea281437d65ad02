/*
 * Builds a label map for each tracked app event (launch, download and page view) and hands it to
 * one of two private senders: launches and downloads go to hidden, views go to view. Every map
 * joins caller-supplied key/value pairs with constant site labels and with device, carrier,
 * connection, time-zone and OS details gathered from Utils on each call. phrasebook and guide are
 * shortcuts that set the section of a view.
 */
package com.syrivan.misc;

import android.content.Context;

import java.util.HashMap;

/**
 * Deprecated, so the compiler warns at each use outside this class.
 */
@Deprecated
public class ComScoreConstants {
	//event types
	public static final String EVENT_TYPE_LAUNCH = "launch";
    public static final String EVENT_TYPE_DOWNLOAD = "download";
    public static final String EVENT_TYPE_VIEW = "view";
    public static final String EVENT_TYPE_SEARCH = "search"; 
	
    //launch types
	public static final String LAUNCH_TYPE_FIRST_RUN = "first_run";
    public static final String LAUNCH_TYPE_REGULAR = "regular";
    public static final String LAUNCH_TYPE_UPDATE = "update";
    
    //page type
    public static final String PAGE_TYPE_MAIN = "main";
    public static final String PAGE_TYPE_POI = "poi";
    public static final String PAGE_TYPE_POI_LIST = "poi_list";
    public static final String PAGE_TYPE_POI_CATEGORY = "poi_category";
    public  static final String PAGE_TYPE_POI_CATEGORY_LIST = "poi_category_list";
    public static final String PAGE_TYPE_EVENT = "event";
    public static final String PAGE_TYPE_EVENT_LIST = "event_list";
    public static final String PAGE_TYPE_ROUTE = "route";
    public static final String PAGE_TYPE_ROUTE_LIST = "route_list";
    public static final String PAGE_TYPE_ROUTE_WAYPOINT_TEXT = "route_waypoint_text";
    public static final String PAGE_TYPE_PHOTOGALLERY = "photogallery";
    public static final String PAGE_TYPE_CITY = "city";
    public static final String PAGE_TYPE_COUNTRY = "country";
    public static final String PAGE_TYPE_REGION = "region";
    public static final String PAGE_TYPE_POI_ON_ONLINE_MAP = "poi_on_online_map";
    public static final String PAGE_TYPE_POI_ON_OFFLINE_MAP = "poi_on_offline_map";
    public static final String PAGE_TYPE_ROUTE_ON_ONLINE_MAP = "route_on_online_map";
    public static final String PAGE_TYPE_ROUTE_ON_OFFLINE_MAP = "route_on_offline_map";
    public static final String PAGE_TYPE_ONLINE_MAP = "online_map";
    public static final String PAGE_TYPE_OFFLINE_MAP = "offline_map";
    public static final String PAGE_TYPE_REFERENCE_MAIN = "reference_main";
    public static final String PAGE_TYPE_REFERENCE_ARTICLE = "reference_article";    
    public static final String PAGE_TYPE_PHRASEBOOK_MAIN = "phrasebook_main";
    public static final String PAGE_TYPE_PHRASEBOOK_CATEGORY = "phrasebook_category";
    public static final String PAGE_TYPE_PHRASEBOOK_LANGUAGE = "phrasebook_language";
    public static final String PAGE_TYPE_PHRASEBOOK_PHRASE = "phrasebook_phrase";
    
    //download type 
    public static final String DOWNLOAD_TYPE_CITY = "city";
    public static final String DOWNLOAD_TYPE_COUNTRY = "country";
    public static final String DOWNLOAD_TYPE_REGION = "region";
    public static final String DOWNLOAD_TYPE_MAP = "map";
    
    //section type
    public static final String SECTION_TYPE_GUIDE = "guide";
    public static final String SECTION_TYPE_PHRASEBOOK = "phrasebook";    
    
    
    // extra holds key/value pairs; pairs with a null part are skipped
    private static HashMap<String, String> makeDefaultLabels(Context context, String ... extra) {
    	HashMap<String, String> labels = new HashMap<String, String>();

    	// extra is null only when a caller passes a null array explicitly; with no extra arguments
    	// it is an empty array.
    	if (extra != null) {
    		// Pairs are read two at a time, so callers must pass an even count; with an odd count
    		// the last key reads extra[i + 1] past the end and throws
    		// ArrayIndexOutOfBoundsException.
    		for (int i = 0; i < extra.length; i += 2) {
    			if (extra[i] != null && extra[i + 1] != null) {
    				labels.put(extra[i], extra[i + 1]);
    			}
    		}
    	}

    	// Constant labels are written after the caller's pairs, so a caller key that matches one
    	// of them is overwritten.
    	labels.put("ns_site", "sup-total-apps");
    	labels.put("sup_site", "a-syrivan-app");
        
    	// Device and connection values are looked up anew for every event rather than stored.
    	labels.put("sm_ad_rg_app_version", Utils.formatVersion(context));
    	labels.put("sm_ad_rg_connection_type", Utils.formatConnectionType(context));
        
    	labels.put("sm_ad_rg_carrier_id", Utils.formatCarrierId(context));
    	labels.put("sm_ad_rg_carrier_name", Utils.formatCarrierName(context));
    	labels.put("sm_ad_rg_device_tz_name", Utils.formatTZ(context));
    	labels.put("sm_ad_rg_tz_continent", Utils.formatSyrivanContinent(context));
    	labels.put("sm_ad_rg_tz_country", Utils.formatSyrivanCountry(context));
    	labels.put("sm_ad_rg_device_type", Utils.formatDeviceType(context));
    	labels.put("sm_ad_rg_device_model", Utils.formatDeviceName());
    	labels.put("sm_ad_rg_device_screen_resolution", Utils.formatScreenResolution(context));
    	labels.put("sm_ad_rg_device_os_major_version", Utils.formatAndroidMajorVer(context));
    	labels.put("sm_ad_rg_device_os_version", Utils.formatAndroidVer(context));
        
    	return labels;
    }
    
    public static void launch(Context context, String launchType) {
    	// Two pairs: event type launch and the given launch type, such as LAUNCH_TYPE_FIRST_RUN; a
    	// null launchType drops that label.
    	HashMap<String, String> labels = makeDefaultLabels(context,
    			"sm_ad_rg_event_type", EVENT_TYPE_LAUNCH,
    			"sm_ad_rg_app_launch_type", launchType);
    	
    	hidden(labels);
    }

    public static void view(Context context, String section,  
    		String pageType, String pageName, String pageId, String destName, String destId) {
    	// A null argument drops only its own label, so phrasebook views carry no page id or
    	// destination labels.
    	HashMap<String, String> labels = makeDefaultLabels(context,
    			"sm_ad_rg_event_type", EVENT_TYPE_VIEW,
    			"sm_pd_rg_section", section,
    			"sm_pd_rg_page_type", pageType,
    			"sm_pd_rg_page_name", pageName,
    			"sm_pd_rg_page_id", pageId,
    			"sm_pd_rg_destination_name", destName,
    			"sm_pd_rg_destination_id", destId);
    	
    	// The HashMap argument resolves to the private one-parameter overload, not back to this
    	// method.
    	view(labels);
    }

	public static void download(Context context, 
			String downloadType, String idAttrValue, String apiType) {
		// idAttrValue becomes the download id label; a null one is left out like any other null
		// pair.
		HashMap<String, String> labels = makeDefaultLabels(context,
				"sm_ad_rg_event_type", EVENT_TYPE_DOWNLOAD,
				"sm_pd_rg_download_type", downloadType,
				"sm_pd_rg_download_id", idAttrValue,
				"sm_pd_rg_download_api_type", apiType);

		hidden(labels);
	}
    public static void phrasebook(Context context, String pageType, String pageName) {
    	view(context, SECTION_TYPE_PHRASEBOOK, pageType, pageName, null, null, null);
    }
    /**
     * idAttr is passed in the page id position.
     */
    public static void guide(Context context, String pageType, String pageName, String idAttr, String destName, String destId) {
    	view(context, SECTION_TYPE_GUIDE, pageType, pageName, idAttr, destName, destId);
    }
    
    private static void hidden(HashMap<String, String> labels) {
	}
    
    private static void view(HashMap<String, String> labels) {
	}
}
