/*
 * Two things under one name. The static methods are URL helpers: resolving a link against the
 * page URL, normalizing (scheme added when missing, scheme and host in lower case, the default
 * port and dot segments dropped), host parts, a validity check and form encoding in a charset.
 * An instance is a cache record of RecordBackedCache and CacheManager: type 1 holds a page document in
 * value, type 2 an image in data. An unsaved record has recordId -1 and stays pending in memory;
 * once written to its record store the payload can be released and read back by record id.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class UrlUtil {

    /**
     * 1 page, 2 image.
     */
    public byte type;
    /**
     * Key of the record in its RecordBackedCache.
     */
    public String key;
    /**
     * The CacheEntry key the record belongs to, its group in CacheManager.
     */
    public String group;
    /**
     * The page URL, which CacheManager matches.
     */
    public String name;
    /**
     * Type 1 payload: the decoded page document.
     */
    public byte[] value;
    /**
     * Type 2 payload: the image bytes.
     */
    public byte[] data;
    /**
     * 2 writes the record at once, 1 keeps it pending.
     */
    public int mode;
    public boolean pending;
    public int recordId;
    public long lastAccess;
    /**
     * Groups that still use the record; it is dropped with the last one.
     */
    public Vector sources;
    /**
     * Image checksum (wImgCacheFNV), sent back so the server can skip images the client holds.
     */
    public short tag;
    public Object extra;
    public byte state;
    /**
     * Page URLs that show this image.
     */
    public Vector urls;

    public UrlUtil(byte type) {
        this.type = type;
        this.recordId = -1;
        this.sources = new Vector();
    }

    public UrlUtil(byte type, String group, String key, String name, byte[] value) {
        this(type);
        this.group = group;
        this.key = key;
        this.name = name;
        this.value = value;
    }

    /**
     * Drops the payload once it is saved in the record store.
     */
    public final void releaseData() {
        this.value = null;
        this.data = null;
    }

    /**
     * Frees what the record holds when it leaves the cache; its ids stay readable.
     */
    public final void release() {
        this.releaseData();
        this.extra = null;
        this.urls = null;
    }

    /**
     * Adds prefix to a URL that names no scheme.
     */
    public static String withPrefix(String url, String prefix) {
        if (url.indexOf("://") >= 0) {
            return url;
        }
        return prefix + url;
    }

    public static String normalize(String url) {
        return normalize(url, false);
    }

    /**
     * Canonical absolute form: "http://" is added when no scheme is given, scheme and host go to
     * lower case, ":80" of http is dropped, an empty path becomes "/" and dot segments are
     * removed. With forRequest the form sent on the wire comes back: no fragment, and spaces and
     * non-ASCII characters percent-encoded in UTF-8.
     */
    public static String normalize(String url, boolean forRequest) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.indexOf("://") < 0) {
            url = "http://" + url;
        }
        int colon = url.indexOf("://");
        String scheme = url.substring(0, colon).toLowerCase();
        int start = colon + 3;
        int end = authorityEnd(url, start);
        String authority = url.substring(start, end).toLowerCase();
        if (scheme.equals("http") && authority.endsWith(":80")) {
            authority = authority.substring(0, authority.length() - 3);
        }
        String rest = url.substring(end);
        if (forRequest) {
            int hash = rest.indexOf('#');
            if (hash >= 0) {
                rest = rest.substring(0, hash);
            }
        }
        int pathEnd = pathEnd(rest, 0);
        String path = rest.substring(0, pathEnd);
        path = path.length() == 0 ? "/" : removeDots(path);
        String result = scheme + "://" + authority + path + rest.substring(pathEnd);
        return forRequest ? escape(result) : result;
    }

    /**
     * The start of a URL up to the end of its authority: "http://host:port", or "host:port" when
     * bare.
     */
    public static String getHost(boolean bare, String url) {
        int colon = url.indexOf("://");
        int start = colon < 0 ? 0 : colon + 3;
        return url.substring(bare ? start : 0, authorityEnd(url, start));
    }

    /**
     * The host name in lower case, without user or port; null for no URL (a page held in memory,
     * as the home tab's, has none).
     */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        String host = getHost(true, url);
        host = host.substring(host.lastIndexOf('@') + 1);
        int port = host.indexOf(':');
        if (port >= 0) {
            host = host.substring(0, port);
        }
        return host.toLowerCase();
    }

    /**
     * host[:port], the key of the per-host failure count.
     */
    public static String hostKey(String url) {
        return getHost(true, url).toLowerCase();
    }

    /**
     * Resolves a link against the URL of the page it is on (RFC 3986): a link with a scheme is
     * kept, "//h/p" takes the page's scheme, "/p" its host, "?q" its path, "#f" its whole URL, and
     * a relative path is joined to the page's directory; dot segments are removed.
     */
    public static String resolve(String ref, String base) {
        ref = ref.trim();
        if (base == null || hasScheme(ref)) {
            return ref;
        }
        int hash = base.indexOf('#');
        String noFragment = hash < 0 ? base : base.substring(0, hash);
        if (ref.length() == 0) {
            return noFragment;
        }
        if (ref.charAt(0) == '#') {
            return noFragment + ref;
        }
        int colon = base.indexOf("://");
        int start = colon < 0 ? 0 : colon + 3;
        int authEnd = authorityEnd(base, start);
        if (ref.startsWith("//")) {
            return base.substring(0, colon + 1) + ref;
        }
        int basePathEnd = pathEnd(noFragment, authEnd);
        if (ref.charAt(0) == '?') {
            return noFragment.substring(0, basePathEnd) + ref;
        }
        String path;
        if (ref.charAt(0) == '/') {
            path = ref;
        } else {
            String dir = noFragment.substring(authEnd, basePathEnd);
            path = dir.substring(0, dir.lastIndexOf('/') + 1) + ref;
            if (path.charAt(0) != '/') {
                path = "/" + path;
            }
        }
        int refPathEnd = pathEnd(path, 0);
        return base.substring(0, authEnd) + removeDots(path.substring(0, refPathEnd)) + path.substring(refPathEnd);
    }

    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        for (int i = 0; i < url.length(); ++i) {
            if (url.charAt(i) <= ' ') {
                return false;
            }
        }
        String host = getHost(true, url);
        host = host.substring(host.lastIndexOf('@') + 1);
        int port = host.indexOf(':');
        if (port >= 0) {
            for (int i = port + 1; i < host.length(); ++i) {
                if (!isDigit(host.charAt(i))) {
                    return false;
                }
            }
            host = host.substring(0, port);
        }
        if (host.length() == 0) {
            return false;
        }
        for (int i = 0; i < host.length(); ++i) {
            char c = host.charAt(i);
            if (!isLetter(c) && !isDigit(c) && c != '.' && c != '-' && c != '_') {
                return false;
            }
        }
        return true;
    }

    public static String encode(String s, boolean utf8) {
        return encode(s, utf8 ? "UTF-8" : null);
    }

    /**
     * Form encoding: letters, digits and "-_.*" stay, a space becomes '+', every other byte of the
     * text in charset (the platform's when null or unknown) becomes %XX. null gives "".
     */
    public static String encode(String s, String charset) {
        if (s == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = charset == null ? s.getBytes() : s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(bytes.length + 8);
        for (int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 0xFF;
            if (isLetter((char) b) || isDigit((char) b) || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                appendHex(sb, b);
            }
        }
        return sb.toString();
    }

    private static void appendHex(StringBuffer sb, int b) {
        sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
    }

    /**
     * Percent-encodes spaces, control and non-ASCII characters as UTF-8.
     */
    private static String escape(String url) {
        StringBuffer sb = new StringBuffer(url.length() + 8);
        for (int i = 0; i < url.length(); ++i) {
            char c = url.charAt(i);
            if (c > ' ' && c < 127) {
                sb.append(c);
                continue;
            }
            byte[] bytes;
            try {
                bytes = String.valueOf(c).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                bytes = String.valueOf(c).getBytes();
            }
            for (int j = 0; j < bytes.length; ++j) {
                appendHex(sb, bytes[j] & 0xFF);
            }
        }
        return sb.toString();
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * A scheme is letters, digits, '+', '-' or '.' starting with a letter and ending in ':'.
     */
    private static boolean hasScheme(String ref) {
        for (int i = 0; i < ref.length(); ++i) {
            char c = ref.charAt(i);
            if (c == ':') {
                return i > 0;
            }
            if (!isLetter(c) && (i == 0 || !(isDigit(c) || c == '+' || c == '-' || c == '.'))) {
                return false;
            }
        }
        return false;
    }

    private static int authorityEnd(String url, int start) {
        return pathEnd(url, start, "/?#");
    }

    private static int pathEnd(String s, int start) {
        return pathEnd(s, start, "?#");
    }

    private static int pathEnd(String s, int start, String stops) {
        int i = start;
        while (i < s.length() && stops.indexOf(s.charAt(i)) < 0) {
            ++i;
        }
        return i;
    }

    /**
     * "/a/b/../c/./d" gives "/a/c/d"; ".." never climbs above the root.
     */
    private static String removeDots(String path) {
        Vector segments = new Vector();
        boolean trailing = false;
        int start = 1;
        while (true) {
            int slash = path.indexOf('/', start);
            String segment = slash < 0 ? path.substring(start) : path.substring(start, slash);
            boolean last = slash < 0;
            if (segment.equals("..")) {
                if (segments.size() > 0) {
                    segments.removeElementAt(segments.size() - 1);
                }
                trailing = last;
            } else if (segment.equals(".")) {
                trailing = last;
            } else {
                segments.addElement(segment);
            }
            if (last) {
                break;
            }
            start = slash + 1;
        }
        StringBuffer sb = new StringBuffer(path.length());
        for (int i = 0; i < segments.size(); ++i) {
            sb.append('/').append((String) segments.elementAt(i));
        }
        if (trailing || sb.length() == 0) {
            sb.append('/');
        }
        return sb.toString();
    }
}
