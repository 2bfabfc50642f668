/*
 * Rules of the page record format as Element reads it: attributes found behind ids of other
 * types, base-128 numbers, absent attributes, and the byte-buffer mode of AttributeMap.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PageModelTest {

    private static byte[] bytes(String s) throws Exception {
        return s.getBytes("UTF-8");
    }

    /** Lays out tag, VI length, body as PageDecoder reads it and points an Element at the attributes. */
    private static Element record(byte[] data) {
        // The Element reads its attributes from the block, so the whole record has to be appended
        // to it first.
        DataBlock block = new DataBlock();
        block.appendData(data);
        Element e = new Element(block);
        int pos = 0;
        e.tag = AttributeReader.readTag(data, pos);
        pos += AttributeReader.tagSize(data, pos);
        int end = AttributeReader.readLength(data, pos);
        pos += AttributeReader.lengthSize(data, pos);
        // The length counts bytes after its own field, so end is the length plus the position
        // where the length field ended.
        end += pos;
        e.left = AttributeReader.readValue(data, pos);
        pos += AttributeReader.valueSize(data, pos);
        e.top = AttributeReader.readValue(data, pos);
        pos += AttributeReader.valueSize(data, pos);
        e.width = AttributeReader.readValue(data, pos);
        pos += AttributeReader.valueSize(data, pos);
        e.height = AttributeReader.readValue(data, pos);
        pos += AttributeReader.valueSize(data, pos);
        e.offset = pos;
        // The attribute area is what lies between the four layout values and end.
        e.length = end - pos;
        return e;
    }

    @Test
    public void linkRecordGivesTextAddressAndFormIndex() throws Exception {
        byte[] text = bytes("\u9875 2");
        byte[] href = bytes("http://x/p2");
        byte[] head = { 0x03, 0, 0x00, 0x10, (byte) 0x81, 0x00, 0x10,
                0x0C, 0x02, 0x09, 0x00, 0x01, (byte) 0xC9, (byte) 0x82, 0x2C,
                (byte) 0x9B, (byte) text.length };
        byte[] data = new byte[head.length + text.length + 2 + href.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(text, 0, data, head.length, text.length);
        int p = head.length + text.length;
        data[p] = 0x6E;
        data[p + 1] = (byte) href.length;
        System.arraycopy(href, 0, data, p + 2, href.length);
        // The length byte is written after the body is assembled, so it covers every byte after
        // the first two.
        data[1] = (byte) (data.length - 2);

        Element e = record(data);
        assertEquals(128, e.width);
        // Every getter searches the same attribute area, whatever type of attribute comes before
        // the one it wants.
        assertEquals("\u9875 2", e.getString((short) 155));
        assertEquals("http://x/p2", e.getString((short) 110));
        assertEquals(300, e.getInt((short) 201));
        assertEquals(2, e.getInt((short) 12));
        assertTrue(e.isInteractive());
    }

    @Test
    public void numbersAreBigEndianBase128() {
        byte[] data = { (byte) 0x82, 0x2C, (byte) 0x80, (byte) 0x80, 0x05 };
        assertEquals(300, AttributeReader.readLength(data, 0));
        // Each size call gives the number of bytes its value used, which is how callers step to
        // the next field.
        assertEquals(2, AttributeReader.lengthSize(data, 0));
        assertEquals(5, AttributeReader.readInt(data, 2));
        assertEquals(3, AttributeReader.readLengthPrefixSize(data, 2));
    }

    @Test
    public void absentAttributeGivesMinValue() {
        byte[] data = { 0x03, 0x09, 0, 0, 0, 0, 0x0C, 0x41, (byte) 0x9B, 0x01, 'a' };
        Element e = record(data);
        // An attribute that is not present gives Integer.MIN_VALUE from getInt and null from
        // getString, so callers must check for these.
        assertEquals(Integer.MIN_VALUE, e.getInt((short) 201));
        assertNull(e.getString((short) 110));
    }

    @Test
    public void booleanOfANumberAttributeSkipsItsValue() {
        byte[] data = { 0x03, 0x08, 0, 0, 0, 0, (byte) 0xAA, 0x01, (byte) 0xC9, 0x05 };
        Element e = record(data);
        assertFalse(e.getBoolean((short) 201));
        // Reading attribute 170 has to step over attribute 201's value bytes to find it.
        assertTrue(e.getBoolean((short) 170));
    }

    @Test
    public void byteBufferKeepsBytesWhenItGrows() {
        AttributeMap buf = new AttributeMap((byte) 1, 2);
        // append takes a source array, a start offset and a count; here it copies only 2 and 3.
        buf.append(new byte[] { 1, 2, 3 }, 1, 2);
        buf.append(new byte[] { 4, 5, 6 }, 0, 3);
        assertEquals(5, buf.size());
        // After the buffer grows, the earlier bytes are still there and in order.
        assertArrayEquals(new byte[] { 2, 3, 4, 5, 6 }, buf.toByteArray());
        buf.reset();
        assertEquals(0, buf.toByteArray().length);
        // A buffer made with no arguments gives an empty array, not null.
        assertEquals(0, new AttributeMap().toArray().length);
    }
}
