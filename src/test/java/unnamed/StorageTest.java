/*
 * Tests the record-store based persistence: typed values in RecordCache across a rebuild of its
 * instance, entries of RecordBackedCache that several sources share, TypedRecordStore rows of
 * which type 5 is not readable as plain text in the raw store while type 2 is, and CookieManager
 * taking Set-Cookie headers from a live local HTTP server and giving them back by host. Emu.start
 * runs once before the tests because each class here opens its records through the emulated record
 * store.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

public class StorageTest {
    @BeforeClass
    public static void emu() throws Exception {
        Emu.start();
    }

    @Test
    public void recordCacheValuesSurviveReopen() throws Exception {
        RecordCache c = RecordCache.getInstance();
        c.putInt(901, 5);
        // The second put on key 901 replaces the first; -258 needs more than one byte and is
        // negative, so both width and sign are checked.
        c.putInt(901, -258);
        c.putLong(902, (1L << 40) + 3);
        c.putBoolean(903, true);
        c.putCharArray(904, "h\u00e9\u4e2d".toCharArray());
        c.putBytes(905, new byte[] {9, 8}, true);
        // With false as the last argument an existing key is not overwritten: the call returns
        // false and the stored {9, 8} is read back below.
        assertFalse(c.putBytes(905, new byte[] {7}, false));
        c.close();
        Field f = RecordCache.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null); // the next getInstance rebuilds its key table from the store
        c = RecordCache.getInstance();
        assertEquals(-258, c.getInt(901));
        assertEquals((1L << 40) + 3, c.getLong(902));
        assertTrue(c.getBoolean(903));
        assertEquals("h\u00e9\u4e2d", new String(c.getCharArray(904)));
        assertArrayEquals(new byte[] {9, 8}, c.getBytes(905));
        assertEquals(0, c.getInt(902)); // a long record is not an int
    }

    @Test
    public void cachedEntryStaysUntilItsLastSourceDropsIt() {
        RecordBackedCache s = new RecordBackedCache("sources", null);
        s.createEntry("g1", "k", (short) 0, new byte[] {1});
        s.createEntry("g2", "k", (short) 0, new byte[] {2});
        s.removeEntries("g1", "k");
        assertTrue(s.contains("k"));
        s.removeEntries("g2", "k");
        assertFalse(s.contains("k"));
        s.clearEntries(2);
    }

    @Test
    public void loginRowsAreStoredEncrypted() throws Exception {
        TypedRecordStore s = TypedRecordStore.getInstance();
        Vector login = new Vector();
        login.addElement(new String[] {"mail", "bob", "secret-pw"});
        Vector marks = new Vector();
        marks.addElement(new String[] {"home", "http://a.example/"});
        // Both calls return 0; close and load below force the rows to be read back from the store.
        assertEquals(0, s.storeStrings(login, (byte) 5));
        assertEquals(0, s.storeStrings(marks, (byte) 2));
        s.close();
        s.load();
        assertArrayEquals((String[]) login.elementAt(0), (String[]) s.loadStrings((byte) 5).elementAt(0));
        assertArrayEquals((String[]) marks.elementAt(0), (String[]) s.loadStrings((byte) 2).elementAt(0));
        RecordStore rs = RecordStore.openRecordStore(TypedRecordStore.STORE_NAME, false);
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        int seen = 0;
        while (e.hasNextElement()) {
            String raw = new String(e.nextRecord(), "ISO-8859-1");
            // The first byte of each raw record is its type: the type 5 record must not contain
            // the password text, while the type 2 record holds the URL in plain text.
            if (raw.charAt(0) == 5) assertEquals(-1, raw.indexOf("secret-pw"));
            if (raw.charAt(0) == 2) assertTrue(raw.indexOf("a.example") > 0);
            // One bit per type seen; the final check needs bits 5 and 2, that is 32 | 4 = 36.
            seen |= 1 << raw.charAt(0);
        }
        rs.closeRecordStore();
        assertEquals((1 << 5) | (1 << 2), seen);
    }

    @Test
    public void setCookieComesBackForItsHostOnly() throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            x.getResponseHeaders().add("Set-Cookie", "lang=en");
            // A length of -1 sends 204 with no body, so only the headers matter.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
        CookieManager m = CookieManager.getInstance();
        try {
            HttpConnection c = (HttpConnection) Connector.open(url);
            assertEquals(204, c.getResponseCode());
            m.recordCookies(url, c);
            c.close();
        } finally {
            server.stop(0);
        }
        assertEquals("sid=abc; lang=en", m.getCookies("http://127.0.0.1/other").get("Cookie"));
        assertNull(m.getCookies("http://localhost/").get("Cookie"));
        Vector names = new Vector(), values = new Vector();
        names.addElement("Set-Cookie");
        values.addElement("sid=new; Path=/");
        names.addElement("Set-QCookie");
        values.addElement("q=1");
        // Names and values are parallel vectors; the new sid replaces the old one and is now
        // listed after lang, and Set-QCookie is kept under its own QCookie header.
        m.storeHeaders(url, new Vector[] {names, values});
        assertEquals("lang=en; sid=new", m.getCookies(url).get("Cookie"));
        assertEquals("q=1", m.getCookies(url).get("QCookie"));
        // After flush no header is returned for the URL.
        m.flush();
        assertTrue(m.getCookies(url).isEmpty());
    }
}
