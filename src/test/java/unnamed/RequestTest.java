/*
 * Tests URL resolution and normalization in UrlUtil, the splitting of a framed broker answer by
 * ResponseParser, form encoding by MultipartForm, and the priority order and blocking of
 * RequestQueue. The helpers build wire bytes bottom up: packet writes numbered fields under a
 * named JceDecoder entry, record puts a body after a BrokerContentInfo packet, and parse puts a
 * BrokerTransferResponse header in front of the records and feeds the whole to one parser in small
 * pieces. Each parse call returns the messages that records filled, and the assertions read those
 * messages back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import org.junit.Test;

public class RequestTest {

    @Test
    public void urlsResolveAndNormalize() {
        // The base has a directory, a query and a fragment, so each case shows which parts
        // survive: "?z" keeps the path and drops the query, "#f" keeps path and query, and
        // "//b.example/u" keeps only the scheme.
        String base = "http://a.example/d/p.html?x#y";
        assertEquals("http://a.example/q", UrlUtil.resolve("../q", base));
        assertEquals("http://a.example/d/s", UrlUtil.resolve("./s", base));
        assertEquals("http://a.example/r?k", UrlUtil.resolve("/r?k", base));
        assertEquals("http://a.example/d/p.html?z", UrlUtil.resolve("?z", base));
        assertEquals("http://a.example/d/p.html?x#f", UrlUtil.resolve("#f", base));
        assertEquals("http://b.example/u", UrlUtil.resolve("//b.example/u", base));
        // Without a scheme, normalize adds http, lowercases the host, drops port 80 and collapses
        // "./" and "b/../", giving /a/c.
        assertEquals("http://a.example/a/c", UrlUtil.normalize("A.Example:80/a/./b/../c"));
        // With true as the second argument the scheme is lowercased, the fragment is dropped, an
        // empty path becomes "/", and a space is escaped as %20 (next line).
        assertEquals("http://h.example/", UrlUtil.normalize("HTTP://H.example#t", true));
        assertEquals("http://h.example/x%20y", UrlUtil.normalize("http://h.example/x y", true));
    }

    /**
     * Field i is written with tag i, so the order of the array sets the tags the reader looks for.
     */
    static byte[] packet(String name, final Object[] fields) throws IOException {
        JceDecoder d = new JceDecoder();
        d.put(name, new JceStruct() {
            public void writeTo(ByteStream s) throws IOException {
                for (int i = 0; i < fields.length; i++) s.write(fields[i], i);
            }
        });
        return d.toBytes();
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] record(int code, String head, String url, byte[] body) throws IOException {
        // Field 1 carries the length of the body placed after the packet; field 4's "123"
        // reappears as the wImgCacheFNV header of the image message below.
        Object[] f = { new Integer(code), new Integer(body.length), head, url, "123" };
        return cat(packet("BrokerContentInfo", f), body);
    }

    /** Frames the records behind a transfer header, then parses the whole in 7-byte chunks. */
    static Vector parse(HttpMessage req, byte[] records) throws IOException {
        // Tag 7 of the header holds the total length of all records that follow it.
        Object[] h = { "t1", new Integer(0), "", new Integer(0), "", new Integer(0), "", new Integer(records.length) };
        byte[] all = cat(packet("BrokerTransferResponse", h), records);
        ResponseParser p = new ResponseParser();
        Vector got = new Vector();
        // Chunks of 7 bytes, with the last flag false only on the final chunk: for 30 bytes the
        // calls start at 0, 7, 14, 21 and 28, and the last takes 2 bytes because 35 < 30 is false.
        for (int i = 0; i < all.length; i += 7) {
            Object[] r = p.parse(req, all, i, Math.min(7, all.length - i), i + 7 < all.length);
            for (int j = 0; j < r.length; j++) {
                // The same message can come back from several calls, so each is kept once, in
                // first-seen order.
                if (!got.contains(r[j])) got.addElement(r[j]);
            }
        }
        assertEquals("t1", p.transferResponse.transferId);
        return got;
    }

    @Test
    public void framedAnswerGivesPageImageAndFile() throws IOException {
        HttpMessage req = new HttpMessage(55, "http://s.example/", null);
        req.host = "tok";
        // A code 0 record fills the request itself; a code 5 record yields a separate message.
        Vector got = parse(req, cat(record(0, "HTTP/1.1 200 OK\r\nCurUrl: http://s.example/p", "", "<page body>".getBytes()),
                record(5, "HTTP/1.1 200 OK\r\nContent-Type: image/png", "http://s.example/i.png", "IMG".getBytes())));
        assertEquals(2, got.size());
        assertSame(req, got.elementAt(0));
        // The CurUrl header of the page record replaces the request's URL.
        assertEquals("http://s.example/p", req.url);
        assertEquals("<page body>", new String(req.getBody()));
        HttpMessage img = (HttpMessage) got.elementAt(1);
        assertEquals(52, img.getKind());
        assertEquals("http://s.example/i.png", img.url);
        // The image message gets the page request's host and key.
        assertEquals("tok" + req.key, img.host + img.key);
        assertEquals("123", img.getHeader("wImgCacheFNV"));
        // The image's Referer is the page's new URL taken from CurUrl, not the URL the request
        // started with.
        assertEquals("http://s.example/p", img.getHeader("Referer"));
        img.prepare();
        assertEquals("IMG", new String(img.data));

        HttpMessage dl = new HttpMessage(55, "http://s.example/f", null);
        // A code 1 record with a FileURL header and an empty body turns the request into kind 54
        // aimed at that URL.
        parse(dl, record(1, "HTTP/1.1 200 OK\r\nFileURL: http://s.example/f.zip", "", new byte[0]));
        assertEquals(54, dl.kind);
        assertEquals("http://s.example/f.zip", dl.url);

        HttpMessage two = new HttpMessage(55, "http://s.example/", null);
        parse(two, cat(record(0, "", "", "first ".getBytes()), record(0, "", "", "second".getBytes())));
        // Two code 0 records for one request join their bodies in order.
        assertEquals("first second", new String(two.getBody()));
    }

    /**
     * Adds the field to the given form and returns it; the "go" field is put in a separate form so
     * it is passed only as the submitting field.
     */
    static FormField field(MultipartForm form, int type, String name, String value, boolean on) {
        FormField f = new FormField(new DataBlock());
        f.type = (byte) type;
        f.name = name;
        f.value = value;
        f.selected = on;
        form.fields.addElement(f);
        return f;
    }

    @Test
    public void formGivesQueryAndMultipartBody() throws IOException {
        MultipartForm form = new MultipartForm();
        // Under charset=utf-8 the query uses + for the space, %26 for & and the two UTF-8 bytes
        // %C3%A9 for é.
        field(form, 0, "q", "a b&\u00e9", false);
        field(form, 3, "c", "1", true);
        // Of the two type 3 fields only the selected one, c, appears; d is left out, and the empty
        // select still gives "e=".
        field(form, 3, "d", "2", false);
        SelectField empty = new SelectField(new DataBlock());
        empty.name = "e";
        form.fields.addElement(empty);
        FormField go = field(new MultipartForm(), 7, "go", "OK", false);
        assertEquals("q=a+b%26%C3%A9&c=1&e=&go=OK", form.toQueryString(go, "charset=utf-8"));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        assertEquals(1, form.writeTo(new HttpMessage("http://s.example/"), body, go));
        // The body uses form.boundary unchanged as each delimiter line and ends with it followed
        // by "--"; part values are written raw, not percent-encoded.
        String b = form.boundary;
        String part = "\r\nContent-Disposition: form-data; name=\"";
        assertEquals(b + part + "q\"\r\n\r\na b&\u00e9\r\n" + b + part + "c\"\r\n\r\n1\r\n"
                + b + part + "e\"\r\n\r\n\r\n" + b + part + "go\"\r\n\r\nOK\r\n" + b + "--\r\n", new String(body.toByteArray(), "UTF-8"));
    }

    @Test
    public void queueHandsOutByPriorityAndBlocks() throws InterruptedException {
        final RequestQueue q = new RequestQueue();
        HttpMessage mine = new HttpMessage("http://s.example/m");
        mine.host = "page";
        q.enqueue("low", 1);
        q.enqueue("high", 5);
        q.enqueue("other", 1);
        q.enqueue(mine, 1);
        // No queued item qualifies for a first argument of 6, so the call returns null once its 30
        // ms timeout passes.
        assertNull(q.fetch(6, null, 30L));
        // "high", queued second with priority 5, comes out before the earlier priority 1 items.
        assertEquals("high", q.fetch(0, "page", 0L));
        // Asked for host "page", the message with that host comes before "low" and "other", which
        // were queued earlier with the same priority.
        assertSame(mine, q.fetch(0, "page", 0L));
        assertEquals("low", q.fetch(0, null, 0L));
        assertEquals("other", q.fetch(0, null, 0L));
        // The thread queues "late" after 100 ms; the fetch below with a timeout of 0 waits until
        // then instead of returning null.
        new Thread() {
            public void run() {
                try { Thread.sleep(100L); } catch (InterruptedException e) { }
                q.enqueue("late", 3);
            }
        }.start();
        assertEquals("late", q.fetch(0, null, 0L));
    }
}
