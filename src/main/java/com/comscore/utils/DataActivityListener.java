package com.comscore.utils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.comscore.analytics.comScore;

/**
 *  Class that listens to data activity requests.
 */
public class DataActivityListener extends PhoneStateListener
{
    private static DataActivityListener instance = null;

    /**
     * Returns the singleton instance.
     *
     * @return DataActivityListener singleton instance.
     */
    public static DataActivityListener getInstance()
    {
        if (instance == null)
        {
            synchronized (DataActivityListener.class)
            {
                if (instance == null)
                {
                    instance = new DataActivityListener();
                }
            }
        }
        return instance;
    }

    /**
     * {@inheritDoc}
     * <br/>
     * When traffic in both directions (DATA_ACTIVITY_INOUT) is seen on a data channel, start sending in the unsent offline measurements
     */
    @Override
    public void onDataActivity(int direction)
    {
        super.onDataActivity(direction);
        // Only traffic in both directions triggers a flush. IN, OUT, NONE and DORMANT are ignored,
        // and every INOUT callback flushes again.
        switch (direction)
        {
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                comScore.FlushOfflineMeasurementsCache();
                break;
        }
    }

}
