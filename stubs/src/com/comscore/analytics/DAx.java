/* Stand-in for com.comscore.analytics.DAx of the old comScore analytics SDK, which no registry serves.
 * It keeps the application context; it watches no connectivity and sends nothing. */
package com.comscore.analytics;

import android.content.Context;

public class DAx
{
    private static final DAx instance = new DAx();

    private Context appContext;

    public static DAx getInstance()
    {
        return instance;
    }

    public Context getAppContext()
    {
        return appContext;
    }

    public void setAppContext(Context appContext)
    {
        this.appContext = appContext;
    }

    public void initConnectivityReceiver()
    {
    }

    public void unregisterConnectivityReceiver()
    {
    }
}
