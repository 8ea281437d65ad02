/*
 * Holds one Date as a BSONValue: getDate returns it, and toString appends the Date's own text, or
 * null for a null date.
 */
package org.dorsalio;

import java.util.Date;

class BSONDateTimeValue extends BSONValue {

    private Date value;

    @Override
    void toString(StringBuffer stringBuffer, int level) {
        stringBuffer.append(value);
    }

    public BSONDateTimeValue(Date value) {
        this.value = value;
    }

    @Override
    public Date getDate() {
        return value;
    }

}
