/*
 * Holds one double as a BSONValue: getDouble returns it, and toString appends Java's decimal form,
 * such as 1.0 for one.
 */
package org.dorsalio;

class BSONFloatValue extends BSONValue {

    private double value;

    @Override
    void toString(StringBuffer stringBuffer, int level) {
        stringBuffer.append(value);
    }

    public BSONFloatValue(double value) {
        this.value = value;
    }

    @Override
    public double getDouble() {
        return value;
    }

}
