/*
 * The broker request rules of RequestBuilder: fillHeaders puts the target URL, the Referer, the
 * other headers and a POST body in the tags the stand-in reads, and buildBody starts with the
 * packet's own length, which is where the file bytes of an upload begin.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class RequestBuilderTest {

    @Test
    public void fillHeadersPutsUrlRefererHeadersAndBody() {
        byte[] body = "q=1".getBytes();
        HttpMessage req = new HttpMessage(55, "http://site.example/a", body);
        req.method = "POST";
        req.setHeader("Referer", "http://site.example/");
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        SimplifiedBrokerRequest r = new SimplifiedBrokerRequest();
        new RequestBuilder().fillHeaders(r, req, null);
        assertEquals("http://site.example/a", r.url);
        assertEquals("http://site.example/", r.referer);
        Vector lines = new Vector();
        lines.addElement("Content-Type: application/x-www-form-urlencoded");
        assertEquals(lines, r.headers);
        assertArrayEquals(body, r.body);
    }

    @Test
    public void buildBodyStartsWithItsOwnLength() throws Exception {
        HttpMessage req = new HttpMessage(55, "http://site.example/", null);
        SimplifiedBrokerRequest r = new SimplifiedBrokerRequest();
        r.url = req.url;
        byte[] bs = RequestBuilder.buildBody(req, "Simplified", r);
        assertEquals(bs.length, ByteUtil.readInt(bs, 0));
    }
}
