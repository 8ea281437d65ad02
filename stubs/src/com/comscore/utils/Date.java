/* Stand-in for com.comscore.utils.Date of the old comScore analytics SDK, which no registry serves. */
package com.comscore.utils;

public class Date
{
    private static final Date instance = new Date();

    public static Date getInstance()
    {
        return instance;
    }

    /**
     * @return milliseconds since 1970-01-01 UTC
     */
    public long unixTime()
    {
        return System.currentTimeMillis();
    }
}
