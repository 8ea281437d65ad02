/*
 * Holds one int as a BSONValue: getInt returns it, and toString appends its decimal digits at any
 * nesting level.
 */
package org.dorsalio;

class BSONIntValue extends BSONValue {

    private int value;

    @Override
    void toString(StringBuffer stringBuffer, int level) {
        stringBuffer.append(value);
    }

    public BSONIntValue(int value) {
        this.value = value;
    }

    @Override
    public int getInt() {
        return value;
    }

}
