/*
 * Stand-in for the page engine server, which can't be had: the remote server that fetches a web
 * page for the phone and turns it into the page records the client's PageDecoder reads. It runs as
 * the HTTP proxy of the emulator JVM (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so every
 * request the MIDlet makes arrives here as an absolute-URI request whatever host it names. Nothing
 * is forwarded to the network: a page request (a POST whose packet holds the SimplifiedBrokerRequest
 * "req") is answered from the local test site (TestSite) as a BrokerTransferResponse followed by
 * BrokerContentInfo parts, or with 502 when the page's server fails (a 5xx status); a POST whose
 * packet holds the encrypted LiteRequest "cb" goes to the handshake stand-in (Handshake); any other
 * request is a direct request to the test site.
 *
 * Start: mvn -q -f stubs/pom.xml compile exec:java  (port: -Dstandin.port=N or the first argument,
 * default 8800; site folder: -Dstandin.site=DIR, default stubs/site).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ByteStream;
import unnamed.JceDecoder;
import unnamed.JceStruct;

public final class StandIn {

    /** The end of a part's address: the page's address with "part=N" added. */
    private static final Pattern PART = Pattern.compile("[?&]part=(\\d+)$");

    private final TestSite site;
    private final AtomicInteger transfers = new AtomicInteger();
    private final Handshake handshake;

    StandIn(TestSite site) {
        this.site = site;
        this.handshake = new Handshake(site);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8800"));
        String dir = System.getProperty("standin.site");
        if (dir == null) {
            dir = new File("stubs/site").isDirectory() ? "stubs/site" : "site";
        }
        final StandIn standIn = new StandIn(new TestSite(new File(dir)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stand-in on 127.0.0.1:" + port + ", site " + new File(dir).getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            URI uri = ex.getRequestURI();
            String url = uri.isAbsolute() ? uri.toString() : "http://" + ex.getRequestHeaders().getFirst("Host") + uri;
            BrokerRequest request = "POST".equals(ex.getRequestMethod()) ? readPacket(body) : null;
            byte[] lite = request == null ? handshake.answer(body, "http://127.0.0.1:" + ex.getLocalAddress().getPort()) : null;
            byte[] answer = request == null ? null : answer(request, body);
            if (answer != null) {
                send(ex, 200, "application/octet-stream", answer);
            } else if (request != null) {
                send(ex, 502, "text/plain", "Bad gateway: the page's server failed.".getBytes("UTF-8"));
            } else if (lite != null) {
                send(ex, 200, "application/octet-stream", lite);
            } else {
                TestSite.Result r = site.fetch(ex.getRequestMethod(), url, ex.getRequestHeaders().getFirst("Content-Type"), body);
                send(ex, r.status, r.type, r.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("stand-in error: " + e).getBytes("UTF-8"));
        }
    }

    /** The page request in a packet body, or null when the body is no packet holding "req". */
    private static BrokerRequest readPacket(byte[] body) {
        if (body.length < 8 || readInt(body, 0) < 8 || readInt(body, 0) > body.length) {
            return null;
        }
        try {
            JceDecoder packet = new JceDecoder();
            packet.setBuffer(body);
            return (BrokerRequest) packet.read(new BrokerRequest(), "req");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches the target from the test site and frames the answer: the transfer header, then a
     * cached part (code 5) for each image of the page, then the page part (code 0) with the page
     * records, or with part N of them (PageWriter) when the page is larger than the request's page
     * size and the target is the page's address with "part=N" added (part 1 without); bookmark
     * data (BookmarkService.TYPE) goes as it is in a part of code 4; another non-HTML target gives
     * a FileURL part instead, which the client then fetches with a direct GET.
     * A target whose server fails (status 5xx) gives null: there is no page to send.
     */
    byte[] answer(BrokerRequest r, byte[] httpBody) throws IOException {
        String target = r.url == null || r.url.length() == 0 ? "http://www.example.com/" : r.url;
        byte[] post = r.body != null && r.body.length > 0 ? r.body : null;
        String contentType = r.header("Content-Type");
        if (r.type == 2) {
            int start = readInt(httpBody, 0);
            byte[] file = Arrays.copyOfRange(httpBody, start, Math.min(httpBody.length, start + r.fileSize));
            post = TestSite.addFilePart(post, r.boundary, r.partName, r.fileName, r.mime, file);
        }
        Matcher part = PART.matcher(target);
        boolean inParts = part.find();
        String address = inParts ? target.substring(0, part.start()) : target;
        TestSite.Result page = site.fetch(post == null ? "GET" : "POST", address, contentType, post);
        if (page.status >= 500) {
            return null;
        }
        List<Object[]> parts = new ArrayList<>();
        if (page.type.startsWith("text/html")) {
            PageWriter writer = new PageWriter(site, address, r.width);
            byte[] records = writer.write(page.body, inParts ? Math.max(1, Integer.parseInt(part.group(1))) : 1, r.pageSize * 1024);
            for (Map.Entry<String, TestSite.Result> image : writer.images.entrySet()) {
                TestSite.Result img = image.getValue();
                parts.add(new Object[] {5, "HTTP/1.1 200 OK\r\nContent-Type: " + img.type, image.getKey(),
                        String.valueOf(checksum(img.body)), img.body});
            }
            parts.add(new Object[] {0, "HTTP/1.1 " + page.status + " " + (page.status == 200 ? "OK" : "Not Found")
                    + "\r\nContent-Type: text/html; charset=utf-8\r\nCurUrl: " + target, "", "0", records});
        } else if (page.type.equals(BookmarkService.TYPE)) {
            parts.add(new Object[] {4, "HTTP/1.1 200 OK\r\nContent-Type: " + page.type, "", "0", page.body});
        } else {
            parts.add(new Object[] {0, "HTTP/1.1 200 OK\r\nContent-Type: " + page.type + "\r\nFileURL: " + target,
                    "", "0", new byte[0]});
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        for (Object[] p : parts) {
            byte[] data = (byte[]) p[4];
            JceDecoder info = new JceDecoder();
            info.put("BrokerContentInfo", new Fields(p[0], data.length, p[1], p[2], p[3]));
            rest.write(info.toBytes());
            rest.write(data);
        }
        String transferId = r.session != null && r.session.length() > 0 ? r.session : "t" + transfers.incrementAndGet();
        JceDecoder header = new JceDecoder();
        header.put("BrokerTransferResponse", new Fields(transferId, 0, "", 0, "", 0, "", rest.size()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.toBytes());
        rest.writeTo(out);
        return out.toByteArray();
    }

    /** FNV-1a over the bytes, folded to the short range the client's image cache keeps. */
    static short checksum(byte[] data) {
        int h = 0x811C9DC5;
        for (byte b : data) {
            h = (h ^ (b & 0xFF)) * 0x01000193;
        }
        return (short) (h ^ (h >>> 16));
    }

    static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A struct written as the given values at tags 0, 1, 2... (the structs the client only reads). */
    static final class Fields extends JceStruct {
        private final Object[] values;

        Fields(Object... values) {
            this.values = values;
        }

        @Override
        public void writeTo(ByteStream s) throws IOException {
            for (int tag = 0; tag < values.length; tag++) {
                s.write(values[tag], tag);
            }
        }
    }

    /**
     * The SimplifiedBrokerRequest fields the engine uses, read by their tags: 0 request type, 4 the
     * transfer id of the last answer, 10 the canvas width (absent for 240x320), 20 the page size
     * in KB the page is cut into parts of (absent: whole pages), 21 the absolute target URL, 27
     * other headers as "Name: value", 40 the POST body, and for an upload (type 2) 50 the
     * boundary, 51 the MIME type, 52 the file name, 53 the part name, 55 the file size.
     */
    static final class BrokerRequest extends JceStruct {
        int type;
        String session;
        int width = 240;
        int pageSize;
        String url;
        Vector<?> headers;
        byte[] body;
        String boundary;
        String mime;
        String fileName;
        String partName;
        int fileSize;

        @Override
        public void readFrom(ByteStream s) throws IOException {
            type = (int) s.readLong(0, false);
            session = s.readString(4, false);
            int w = (int) s.readLong(10, false);
            if (w > 0) {
                width = w;
            }
            pageSize = (int) s.readLong(20, false);
            url = s.readString(21, false);
            Vector<String> sample = new Vector<>();
            sample.addElement("");
            headers = (Vector<?>) s.readVector(sample, 27, false);
            body = s.read((byte) 0, 40, false);
            if (type == 2) {
                boundary = s.readString(50, false);
                mime = s.readString(51, false);
                fileName = s.readString(52, false);
                partName = s.readString(53, false);
                fileSize = (int) s.readLong(55, false);
            }
        }

        String header(String name) {
            if (headers != null) {
                for (Object line : headers) {
                    String l = (String) line;
                    int colon = l.indexOf(':');
                    if (colon > 0 && l.substring(0, colon).trim().equalsIgnoreCase(name)) {
                        return l.substring(colon + 1).trim();
                    }
                }
            }
            return null;
        }
    }
}
