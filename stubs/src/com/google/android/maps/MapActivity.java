/* Stand-in for com.google.android.maps.MapActivity of the Google Maps API v1 add-on, which no registry serves. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
