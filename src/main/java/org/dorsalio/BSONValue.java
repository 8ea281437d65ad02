/*
 * Base for every decoded element. Each getter returns a neutral default of 0, false or null, and a
 * subclass overrides the getter that matches its kind.
 */
package org.dorsalio;

import java.util.Date;

public abstract class BSONValue {

    public double getDouble() {
        return 0;
    }

    public String getString() {
        return null;
    }

    public BSONObject getObject() {
        return null;
    }

    public byte[] getBinary() {
        return null;
    }

    public boolean getBoolean() {
        return false;
    }

    public Date getDate() {
        return null;
    }

    public boolean isNull() {
        return false;
    }

    public int getInt() {
        return 0;
    }

    public long getLong() {
        return 0;
    }

    /**
     * Appends this value's text; level is the current indentation depth, which nested objects
     * raise.
     */
    abstract void toString(StringBuffer stringBuffer, int level);
}
