/*
 * Holds one String as a BSONValue: getString returns it, and toString appends it between double
 * quotes, so abc prints as "abc".
 */
package org.dorsalio;

class BSONStringValue extends BSONValue {

    private String value;

    @Override
    void toString(StringBuffer stringBuffer, int level) {
        stringBuffer.append("\"" + value + "\"");
    }

    public BSONStringValue(String value) {
        this.value = value;
    }

    @Override
    public String getString() {
        return value;
    }

}
