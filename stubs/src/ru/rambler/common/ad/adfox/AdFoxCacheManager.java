/* Stand-in for AdFoxCacheManager of the Rambler AdFox SDK (an outside ad service, served by no registry).
 * Nothing is loaded, so there is nothing to cache. */
package ru.rambler.common.ad.adfox;

import android.content.Context;

public class AdFoxCacheManager {

    public static void init(Context context) {
    }
}
