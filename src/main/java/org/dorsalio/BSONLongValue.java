/*
 * Holds one long as a BSONValue: getLong returns it, and toString appends its decimal digits with
 * no L suffix.
 */
package org.dorsalio;

class BSONLongValue extends BSONValue {

    private long value;

    @Override
    void toString(StringBuffer stringBuffer, int level) {
        stringBuffer.append(value);
    }

    public BSONLongValue(long value) {
        this.value = value;
    }

    @Override
    public long getLong() {
        return value;
    }

}
