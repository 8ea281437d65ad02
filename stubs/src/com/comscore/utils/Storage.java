/* Stand-in for com.comscore.utils.Storage of the old comScore analytics SDK, which no registry serves.
 * It records nothing. */
package com.comscore.utils;

public class Storage
{
    private static final Storage instance = new Storage();

    public static Storage getInstance()
    {
        return instance;
    }

    public void set(String key, String value)
    {
    }
}
