package org.dorsalio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class converts bson stream into bson structure.
 * <p/>
 * Supported element kinds:<br/>
 * Double<br/>
 * String<br/>
 * Object<br/>
 * Array<br/>
 * Binary data<br/>
 * Boolean<br/>
 * DateTime<br/>
 * Null value<br/>
 * 32-bit Integer<br/>
 * 64-bit integer<br/>
 * Other element kinds are skipped.
 */
public class BSONReader {
    private InputStream inputStream;
    private BinaryListener binaryListener;
    private ProgressListener progressListener;
    private byte[] b1024 = new byte[1024];
    private byte[] b8 = new byte[8];
    private byte[] b4 = new byte[4];
    private byte[] b1 = new byte[1];

    /**
     * Binary stream watcher interface can be used to work with
     * binary value directly, during the operation of decoding the incoming stream.<br/>
     * Keep in mind. When using this method - binary value will be removed from incoming bson object.
     * For get forward work with bson object - key will exist, but value will be empty.
     * <p/>
     * Example of use:<br/>
     * <code>
     *     BSONReader.read(content_stream, new BSONReader.BinaryListener() {
     *          public void onBinary(BSONObject document, String key, byte[] value) {
     *              // value somewhere, but not in <code>document</code>.
     *              Log.d("test", "Binary length is " + value.length);
     *          }
     *      }, new BSONReader.ProgressListener() {
     *          @Override
     *          public void onProgress(int progress) {
     *              // this method will be called as part of document decode process.
     *              Log.d("test", "Progress number is " + progress);
     *          }
     *     });
     * </code>
     */
    public static interface BinaryListener {
        /**
         * Called by binary stream watcher for every binary value in the stream.
         *
         * @param document content-holder, current object.
         * @param key      value key.
         * @param data     binary bson value by its key.
         */
        public void onBinary(BSONObject document, String key, byte[] data);
    }

    /**
     * Progress stream watcher interface can be used to work with
     * progress value directly, during the operation of decoding the incoming stream.<br/>
     *
     * @see org.dorsalio.BSONReader.BinaryListener
     * <p/>
     * <code>
     *     BSONReader.read(content_stream, new BSONReader.BinaryListener() {
     *          public void onBinary(BSONObject document, String key, byte[] value) {
     *              // value somewhere, but not in <code>document</code>.
     *              Log.d("test", "Binary length is " + value.length);
     *          }
     *      }, new BSONReader.ProgressListener() {
     *          @Override
     *          public void onProgress(int progress) {
     *              // this method will be called as part of document decode process.
     *              Log.d("test", "Progress number is " + progress);
     *          }
     *     });
     * </code>
     */
    public static interface ProgressListener {
        /**
         * Called by progress stream watcher every time
         * a chunk of the stream has been read.
         *
         * @param progress number of bytes read.
         */
        public void onProgress(int progress);
    }

    private BSONReader(InputStream inputStream, BinaryListener binaryListener, ProgressListener progressListener) {
        this.inputStream = inputStream;
        this.binaryListener = binaryListener;
        this.progressListener = progressListener;

    }

    private boolean read(byte[] b) throws IOException {
        return read(b, b.length);
    }

    private boolean read(byte[] b, int count) throws IOException {
        int length = Math.min(count, b.length);
        int off = 0;
        while (off < length) {
            int len = inputStream.read(b, off, length - off);
            if (len == -1) {
                return false;
            }
            off += len;
            if (progressListener != null) {
                progressListener.onProgress(len);
            }
        }
        return true;
    }

