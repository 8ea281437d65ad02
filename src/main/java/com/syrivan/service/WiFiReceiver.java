/*
 * Calls StatTracker.onWifiActivated only for Wi-Fi state broadcasts reporting the enabled state;
 * intents without the extra default to -1 and are ignored.
 */
package com.syrivan.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.syrivan.misc.StatTracker;

public class WiFiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED) {
            StatTracker.onWifiActivated(context);
        }
    }
}
