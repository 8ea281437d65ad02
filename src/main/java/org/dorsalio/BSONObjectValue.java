/*
 * Wraps a nested document or array so it can sit in a parent's value map; printing indents it one
 * level deeper.
 */
package org.dorsalio;

class BSONObjectValue extends BSONValue {

    private BSONObject value;

    @Override
    void toString(StringBuffer stringBuffer, int level) {
        value.toString(stringBuffer, level + 1);
    }

    public BSONObjectValue(BSONObject value) {
        this.value = value;
    }

    @Override
    public BSONObject getObject() {
        return value;
    }
    
}
