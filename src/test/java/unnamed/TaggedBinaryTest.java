/*
 * Rules of the tagged binary layer: the exact head and number layout, struct lists round trip,
 * skipped and missing fields on read, packets with bytes after them, and the TEA cipher.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

public class TaggedBinaryTest {

    @Test
    public void writesHeadsAndSmallestNumbers() throws IOException {
        // Each write takes a value and then its tag.
        ByteStream s = new ByteStream();
        s.write(0, 7);
        s.write((short) 240, 10);
        s.write(1, 20);
        s.write(new byte[] {5}, 1);
        s.write("", 0);
        // The expected array fixes every byte written, heads included, for a zero int, a short of
        // 240, an int of 1, a one-byte array and an empty string, so any change in the layout
        // fails here.
        assertArrayEquals(new byte[] {0x7C, (byte) 0xA1, 0, (byte) 0xF0, (byte) 0xF0, 20, 1,
                0x1D, 0, 0, 1, 5, 6, 0}, s.toByteArray());
    }

    @Test
    public void bookmarkListRoundTrip() throws IOException {
        BookmarkList list = new BookmarkList();
        // A title of 100 non-ASCII characters checks that long multi-byte strings survive the
        // round trip.
        StringBuffer longTitle = new StringBuffer();
        for (int i = 0; i < 100; i++) {
            longTitle.append("书");
        }
        for (int i = 1; i <= 2; i++) {
            BookMark m = new BookMark();
            // The ids 70000 and 140000 exceed 65535, so they need the full int width on the wire.
            m.bookmarkId = i * 70000;
            m.title = i == 1 ? longTitle.toString() : "t";
            m.url = "http://a.example/" + i;
            m.type = 1;
            list.bookmarks.addElement(m);
        }
        ByteStream w = new ByteStream();
        list.writeTo(w);
        BookmarkList back = new BookmarkList();
        back.readFrom(new ByteStream(w.toByteArray(), 0));
        assertEquals(2, back.bookmarks.size());
        BookMark a = (BookMark) back.bookmarks.elementAt(0);
        BookMark b = (BookMark) back.bookmarks.elementAt(1);
        assertEquals(longTitle.toString(), a.title);
        assertEquals(140000, b.bookmarkId);
        assertEquals("http://a.example/2", b.url);
        assertEquals(1, b.type);
    }

    @Test
    public void readSkipsUnknownAndLeavesMissingEmpty() throws IOException {
        Vector unknown = new Vector();
        unknown.addElement(new BookMark());
        Hashtable map = new Hashtable();
        map.put("k", new byte[] {1, 2});
        ByteStream w = new ByteStream();
        // Tags 20 and 21 carry a struct list and a map that no asserted field receives, so reading
        // has to step over both nested values to reach tag 32.
        w.write(unknown, 20);
        w.write(map, 21);
        w.write(new byte[] {9}, 32);
        Vector urls = new Vector();
        urls.addElement("http://s.example/");
        w.write(urls, 34);
        w.write(123456, 50);
        w.write("z", 100);
        LiteResponse r = new LiteResponse();
        r.readFrom(new ByteStream(w.toByteArray(), 0));
        assertArrayEquals(new byte[] {9}, r.cookie);
        assertEquals(urls, r.urls);
        assertEquals(123456, r.serverTime);
        assertEquals("z", r.zone);
        // Fields whose tags were never written stay null or 0.
        assertNull(r.authData);
        assertNull(r.hosts);
        assertNull(r.region);
        assertEquals(0, r.resultCode);
    }

    @Test
    public void packetReadIgnoresTrailingBytes() throws IOException {
        // The packet has servant, function, request id and two named entries; the reader below
        // needs only the entries.
        JceDecoder d = new JceDecoder();
        d.setServantName("s");
        d.setFuncName("f");
        d.setRequestId(42);
        d.put("", new Integer(0));
        d.put("BrokerTransferResponse", new JceStruct() {
            public void writeTo(ByteStream s) throws IOException {
                s.write("t1", 0);
                s.write(0, 1);
                s.write("", 2);
                s.write(0, 3);
                s.write("", 4);
                s.write(0, 5);
                s.write("", 6);
                s.write(300, 7);
            }
        });
        byte[] packet = d.toBytes();
        byte[] more = new byte[packet.length + 5];
        System.arraycopy(packet, 0, more, 0, packet.length);
        // Five extra bytes, one of them 0x7F, follow the packet, and reading must still succeed.
        more[packet.length + 1] = 0x7F;
        JceDecoder r = new JceDecoder();
        r.setBuffer(more);
        assertEquals(new Integer(0), r.read(new Integer(-1), ""));
        BrokerTransferResponse t = (BrokerTransferResponse) r.read(new BrokerTransferResponse(), "BrokerTransferResponse");
        assertEquals("t1", t.transferId);
        assertEquals(300, t.amount);
        // Asking for a name the packet does not hold returns null, not the given default.
        assertNull(r.read(new Integer(-1), "none"));
    }

    @Test
    public void cipherRoundTrips() {
        byte[] key = "0123456789abcdef".getBytes();
        // len takes 13 and 16: one not a multiple of 8 and one exactly two blocks.
        for (int len = 13; len <= 16; len += 3) {
            byte[] plain = new byte[len];
            for (int i = 0; i < len; i++) {
                plain[i] = (byte) i;
            }
            byte[] enc = new Cipher().encrypt(plain, key);
            // The output is padded to whole 8-byte blocks, and decrypt below returns exactly len
            // bytes, so the padding is removed again.
            assertEquals(0, enc.length % 8);
            assertFalse(java.util.Arrays.equals(plain, java.util.Arrays.copyOf(enc, len)));
            assertArrayEquals(plain, new Cipher().decrypt(enc, key));
        }
    }
}
