/* Stand-in for com.comscore.applications.KeepAliveAlarmReceiver of the old comScore analytics SDK, which no
 * registry serves. It sets no alarm and sends nothing. */
package com.comscore.applications;

public class KeepAliveAlarmReceiver
{
    private static final KeepAliveAlarmReceiver instance = new KeepAliveAlarmReceiver();

    public static KeepAliveAlarmReceiver getInstance()
    {
        return instance;
    }

    public void start(int intervalMillis)
    {
    }

    public void cancel()
    {
    }

    public void processKeepAlive(boolean force)
    {
    }
}
