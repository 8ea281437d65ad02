/*
 * Wraps the bytes of a binary element; getBinary returns the stored array itself, not a copy.
 */
package org.dorsalio;

import java.util.Arrays;

class BSONBinaryValue extends BSONValue {

    /**
     * Null when the reader handed the bytes to a listener instead of keeping them.
     */
    private byte[] value;

    @Override
    void toString(StringBuffer stringBuffer, int level) {
        stringBuffer.append(Arrays.toString(value));
    }

    public BSONBinaryValue(byte[] value) {
        this.value = value; 
    }

    @Override
    public byte[] getBinary() {
        return value;
    }
    
}
