/*
 * Stand-in for the start-up handshake server, which can't be had: the server SyncManager's kind-100
 * request (servant "getLite", function "lite", engine URL 9) goes to. The packet's "cb" value is the
 * client's LiteRequest encrypted by Cipher with the session key both sides know (AppConfig's
 * sessionKey). answer decrypts it, reads which parts the flag bits ask for and the fields each part
 * sends, and answers a packet holding "" = 0 and "stLiteRsp" = a LiteResponse, written field by
 * field, computed from the request and the settings in stubs/handshake.properties (read for every
 * request; a system property "handshake.NAME" overrides the setting NAME):
 *  bit 0: a new GUID for a client that sends none, a device id made from the GUID, the server time,
 *         engine URL lists 9 and 10 pointing back at this stand-in, a font blob for each font whose
 *         metrics the client sent;
 *  bit 1: the update kind (update = none, optional or forced) when the client's version is older
 *         than update.version, with the download address and the text;
 *  bit 2: the test site's page named by "home", transcoded with PageWriter for the sent width, with
 *         its version, when the client's version differs; the search engines, keywords and trusted
 *         hosts, each list with a version made from its content, when the client's version differs;
 *  bit 3: the splash image (a test-site address) with its start and end time and the seconds it is
 *         shown, unless splash is off or the client already holds that image (then an empty one).
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import unnamed.ByteStream;
import unnamed.Cipher;
import unnamed.JceDecoder;
import unnamed.JceStruct;

final class Handshake {

    /** The key the client encrypts its request with; the server holds the same 16 bytes. */
    private static final byte[] SESSION_KEY = "Lite-Session-Key".getBytes(StandardCharsets.US_ASCII);

    private final TestSite site;
    private final File settings;
    private final SecureRandom random = new SecureRandom();

    Handshake(TestSite site) {
        this.site = site;
        String file = System.getProperty("standin.handshake");
        if (file == null) {
            file = new File("stubs/handshake.properties").isFile() ? "stubs/handshake.properties" : "handshake.properties";
        }
        this.settings = new File(file);
    }

    /** The answer to a handshake packet, or null when the body is no packet holding "cb". */
    byte[] answer(byte[] body, String self) throws IOException {
        byte[] cb;
        if (body.length < 8 || StandIn.readInt(body, 0) < 8 || StandIn.readInt(body, 0) > body.length) {
            return null;
        }
        try {
            JceDecoder packet = new JceDecoder();
            packet.setBuffer(body);
            cb = (byte[]) packet.read(new byte[0], "cb");
        } catch (Exception e) {
            return null;
        }
        if (cb == null) {
            return null;
        }
        Properties set = settings();
        ByteStream in = new ByteStream(new Cipher().decrypt(cb, SESSION_KEY), 0);
        int flags = (int) in.readLong(0, true);
        byte[] guid = in.read((byte) 0, 2, false);
        String version = in.readString(4, false);
        Map<Integer, Object> out = new TreeMap<>();
        long now = System.currentTimeMillis() / 1000;
        if ((flags & 1) != 0) {
            if (guid == null || guid.length == 0) {
                guid = new byte[16];
                random.nextBytes(guid);
                out.put(31, guid);
            }
            out.put(32, ("dev-" + hex(Arrays.copyOf(guid, 6))).getBytes(StandardCharsets.UTF_8));
            out.put(33, (int) now);
            out.put(34, list(self + "/lite"));
            out.put(35, list(self + "/engine"));
            for (int tag = 32; tag <= 34; tag++) {
                byte[] font = in.read((byte) 0, tag, false);
                if (font != null && font.length >= 5) {
                    out.put(tag + 4, Arrays.copyOf(font, 5));
                }
            }
        }
        if ((flags & 2) != 0) {
            int kind = Arrays.asList("none", "optional", "forced").indexOf(set.getProperty("update", "none"));
            if (kind > 0 && older(version, set.getProperty("update.version", ""))) {
                out.put(50, kind);
                out.put(51, set.getProperty("update.url", ""));
                out.put(52, set.getProperty("update.text", ""));
            } else {
                out.put(50, 0);
            }
        }
        if ((flags & 4) != 0) {
            String homeVersion = in.readString(82, false);
            int width = (int) in.readLong(84, false);
            String home = set.getProperty("home", "http://www.example.com/");
            byte[] page = new PageWriter(site, home, width > 0 ? width : 240).write(site.fetch("GET", home, null, null).body);
            String pageVersion = "h" + Integer.toHexString(Arrays.hashCode(page));
            if (!pageVersion.equals(homeVersion)) {
                out.put(81, pageVersion);
                out.put(83, page);
            }
            Vector<String> hosts = list(set.getProperty("trusted", "").split(","));
            Vector<String> names = new Vector<>();
            Vector<String> urls = new Vector<>();
            for (String engine : set.getProperty("search", "").split(",")) {
                int bar = engine.indexOf('|');
                if (bar > 0) {
                    names.add(engine.substring(0, bar).trim());
                    urls.add(engine.substring(bar + 1).trim());
                }
            }
            Vector<String> keywords = list(set.getProperty("keywords", "").split(","));
            if (in.readLong(90, false) != version(hosts)) {
                out.put(84, hosts);
                out.put(85, version(hosts));
            }
            if (in.readLong(92, false) != version(urls)) {
                out.put(87, names);
                out.put(88, urls);
                out.put(92, version(urls));
            }
            if (in.readLong(93, false) != version(keywords)) {
                out.put(93, keywords);
                out.put(94, version(keywords));
            }
        }
        if ((flags & 8) != 0) {
            String held = in.readString(94, false) + " " + in.readString(95, false);
            String address = set.getProperty("splash.image", "");
            byte[] image = "on".equals(set.getProperty("splash", "off")) ? site.fetch("GET", address, null, null).body : new byte[0];
            String zone = Integer.toHexString(Arrays.hashCode(image));
            if (image.length == 0 || held.equals(address + " " + zone)) {
                out.put(95, new byte[0]);
            } else {
                out.put(95, image);
                out.put(96, (int) now);
                out.put(97, (int) now + 86400 * Integer.parseInt(set.getProperty("splash.days", "1")));
                out.put(98, Integer.parseInt(set.getProperty("splash.seconds", "2")));
                out.put(99, address);
                out.put(100, zone);
            }
        }
        JceDecoder packet = new JceDecoder();
        packet.setServantName("getLite");
        packet.setFuncName("lite");
        packet.put("", 0);
        packet.put("stLiteRsp", new Tagged(out));
        return packet.toBytes();
    }

    /** The settings file with the "handshake." system properties over it. */
    private Properties settings() throws IOException {
        Properties set = new Properties();
        if (settings.isFile()) {
            try (InputStream in = new FileInputStream(settings)) {
                set.load(in);
            }
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("handshake.")) {
                set.setProperty(name.substring(10), System.getProperty(name));
            }
        }
        return set;
    }

    /** True when version a ("1.0.0") is lower than b; an empty b is no version. */
    static boolean older(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < y.length && b.length() > 0; i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = Integer.parseInt(y[i]);
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    /** The non-blank items, trimmed. */
    private static Vector<String> list(String... items) {
        Vector<String> v = new Vector<>();
        for (String s : items) {
            if (s.trim().length() > 0) {
                v.add(s.trim());
            }
        }
        return v;
    }

    /** A list's version: made from its content, never 0 (the version of a client that has none). */
    private static int version(Vector<String> list) {
        return (list.hashCode() & 0x7FFFFFF) + 1;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** A struct written as the given values at their tags, in ascending order. */
    private static final class Tagged extends JceStruct {
        private final Map<Integer, Object> fields;

        Tagged(Map<Integer, Object> fields) {
            this.fields = fields;
        }

        @Override
        public void writeTo(ByteStream s) throws IOException {
            for (Map.Entry<Integer, Object> f : fields.entrySet()) {
                if (f.getValue() instanceof Vector) {
                    s.write((Vector<?>) f.getValue(), f.getKey());
                } else {
                    s.write(f.getValue(), f.getKey());
                }
            }
        }
    }
}
