package com.comscore.instrumentation;

import android.content.Context;

import com.comscore.analytics.DAx;
import com.comscore.analytics.comScore;
import com.comscore.applications.KeepAliveAlarmReceiver;
import com.comscore.utils.Date;
import com.comscore.utils.Storage;

import java.util.HashMap;

/**
 * Singleton class that listens to Activity lifecycle events in order to add extra functionality to the ComScore library like
 *  collecting aggregate labels and issuing keep-alive calls at 30 second intervals. There is one static instance
 *  of the class through which the add-on is trigerred:
 *
 *  InstrumentListener.getInstance().initAppContext(getApplicationContext());
 */
public class InstrumentListener
{
    private static Object            syncObject = new Object();
    private static InstrumentListener instance   = null;

    private long foregroundTimestamp = 0L;

    /**
     * Fetches the singleton instance.
     *
     * @return InstrumentListener singleton instance
     */
    public static InstrumentListener getInstance()
    {
        // The outer check skips locking once the instance exists. The inner check stops two racing
        // threads from both constructing one.
        if (instance == null)
        {
            synchronized (syncObject)
            {
                if (instance == null)
                {
                    instance = new InstrumentListener();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes the context of the application, unless one is already set.
     *
     * @param appContext the application context
     */
    public void initAppContext(Context appContext)
    {
        // The first context set wins, and later calls leave it unchanged.
        if (DAx.getInstance().getAppContext() == null)
        {
            DAx.getInstance().setAppContext(appContext);
        }
    }

    /**
     * Called from the callback of Activity lifecycle events. Starts processKeepAlive() events every 30 secs. Starts monitoring
     * the connectivity changes. Also starts aggregating screen time.
     */
    public void activityResumes()
    {
        Storage.getInstance().set("lastActivityTime", Long.toString(Date.getInstance().unixTime()));
        DAx.getInstance().initConnectivityReceiver();
        // 30000 ms gives the 30 second keep-alive interval.
        KeepAliveAlarmReceiver.getInstance().start(30000);
        // The start time is kept in memory only. activityPauses reports the time elapsed since
        // this moment.
        foregroundTimestamp = System.currentTimeMillis();

        // measure application focus
        HashMap<String, String> labels = new HashMap<String, String>();
        labels.put("ns_ap_fg", "1");
        comScore.Aggregate(labels);
    }

    /**
     * Called when the current activity pauses. Unregisters as listener for changes in connectivity.
     * Also calculates the time spent on this screen.
     */
    public void activityPauses()
    {
        DAx.getInstance().unregisterConnectivityReceiver();
        KeepAliveAlarmReceiver.getInstance().cancel();
        // The repeating alarm is cancelled first, then one final keep-alive is issued directly.
        KeepAliveAlarmReceiver.getInstance().processKeepAlive(true);
        Storage.getInstance().set("lastActivityTime", Long.toString(Date.getInstance().unixTime()));

        // A pause with no prior resume (timestamp 0) reports no duration. The reset to 0 stops a
        // second pause from reporting twice. For example, resume at 1000 and pause at 6000 send
        // ns_ap_dft "5000" (ms).
        if (foregroundTimestamp > 0)
        {
            long foregroundTime = System.currentTimeMillis() - foregroundTimestamp;
            foregroundTimestamp = 0;

            // measure the time already spent in the foreground
            HashMap<String, String> labels = new HashMap<String, String>();
            labels.put("ns_ap_dft", String.valueOf(foregroundTime));
            comScore.Aggregate(labels);
        }
    }


}
