/*
 * One shared instance stands for every null element; isNull reports true and printing writes
 * <NULL>.
 */
package org.dorsalio;

class BSONNullValue extends BSONValue {

    static final BSONNullValue NULL = new BSONNullValue();

    @Override
    void toString(StringBuffer stringBuffer, int level) {
        stringBuffer.append("<NULL>");
    }

    /**
     * Private so that NULL stays the only instance.
     */
    private BSONNullValue() {
    }

    @Override
    public boolean isNull() {
        return true;
    }
    
}
