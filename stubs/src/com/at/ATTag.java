/* Stand-in for com.at.ATTag of the AT Internet "ATTag" analytics SDK, which no registry serves.
 * It records nothing and sends nothing. */
package com.at;

import android.content.Context;

public class ATTag {

    public enum OfflineMode {
        OfflineModeAlways
    }

    public static ATTag init(Context context, String subdomain, String siteId, String subsite) {
        return new ATTag();
    }

    public void setOfflineMode(OfflineMode mode) {
    }

    public static void sendNow() {
    }
}
