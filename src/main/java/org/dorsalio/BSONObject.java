/*
 * Holds one decoded document or array as a name-to-value map, plus a link to the document that
 * encloses it. Each typed getter looks up a name and delegates to that value's own getter. A
 * missing name therefore yields the same default as a value of another kind: 0, false or null.
 * toString walks the tree recursively, and each nested object adds one tab of indentation.
 */
package org.dorsalio;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class BSONObject {

    /**
     * The map's iteration order sets the order used by getAsArray and toString; the reader passes
     * a LinkedHashMap, so elements keep their stream order.
     */
    private Map<String, BSONValue> values;
    /**
     * Null for the top-level document.
     */
    private BSONObject parent;

    BSONObject(Map<String, BSONValue> values, BSONObject parent) {
        this.values = values;
        this.parent = parent;
    }

    public int size() {
        return values.size();
    }

    /**
     * Copies the values in map order and drops the keys, so for an array element, index i holds
     * the i-th value that was read.
     */
    public BSONValue[] getAsArray() {
        int i = 0;
        BSONValue[] result = new BSONValue[values.size()];
        for (BSONValue value : values.values()) {
            result[i++] = value;
        }
        return result;
    }

    public BSONObject getParent() {
        return parent;
    }

    /**
     * False both when the name is absent and when it maps to a null value, because isNull treats
     * absence as null.
     */
    public boolean contains(String name) {
        return values.containsKey(name) && !isNull(name);
    }

    public double getDouble(String name) {
        BSONValue value = values.get(name);
        // A present value of another kind falls back to BSONValue's default unless its class
        // overrides this getter.
        return value == null ? 0 : value.getDouble();
    }

    public String getString(String name) {
        BSONValue value = values.get(name);
        return value == null ? null : value.getString();
    }

    public BSONObject getObject(String name) {
        BSONValue value = values.get(name);
        return value == null ? null : value.getObject();
    }

    public byte[] getBinary(String name) {
        BSONValue value = values.get(name);
        return value == null ? null : value.getBinary();
    }

    public boolean getBoolean(String name) {
        BSONValue value = values.get(name);
        return value == null ? false : (value.getBoolean());
    }

    public Date getDate(String name) {
        BSONValue value = values.get(name);
        return value == null ? null : value.getDate();
    }

    public boolean isNull(String name) {
        BSONValue value = values.get(name);
        // An absent name counts as null.
        return value == null ? true : (value.isNull());
    }

    public int getInt(String name) {
        BSONValue value = values.get(name);
        return value == null ? 0 : value.getInt();
    }

    public long getLong(String name) {
        BSONValue value = values.get(name);
        return value == null ? 0 : value.getLong();
    }

    /**
     * Builds level tab characters, so 2 gives two tabs; zero or a negative level gives an empty
     * string.
     */
    private String tabs(int level) {
        String tabs;
        if (level > 0) {
            char[] c = new char[level];
            Arrays.fill(c, '\t');
            tabs = new String(c);
        } else {
            tabs = "";
        }

        return tabs;
    }

    /**
     * The opening brace gets no indent because it follows the key on the caller's line, while
     * entries and the closing brace take level tabs.
     */
    void toString(StringBuffer stringBuffer, int level) {
        String tabs = tabs(level);
        stringBuffer.append("{\n");
        for (Map.Entry<String, BSONValue> entry : values.entrySet()) {
            stringBuffer.append(tabs + "\"" + entry.getKey() + "\" : ");
            // Passes the same level; only BSONObjectValue adds one, so nested documents indent
            // deeper.
            entry.getValue().toString(stringBuffer, level);
            stringBuffer.append("\n");
        }
        stringBuffer.append(tabs + "}\n");
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        toString(result, 0);
        return result.toString();
    }
}
