/*
 * Holds one boolean as a BSONValue: getBoolean returns it, and toString appends true or false at
 * any nesting level.
 */
package org.dorsalio;

class BSONBooleanValue extends BSONValue {

    private boolean value;

    @Override
    void toString(StringBuffer stringBuffer, int level) {
        stringBuffer.append(value);
    }

    public BSONBooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public boolean getBoolean() {
        return value;
    }

}
