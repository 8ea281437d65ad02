/* Stand-in for com.comscore.analytics.comScore of the old comScore analytics SDK, which no registry serves
 * (the served com.comscore:android-analytics has another API). It records nothing and sends nothing. */
package com.comscore.analytics;

import java.util.HashMap;

public class comScore
{
    public static void Aggregate(HashMap<String, String> labels)
    {
    }

    public static void FlushOfflineMeasurementsCache()
    {
    }
}