    private int readInt32() throws BSONException, IOException {
        if (!read(b4)) {
            throw new BSONException("Unexpectedly terminated: int32");
        }
        return ByteBuffer.wrap(b4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private byte readByte() throws BSONException, IOException {
        if (!read(b1)) {
            throw new BSONException("Unexpectedly terminated: byte");
        }
        return b1[0];
    }

    private double readDouble() throws BSONException, IOException {
        if (!read(b8)) {
            throw new BSONException("Unexpectedly terminated: double");
        }
        return ByteBuffer.wrap(b8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    private long readInt64() throws BSONException, IOException {
        if (!read(b8)) {
            throw new BSONException("Unexpectedly terminated: int64");
        }
        return ByteBuffer.wrap(b8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    ByteArrayOutputStream os = new ByteArrayOutputStream(32);

    private String readCString() throws BSONException, IOException {
        os.reset();
        while (read(b1)) {
            if (b1[0] == 0) {
                return new String(os.toByteArray(), "utf8");
            } else {
                os.write(b1);
            }
        }
        throw new BSONException("Unexpectedly terminated: cstring");
    }

    private String readString() throws BSONException, IOException {
        int l = readInt32();
        if (l < 1) {
            throw new BSONException("Incorrect format: string");
        }
        os.reset();
        int remaining = l;
        while (remaining > 0) {
            int count = Math.min(b1024.length, remaining);
            if (!read(b1024, count)) {
                throw new BSONException("Unexpectedly terminated: string");
            }
            os.write(b1024, 0, count);
            remaining -= count;
        }
        byte[] b = os.toByteArray();
        if (b[l - 1] != 0) {
            throw new BSONException("Unexpectedly terminated: string");
        }
        return new String(b, 0, l - 1, "utf8");
    }

    private byte[] readBinary() throws BSONException, IOException {
        os.reset();
        int l = readInt32();
        // binary subtype is skipped
        readByte();
        while (l > 0) {
            int count = Math.min(b1024.length, l);
            if (read(b1024, count)) {
                os.write(b1024, 0, count);
            } else {
                throw new BSONException("Unexpectedly terminated: binary");
            }
            l -= count;
        }
        return os.toByteArray();
    }

    private BSONObject readDocument(BSONObject parent) throws BSONException, IOException {
        Map<String, BSONValue> values = new LinkedHashMap<>();
        BSONObject result = new BSONObject(values, parent);
        readInt32();
        int t;
        while ((t = readByte()) != 0) {
            String name = readCString();
            BSONValue value = null;
            switch (t) {
                case BSONTypes.FLOAT:
                    value = new BSONFloatValue(readDouble());
                    break;
                case BSONTypes.STRING:
                    value = new BSONStringValue(readString());
                    break;
                case BSONTypes.OBJECT:
                case BSONTypes.ARRAY:
                    value = new BSONObjectValue(readDocument(result));
                    break;
                case BSONTypes.BINARY:
                    byte[] data = readBinary();
                    if (binaryListener != null) {
                        binaryListener.onBinary(result, name, data);
                        data = null;
                    }
                    value = new BSONBinaryValue(data);
                    break;
                case BSONTypes.BOOL:
                    value = new BSONBooleanValue(readByte() == 1);
                    break;
                case BSONTypes.DATETIME:
                    value = new BSONDateTimeValue(new Date(readInt64()));
                    break;
                case BSONTypes.NULL:
                    value = BSONNullValue.NULL;
                    break;
                case BSONTypes.INT32:
                    value = new BSONIntValue(readInt32());
                    break;
                case BSONTypes.INT64:
                    value = new BSONLongValue(readInt64());
                    break;
                // the kinds not read: their payload is skipped, so the next element is read from its start
                case BSONTypes.OBJECT_ID:
                    readInt64();
                    readInt32();
                    break;
                case BSONTypes.TIMESTAMP:
                    readInt64();
                    break;
                case BSONTypes.JS_CODE:
                case BSONTypes.SYMBOL:
                    readString();
                    break;
                case BSONTypes.DB_POINTER:
                    readString();
                    readInt64();
                    readInt32();
                    break;
                case BSONTypes.JS_CODE_SCOPE:
                    readInt32();
                    readString();
                    readDocument(result);
                    break;
                case BSONTypes.REGEXP:
                    readCString();
                    readCString();
                    break;
            }
            if (value != null) {
                values.put(name, value);
            }
        }
        return result;
    }

    /**
     * Read bson from stream.
     *
     * @param inputStream bson stream.
     * @return bson object.
     * @throws BSONException if parse error occurs.
     * @throws IOException   if stream error occurs.
     */
    public static BSONObject read(InputStream inputStream) throws BSONException, IOException {
        return read(inputStream, null);
    }

    /**
     * Read bson from stream.
     * Binary stream watcher will inform listener on every binary occurrence in incoming stream.
     *
     * @param inputStream    bson stream.
     * @param binaryListener binary stream watcher.
     * @return bson object.
     * @throws BSONException if parse error occurs.
     * @throws IOException   if stream error occurs.
     */
    public static BSONObject read(InputStream inputStream, BinaryListener binaryListener) throws BSONException, IOException {
        return read(inputStream, binaryListener, null);
    }

    /**
     * Read bson from stream.
     * Binary stream watcher will inform listener on every binary occurrence in incoming stream.
     *
     * @param inputStream      bson stream.
     * @param binaryListener   binary stream watcher.
     * @param progressListener progress stream watcher.
     * @return bson object.
     * @throws BSONException if parse error occurs.
     * @throws IOException   if stream error occurs.
     */
    public static BSONObject read(InputStream inputStream, BinaryListener binaryListener, ProgressListener progressListener) throws BSONException, IOException {
        return new BSONReader(inputStream, binaryListener, progressListener).readDocument(null);
    }
}
