/*
 * One queued HTTP request and, once it has been run, its response. The request side holds the
 * kind, the ids that route it (key, owning page token host, cache group), the URL, method, body,
 * request headers and the broker data WorkerThread wraps around kind-55 requests. The response
 * side holds the headers the worker and ResponseParser copy onto it, the received byte counts, the
 * failure code and a byte buffer that appendData fills. prepare takes the bytes gathered since the
 * previous hand-off as data, so each part that reaches the cache carries only its new bytes.
 * Kinds: 51 connection probe, 52 cached part made by ResponseParser, 54 download (FileURL), 55
 * broker page, 56 and 57 streamed transfers, 100 Lite/sync exchange.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class HttpMessage {

    /**
     * Last id handed out as a default key; keys of kind-55 requests must be decimal numbers.
     */
    private static int lastId;

    /**
     * The request kind, the first constructor argument.
     */
    public int kind;
    /**
     * Request id: the Message key of every network message about this request, the key of its
     * broker session and of its header record in ResourceCache.
     */
    public String key;
    /**
     * Token of the owning page (CacheEntry.token): the Message value, and the owner RequestQueue
     * prefers and removeByHost drops.
     */
    public String host;
    /**
     * Page group that picks the TransferHandler handling the answer.
     */
    public String group;
    public int sourceId;
    /**
     * Set on a request issued for a page no entry shows yet (a prefetch); isPrefetch reads it and
     * ResponseParser copies it onto the parts it makes.
     */
    public boolean prefetch;
    /**
     * Key of this transfer's ResponseParser in RequestBuilder.downloads.
     */
    public String cacheKey;
    public int priority;

    /**
     * The current URL; redirects and the CurUrl and FileURL record headers change it.
     */
    public String url;
    /**
     * The URL as first requested; it never changes.
     */
    public String originalUrl;
    public String method;
    /**
     * The outgoing POST body.
     */
    public byte[] body;
    public SimplifiedBrokerRequest brokerRequest;
    public int[] keyIds;
    public byte[][] rowData;
    /**
     * Header name to value, one value per name; openConnection sends every entry.
     */
    public Hashtable headers;
    public boolean streaming;
    public boolean useCache;
    public boolean noCache;
    public int flags;

    public boolean aborted;
    /**
     * Creation time, then the start of the latest attempt (ms); ResourceCache ages registered
     * requests by it.
     */
    public long timestamp;
    public boolean retryable;
    public boolean authRequired;
    public String responseText;
    /**
     * Status code of the header text of the page part the response carried.
     */
    public int responseCode;
    public int contentLength;
    public long bytesReceived;
    /**
     * Failure code: an HTTP status or 6000 to 6004; -1 while none.
     */
    public int errorCode;
    public boolean delivered;
    /**
     * Response bytes appended since the last prepare.
     */
    public ByteArrayOutputStream buffer;
    /**
     * The bytes prepare took from the buffer: the part handed to the cache.
     */
    public byte[] data;
    public byte state;
    /**
     * Checksums of images the client already holds for this page.
     */
    public Vector extraValues;

    public HttpMessage(int kind, String url, byte[] body) {
        this.kind = kind;
        this.url = url;
        this.originalUrl = url;
        this.body = body;
        this.method = "GET";
        this.timestamp = System.currentTimeMillis();
        this.errorCode = -1;
        this.headers = new Hashtable();
        this.buffer = new ByteArrayOutputStream();
        this.extraValues = new Vector();
        this.key = nextId();
        this.cacheKey = this.key;
    }

    public HttpMessage(String url) {
        this(0, url, null);
    }

    private static synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    public final int getKind() {
        return this.kind;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getHost() {
        return this.host;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getRequestUrl() {
        return this.originalUrl;
    }

    /**
     * Differs from getRequestUrl once a redirect or a CurUrl header has moved the request.
     */
    public final String getFinalUrl() {
        return this.url;
    }

    public final int getContentLength() {
        return this.contentLength;
    }

    public final byte[] getPostData() {
        return this.body;
    }

    /**
     * Keeps originalUrl.
     */
    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getHeader(String name) {
        return (String) this.headers.get(name);
    }

    public final void setHeader(String name, String value) {
        this.headers.put(name, value);
    }

    public final void addHeader(String name, String value) {
        this.setHeader(name, value);
    }

    public final void cancel() {
        this.aborted = true;
    }

    public final boolean isPrefetch() {
        return this.prefetch;
    }

    public final boolean isNotModified() {
        return this.responseCode == 304;
    }

    /**
     * Appends a slice of response bytes; a len of 0 or less adds nothing. more is false for the
     * last piece, which is appended the same way.
     */
    public final synchronized void appendData(byte[] b, int off, int len, boolean more) {
        if (len > 0) {
            this.buffer.write(b, off, len);
        }
    }

    public final synchronized void clearBuffer() {
        this.buffer.reset();
        this.data = null;
    }

    /**
     * Called when a part arrives at the cache: the bytes gathered since the previous call become
     * data and the buffer starts empty again.
     */
    public final synchronized void prepare() {
        this.data = this.buffer.toByteArray();
        this.buffer.reset();
    }

    /**
     * The part prepare took, or, before any prepare, every byte received so far.
     */
    public final synchronized byte[] getBody() {
        return this.data != null ? this.data : this.buffer.toByteArray();
    }

    /**
     * The bytes still waiting in the buffer.
     */
    public final synchronized byte[] getRawBody() {
        return this.buffer.toByteArray();
    }

    /**
     * Drops the response bytes; URLs, ids and the request body stay.
     */
    public final synchronized void release() {
        this.buffer = new ByteArrayOutputStream();
        this.data = null;
    }
}
