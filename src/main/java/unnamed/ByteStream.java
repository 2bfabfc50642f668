/*
 * Tagged binary stream: writer and reader in one class. A writer (no-argument constructor)
 * collects fields for toByteArray; a reader walks a byte array. Each field starts with a head
 * byte (tag << 4) | type, or 0xF0 | type followed by a tag byte for tags from 15 on. Types: 0 int8,
 * 1 int16, 2 int32, 3 int64, 4 float, 5 double, 6 string with a 1-byte length, 7 string with a
 * 4-byte length, 8 map, 9 list, 10 struct begin, 11 struct end, 12 zero, 13 byte array. Numbers
 * are big-endian in their smallest form; a list or map gives its size at tag 0, then its elements
 * at tag 0 (map values at tag 1). Fields are read in ascending tag order: lower tags are skipped,
 * and a missing optional field reads as 0 or null. Null values are written as empty ones.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ByteStream {
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private byte[] data;
    private int pos;
    private String encoding = "UTF-8";
    // type and tag of the head read last
    private int headType;
    private int headTag;

    public ByteStream() {
        this.bytes = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.bytes);
    }

    public ByteStream(byte[] data, int pos) {
        this.data = data;
        this.pos = pos;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public byte[] toByteArray() {
        return this.bytes.toByteArray();
    }

    // ========== 写 ==========

    private void writeHead(int type, int tag) throws IOException {
        if (tag < 15) {
            this.out.writeByte((tag << 4) | type);
        } else {
            this.out.writeByte(0xF0 | type);
            this.out.writeByte(tag);
        }
    }

    /** Also takes byte and short values, which widen to int. */
    public void write(int v, int tag) throws IOException {
        if (v == 0) {
            writeHead(12, tag);
        } else if (v >= -128 && v <= 127) {
            writeHead(0, tag);
            this.out.writeByte(v);
        } else if (v >= -32768 && v <= 32767) {
            writeHead(1, tag);
            this.out.writeShort(v);
        } else {
            writeHead(2, tag);
            this.out.writeInt(v);
        }
    }

    public void write(boolean v, int tag) throws IOException {
        write(v ? 1 : 0, tag);
    }

    public void write(String v, int tag) throws IOException {
        byte[] b = (v == null ? "" : v).getBytes(this.encoding);
        if (b.length <= 255) {
            writeHead(6, tag);
            this.out.writeByte(b.length);
        } else {
            writeHead(7, tag);
            this.out.writeInt(b.length);
        }
        this.out.write(b);
    }

    public void write(byte[] v, int tag) throws IOException {
        if (v == null) {
            v = new byte[0];
        }
        writeHead(13, tag);
        writeHead(0, 0);
        write(v.length, 0);
        this.out.write(v);
    }

    public void write(Vector v, int tag) throws IOException {
        if (v == null) {
            v = new Vector();
        }
        writeHead(9, tag);
        write(v.size(), 0);
        for (int i = 0; i < v.size(); i++) {
            write(v.elementAt(i), 0);
        }
    }

    public void write(Hashtable v, int tag) throws IOException {
        if (v == null) {
            v = new Hashtable();
        }
        writeHead(8, tag);
        write(v.size(), 0);
        for (Enumeration e = v.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            write(key, 0);
            write(v.get(key), 1);
        }
    }

    public void write(int[] v, int tag) throws IOException {
        if (v == null) {
            v = new int[0];
        }
        writeHead(9, tag);
        write(v.length, 0);
        for (int i = 0; i < v.length; i++) {
            write(v[i], 0);
        }
    }

    public void write(byte[][] v, int tag) throws IOException {
        if (v == null) {
            v = new byte[0][];
        }
        writeHead(9, tag);
        write(v.length, 0);
        for (int i = 0; i < v.length; i++) {
            write(v[i], 0);
        }
    }

    /** Writes a String, Integer or byte[] by its type; anything else as a struct field. */
    public void write(Object v, int tag) throws IOException {
        if (v instanceof String) {
            write((String) v, tag);
        } else if (v instanceof Integer) {
            write(((Integer) v).intValue(), tag);
        } else if (v instanceof byte[]) {
            write((byte[]) v, tag);
        } else {
            writeHead(10, tag);
            ((JceStruct) v).writeTo(this);
            writeHead(11, 0);
        }
    }

    // ========== 读 ==========

    private int readHead() {
        int b = this.data[this.pos++] & 0xFF;
        this.headType = b & 0x0F;
        this.headTag = b >> 4;
        if (this.headTag == 15) {
            this.headTag = this.data[this.pos++] & 0xFF;
        }
        return this.headType;
    }

    /** Signed big-endian number of n bytes. */
    private long readNumber(int n) {
        long v = this.data[this.pos++];
        for (int i = 1; i < n; i++) {
            v = (v << 8) | (this.data[this.pos++] & 0xFF);
        }
        return v;
    }

    /**
     * Skips fields of lower tags and stops past the head of the field with this tag. A higher
     * tag, a struct end or the end of the data leaves the position on it and counts as missing,
     * which throws only when the field is required.
     */
    private boolean find(int tag, boolean required) throws IOException {
        while (this.pos < this.data.length) {
            int start = this.pos;
            int type = readHead();
            if (type == 11 || this.headTag > tag) {
                this.pos = start;
                break;
            }
            if (this.headTag == tag) {
                return true;
            }
            skip(type);
        }
        if (required) {
            throw new IOException("missing tag " + tag);
        }
        return false;
    }

    private void skip(int type) throws IOException {
        int n;
        switch (type) {
            case 0: case 1: case 2: case 3:
                this.pos += 1 << type;
                break;
            case 4:
                this.pos += 4;
                break;
            case 5:
                this.pos += 8;
                break;
            case 6:
                n = this.data[this.pos++] & 0xFF;
                this.pos += n;
                break;
            case 7:
                n = (int) readNumber(4);
                this.pos += n;
                break;
            case 8: case 9:
                n = (int) readLong(0, true) * (type == 8 ? 2 : 1);
                for (int i = 0; i < n; i++) {
                    skip(readHead());
                }
                break;
            case 10:
                skipToStructEnd();
                break;
            case 13:
                readHead();
                n = (int) readLong(0, true);
                this.pos += n;
                break;
        }
    }

    private void skipToStructEnd() throws IOException {
        int type;
        while ((type = readHead()) != 11) {
            skip(type);
        }
    }

    public long readLong(int tag, boolean required) throws IOException {
        if (!find(tag, required) || this.headType == 12) {
            return 0;
        }
        if (this.headType > 3) {
            throw new IOException("tag " + tag + " is not a number");
        }
        return readNumber(1 << this.headType);
    }

    public String readString(int tag, boolean required) throws IOException {
        if (!find(tag, required)) {
            return null;
        }
        int len = this.headType == 6 ? this.data[this.pos++] & 0xFF : (int) readNumber(4);
        this.pos += len;
        return new String(this.data, this.pos - len, len, this.encoding);
    }

    /** Reads a byte array; the sample only selects this overload. */
    public byte[] read(byte sample, int tag, boolean required) throws IOException {
        if (!find(tag, required)) {
            return null;
        }
        readHead();
        byte[] v = new byte[(int) readLong(0, true)];
        System.arraycopy(this.data, this.pos, v, 0, v.length);
        this.pos += v.length;
        return v;
    }

    /**
     * Reads a value of the sample's type: Integer, String, byte[], Vector, or a struct, which is
     * filled in place and returned.
     */
    public Object read(Object sample, int tag, boolean required) throws IOException {
        if (sample instanceof Integer) {
            return new Integer((int) readLong(tag, required));
        }
        if (sample instanceof String) {
            return readString(tag, required);
        }
        if (sample instanceof byte[]) {
            return read((byte) 0, tag, required);
        }
        if (sample instanceof Vector) {
            return readVector((Vector) sample, tag, required);
        }
        if (!find(tag, required)) {
            return null;
        }
        ((JceStruct) sample).readFrom(this);
        skipToStructEnd();
        return sample;
    }

    /** The sample's one element gives the element type; each struct element is a new instance. */
    public Object readVector(Vector sample, int tag, boolean required) throws IOException {
        if (!find(tag, required)) {
            return null;
        }
        int n = (int) readLong(0, true);
        Object element = sample.elementAt(0);
        Vector v = new Vector();
        for (int i = 0; i < n; i++) {
            Object item = element;
            if (element instanceof JceStruct) {
                try {
                    item = element.getClass().newInstance();
                } catch (Exception e) {
                    throw new IOException(e.toString());
                }
            }
            v.addElement(read(item, 0, true));
        }
        return v;
    }

    /** The sample's one entry gives the key and value types. */
    public Object readMap(Hashtable sample, int tag, boolean required) throws IOException {
        if (!find(tag, required)) {
            return null;
        }
        int n = (int) readLong(0, true);
        Object key = sample.keys().nextElement();
        Object value = sample.get(key);
        Hashtable map = new Hashtable();
        for (int i = 0; i < n; i++) {
            map.put(read(key, 0, true), read(value, 1, true));
        }
        return map;
    }
}
