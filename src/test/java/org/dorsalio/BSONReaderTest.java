/*
 * Builds BSON documents byte by byte with small helpers and checks that BSONReader.read turns them
 * into BSONObject values. The first test covers each value type read, a nested document, an array,
 * and a binary handed to the listener together with its enclosing document. The second checks that
 * element types the reader does not read are skipped without losing the elements after them.
 */
package org.dorsalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class BSONReaderTest {

    /** A BSON element: type, name, value bytes. */
    private static byte[] el(int type, String name, byte[] value) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // An element is its type byte, the name as a zero-terminated UTF-8 string, then the raw
        // value bytes.
        os.write(type);
        os.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        os.write(0);
        os.writeBytes(value);
        return os.toByteArray();
    }

    private static byte[] le(int size, long v) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Size 4 writes an int; any other size writes an 8-byte long.
        if (size == 4) b.putInt((int) v); else b.putLong(v);
        return b.array();
    }

    private static byte[] doc(byte[]... elements) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] e : elements) body.writeBytes(e);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The length prefix counts itself and the trailing zero: an empty body gives 5.
        os.writeBytes(le(4, body.size() + 5));
        os.writeBytes(body.toByteArray());
        os.write(0);
        return os.toByteArray();
    }

    private static byte[] str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The length counts UTF-8 bytes plus the terminator: "Париж" is 10 bytes, so 11 is
        // written.
        os.writeBytes(le(4, b.length + 1));
        os.writeBytes(b);
        os.write(0);
        return os.toByteArray();
    }

    @Test
    public void readsEveryTypeNestedDocumentsArraysAndHandsBinariesToTheListener() throws Exception {
        byte[] png = {1, 2, 3, 4, 5};
        // binary subtype 0x02: int32 length, subtype, then an int32 inner length before the data
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        // The outer length includes the 4-byte inner length: 5 data bytes give 9.
        bin.writeBytes(le(4, png.length + 4));
        bin.write(2);
        bin.writeBytes(le(4, png.length));
        bin.writeBytes(png);
        byte[] bson = doc(
                el(0x01, "lat", le(8, Double.doubleToLongBits(48.85))),
                el(0x02, "title", str("Париж")),
                el(0x08, "is_active", new byte[] {1}),
                el(0x09, "when", le(8, 1798761600000L)),
                el(0x0A, "none", new byte[0]),
                el(0x10, "pos", le(4, 7)),
                el(0x12, "since", le(8, 1798761600L)),
                el(0x03, "image", doc(el(0x02, "src", str("a.png")), el(0x05, "data", bin.toByteArray()))),
                el(0x04, "coords", doc(el(0x01, "0", le(8, Double.doubleToLongBits(1.5))),
                        el(0x01, "1", le(8, Double.doubleToLongBits(2.5))))));

        final List<String> binaries = new ArrayList<>();
        final List<byte[]> data = new ArrayList<>();
        BSONObject o = BSONReader.read(new ByteArrayInputStream(bson), new BSONReader.BinaryListener() {
            @Override
            public void onBinary(BSONObject document, String key, byte[] value) {
                // "src" is written before "data", so the enclosing document already holds it when
                // the listener runs.
                binaries.add(document.getString("src") + "/" + key);
                data.add(value);
            }
        });

        assertEquals(48.85, o.getDouble("lat"), 1e-9);
        assertEquals("Париж", o.getString("title"));
        assertTrue(o.getBoolean("is_active"));
        assertEquals(new Date(1798761600000L), o.getDate("when"));
        assertTrue(o.isNull("none"));
        assertEquals(7, o.getInt("pos"));
        assertEquals(1798761600L, o.getLong("since"));
        assertEquals("a.png", o.getObject("image").getString("src"));
        // An array (type 0x04) is a document with keys "0", "1", ..., read back here as BSONValue
        // elements in order.
        BSONValue[] coords = o.getObject("coords").getAsArray();
        assertEquals(2, coords.length);
        assertEquals(2.5, coords[1].getDouble(), 1e-9);
        assertEquals(List.of("a.png/data"), binaries);
        // the loaders drop the first 4 bytes (the inner length) themselves
        assertArrayEquals(png, java.util.Arrays.copyOfRange(data.get(0), 4, data.get(0).length));
    }

    @Test
    public void skipsTheKindsItDoesNotRead() throws Exception {
        // 0x07 carries 12 bytes and 0x11 carries 8; reading "pos" correctly shows both were
        // skipped by exactly those sizes.
        BSONObject o = BSONReader.read(new ByteArrayInputStream(doc(el(0x07, "_id", new byte[12]),
                el(0x11, "ts", le(8, 5)), el(0x10, "pos", le(4, 7)))));
        assertEquals(7, o.getInt("pos"));
    }
}
