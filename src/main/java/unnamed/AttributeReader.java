/*
 * Reads the page record format. Ids and record tags are one unsigned byte; lengths, geometry and
 * the numbers held in a length field are unsigned big-endian base-128 (7 bits a byte, the high bit
 * set on every byte but the last); fixed-width values take 1, 2 or 4 bytes, big-endian; strings
 * are UTF-8. attributeType gives the value layout of each attribute id, so a reader can step over
 * any attribute it does not want. PageDecoder extends this class and Element calls the same
 * statics, so both walk the bytes alike.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public abstract class AttributeReader {
    /**
     * The block the decoder fills.
     */
    protected DataBlock block;

    public AttributeReader() {
    }

    /**
     * Value layout of an attribute id: 0 string (length + bytes), 1 one byte, 2 two bytes,
     * 3 a number held in the length field with no body, 4 four bytes. Unknown ids are strings.
     */
    public static int attributeType(short id) {
        switch (id) {
            case 12:
            case 170:
            case 174:
                return 1;
            case 9:
                return 2;
            case 138:
            case 146:
            case 199:
            case 200:
            case 201:
                return 3;
            case 7:
            case 8:
                return 4;
            default:
                return 0;
        }
    }

    public static short readTag(byte[] data, int offset) {
        return (short) (data[offset] & 0xFF);
    }

    public static int tagSize(byte[] data, int offset) {
        return 1;
    }

    public static short readId(byte[] data, int offset) {
        return readTag(data, offset);
    }

    public static int readHeaderSize(byte[] data, int offset) {
        return tagSize(data, offset);
    }

    /**
     * Reads a base-128 number: 0x28 is 40, 0x82 0x2C is 300.
     */
    public static int readLength(byte[] data, int offset) {
        int value = 0;
        int b;
        do {
            b = data[offset++];
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /**
     * Bytes taken by the base-128 number at offset.
     */
    public static int lengthSize(byte[] data, int offset) {
        int size = 1;
        while ((data[offset] & 0x80) != 0) {
            offset++;
            size++;
        }
        return size;
    }

    public static int readLengthPrefixSize(byte[] data, int offset) {
        return lengthSize(data, offset);
    }

    /**
     * The same reader as readLength; the 4-byte header colour is read with readDword.
     */
    public static int readInt(byte[] data, int offset) {
        return readLength(data, offset);
    }

    public static int readValue(byte[] data, int offset) {
        return readLength(data, offset);
    }

    public static int valueSize(byte[] data, int offset) {
        return lengthSize(data, offset);
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static short readFlags(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static int readDword(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Bytes of the value that follows the id at offset, by the id's attributeType.
     */
    public static int skipValue(byte[] data, short id, int offset) {
        switch (attributeType(id)) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return lengthSize(data, offset);
            case 4:
                return 4;
            default:
                return lengthSize(data, offset) + readLength(data, offset);
        }
    }

    public static int skipSize(byte[] data, short id, int offset) {
        return skipValue(data, id, offset);
    }

    /**
     * Strings travel as plain UTF-8, so the copied bytes are decoded as they are.
     */
    public static void postProcess(byte[] data) {
        // The page format applies no transform to string bytes.
    }

    /**
     * Decodes len bytes at offset; gives "" for len 0, never null.
     */
    public static String readString(byte[] data, int offset, int len) {
        byte[] result = new byte[len];
        System.arraycopy(data, offset, result, 0, len);
        postProcess(result);
        try {
            return new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
