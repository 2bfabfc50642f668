/*
 * Keeps the cookies that servers set during this run, one list per host. recordCookies reads the
 * Set-Cookie and Set-QCookie headers of a direct HTTP answer; storeHeaders takes the same name and
 * value pairs that ResponseParser collects from the records of an engine answer. Both keep the
 * leading name=value of each header under the host of the request URL, where a new value replaces
 * the old one of the same name. getCookies gives back, for the host of a URL, the values to send
 * as the Cookie and QCookie request headers, e.g. "a=1; b=2". flush forgets every cookie; the
 * clear-data tool reaches it through CacheController.stop. One instance serves every worker
 * thread, so the methods that touch the jar are synchronized.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CookieManager {
    private static CookieManager instance;
    /**
     * Keyed by the request header name, a space and the host ("Cookie www.example.com"); each
     * value is a Vector of "name=value" strings in the order they were first set.
     */
    private Hashtable jar = new Hashtable(8);

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    /**
     * Returns a new table that holds "Cookie" and "QCookie" only when the URL's host has cookies of
     * that kind; it is never null, so callers can look the keys up directly.
     */
    public synchronized Hashtable getCookies(String url) {
        Hashtable result = new Hashtable(2);
        String host = getHost(url);
        addHeader(result, "Cookie", host);
        addHeader(result, "QCookie", host);
        return result;
    }

    private void addHeader(Hashtable result, String header, String host) {
        Vector pairs = (Vector) this.jar.get(header + ' ' + host);
        if (pairs == null || pairs.size() == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pairs.size(); i++) {
            if (i > 0) {
                sb.append("; ");
            }
            sb.append((String) pairs.elementAt(i));
        }
        result.put(header, sb.toString());
    }

    /**
     * Walks the answer's headers by index until getHeaderFieldKey gives null and keeps every
     * Set-Cookie and Set-QCookie value; a header that cannot be read ends the walk.
     */
    public void recordCookies(String url, HttpConnection connection) {
        try {
            String key;
            for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null; i++) {
                store(url, key, connection.getHeaderField(i));
            }
        } catch (IOException e) {
        }
    }

    /**
     * Takes the header names from nv[0] and their values from nv[1]. ResponseParser leaves both
     * null when the first record's status line could not be read, and then there is nothing to keep.
     */
    public void storeHeaders(String url, Vector[] nv) {
        if (nv[0] == null || nv[1] == null) {
            return;
        }
        for (int i = 0; i < nv[0].size(); i++) {
            store(url, (String) nv[0].elementAt(i), (String) nv[1].elementAt(i));
        }
    }

    /**
     * Keeps the part of the value before the first ';' (the attributes such as Path and Expires are
     * dropped) when it has a name before its '='. Set-Cookie feeds the Cookie header and
     * Set-QCookie the QCookie header; any other header name is ignored.
     */
    private synchronized void store(String url, String name, String value) {
        String header;
        if ("Set-Cookie".equalsIgnoreCase(name)) {
            header = "Cookie";
        } else if ("Set-QCookie".equalsIgnoreCase(name)) {
            header = "QCookie";
        } else {
            return;
        }
        if (value == null) {
            return;
        }
        int end = value.indexOf(';');
        String pair = (end < 0 ? value : value.substring(0, end)).trim();
        int eq = pair.indexOf('=');
        if (eq <= 0) {
            return;
        }
        String prefix = pair.substring(0, eq + 1);
        String key = header + ' ' + getHost(url);
        Vector pairs = (Vector) this.jar.get(key);
        if (pairs == null) {
            pairs = new Vector();
            this.jar.put(key, pairs);
        }
        for (int i = pairs.size() - 1; i >= 0; i--) {
            if (((String) pairs.elementAt(i)).startsWith(prefix)) {
                pairs.removeElementAt(i);
            }
        }
        pairs.addElement(pair);
    }

    /** Drops every cookie of every host. */
    public synchronized void flush() {
        this.jar.clear();
    }

    /**
     * The host part of a URL in lower case: what follows "://" (or the start) up to the first '/',
     * ':', '?' or '#'; "http://WWW.A.com:8080/x" gives "www.a.com".
     */
    private static String getHost(String url) {
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/:?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(start, end).toLowerCase();
    }
}
