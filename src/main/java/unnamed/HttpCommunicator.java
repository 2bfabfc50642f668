/*
 * Runs a pool of worker threads for queued HTTP messages and keeps connection state that the whole
 * process shares in static fields. That state covers the chosen connection mode, start and suspend
 * flags, the counts of bytes received and sent saved through RecordCache, and a count of failures
 * per host. sendRequest adds messages to a RequestQueue, which other classes reach through the static
 * accessors at the end. openConnection builds each HttpConnection, either directly or through a
 * gateway that receives the real host in X-Online-Host. startThread runs a RetryTask that probes
 * the modes, stores the first one that works and wakes threads waiting on the shared lock.
 * startWorkers must run once before sendRequest accepts anything.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpCommunicator
{
    /**
     * Number of workers, fixed when the instance is built.
     */
    private final int threadCount;

    /**
     * Workers below this index run at priority 5 and the rest at priority 1.
     */
    private int highPriorityCount;

    /**
     * Set once by startWorkers; it blocks a second start and gates sendRequest.
     */
    private boolean initialized;

    private WorkerThread[] workers;

    private static HttpCommunicator instance;

    public int reportId;

	/**
	 * Token of the page on show, whose requests and messages the queues hand out first.
	 */
	private String preferredHost;

    /**
     * Monitor held by startThread while it checks the flags; RetryTask calls notifyAll on it when
     * a probe ends.
     */
    private static final Object lock = new Object();

    /**
     * True while a RetryTask probe is running; clearStarted resets it at the end of the probe.
     */
    private static boolean started;

    /**
     * Holds whether the last probe succeeded; while true, startThread starts no new probe.
     */
    private static boolean suspended;

    /**
     * Connection mode passed to openConnection: 1 opens the URL directly, 3 uses gateway port 9201
     * and any other value uses gateway port 80.
     */
    private static int retryMode;

	/**
	 * Loaded in the constructor from the same record key that setRetryMode writes, so a nonzero
	 * value is the last saved mode.
	 */
	private static int savedRetryMode;

    /**
     * Response bytes received over all runs, saved under key 262145.
     */
    private static long bytesReceived;

    /**
     * Request bytes sent over all runs, saved under key 262146.
     */
    private static long bytesSent;

    private RequestQueue requestQueue;

    public CookieManager cookieManager;

    private EventDispatcher dispatcher;

    private RequestBuilder requestBuilder;

    private static boolean enabled;

    private static long lastSyncTime;

    /**
     * Failure counts keyed by UrlUtil.hostKey, guarded by synchronizing on the table itself.
     */
    private static Hashtable hostFailures;

    static {
        // Defaults in place before the constructor reloads the saved values from RecordCache.
        HttpCommunicator.enabled = true;
        HttpCommunicator.lastSyncTime = -1L;
        HttpCommunicator.hostFailures = new Hashtable(6);
        HttpCommunicator.retryMode = 1;
		HttpCommunicator.savedRetryMode = 0;
        HttpCommunicator.bytesReceived = 0L;
        HttpCommunicator.bytesSent = 1L;
    }

    private HttpCommunicator(final int threadCount, final int n2) {
        this.requestQueue = new RequestQueue();
        this.highPriorityCount = 1;
        this.cookieManager = CookieManager.getInstance();
        this.dispatcher = new EventDispatcher();
        this.threadCount = threadCount;
        // Example: with threadCount 1, the value 1 is not below 1, so it becomes 0 and the single
        // worker runs at priority 1; with 4, worker 0 gets priority 5 and workers 1 to 3 get
        // priority 1.
        if (this.highPriorityCount >= threadCount) {
            this.highPriorityCount = 0;
        }
        this.workers = new WorkerThread[threadCount];
        for (int i = 0; i < this.highPriorityCount; ++i) {
            (this.workers[i] = new WorkerThread(this)).setPriority(5);
        }
        for (int j = this.highPriorityCount; j < threadCount; ++j) {
            (this.workers[j] = new WorkerThread(this)).setPriority(1);
        }
        HttpCommunicator.bytesReceived = RecordCache.getInstance().getLong(262145);
        HttpCommunicator.bytesSent = RecordCache.getInstance().getLong(262146);
        // A stored value of zero falls back to mode 1.
        if ((HttpCommunicator.savedRetryMode = RecordCache.getInstance().getInt(65539)) == 0) {
            HttpCommunicator.retryMode = 1;
        }
        else {
            HttpCommunicator.retryMode = HttpCommunicator.savedRetryMode;
        }
        this.requestBuilder = new RequestBuilder();
    }

    /**
     * Creates the single instance lazily; the arguments only count on the first call, and later
     * calls return the existing instance.
     */
    public static HttpCommunicator getInstance(final int threadCount, final int n2) {
        if (HttpCommunicator.instance == null) {
            HttpCommunicator.instance = new HttpCommunicator(threadCount, 10);
        }
        return HttpCommunicator.instance;
    }

    /**
     * Counts distinct hosts, not failures: five hosts failing once each return true, while one
     * host failing many times returns false.
     */
    private static boolean hasTooManyFailures() {
        synchronized (HttpCommunicator.hostFailures) {
            if (HttpCommunicator.hostFailures.size() < 5) {
                return false;
            }
            return true;
        }
    }

    public static boolean isStarted() {
        return HttpCommunicator.started;
    }

    public static boolean isSuspended() {
        return HttpCommunicator.suspended;
    }

    /**
     * Always clears the flag and returns false, whatever the argument.
     */
    public static boolean resetSuspended(final boolean b) {
        HttpCommunicator.suspended = false;
        return false;
    }

    /**
     * mode selects the mode, timeouts goes to Connector.open as its timeouts flag, and
     * addIdentity adds the app identity and cookie headers.
     */
    private HttpConnection openConnection(final HttpMessage httpMessage, final int mode, final boolean timeouts, final boolean addIdentity) throws IOException {
        String url = UrlUtil.normalize(httpMessage.url, true);
        final String hostPort = UrlUtil.getHost(false, url);
        if (hostPort.indexOf(':') < 0) {
            final int length = hostPort.length();
            if (length < url.length()) {
                if (url.charAt(length) != ':') {
                    final String rest = url.substring(length);
                    if (rest.charAt(0) != '/') {
                        url = hostPort + ':' + 80 + '/' + rest;
                    }
                    else {
                        url = hostPort + ':' + 80 + rest;
                    }
                }
                else {
                    url = url + ':' + 80;
                }
            }
            else {
                url = url + ':' + 80;
            }
        }
        HttpConnection httpConnection;
        if (mode == 1) {
            httpConnection = (HttpConnection)Connector.open(AppController.prepareUrl(url), Connector.READ_WRITE, timeouts);
        }
        else {
            // Route through the WAP gateway, passing the real host in X-Online-Host
            final int hostStart = "http://".length();
            String onlineHost;
            String path;
            int slash;
            if ((slash = url.indexOf('/', hostStart)) < 0) {
                onlineHost = url.substring(hostStart);
                path = "";
            }
            else {
                onlineHost = url.substring(hostStart, slash);
                path = url.substring(slash);
            }
            final String port = (mode == 3) ? "9201" : "80";
            if ((httpConnection = (HttpConnection)Connector.open(AppController.prepareUrl("http://10.0.0.172:" + port + path), Connector.READ_WRITE, timeouts)) != null) {
                httpConnection.setRequestProperty("X-Online-Host", onlineHost);
            }
        }
        // Connector.open may return null, and callers then receive null instead of an exception.
        if (httpConnection == null) {
            return null;
        }
        httpConnection.setRequestMethod(httpMessage.method);
        // gzip is requested only when Settings.acceptGzip is set.
        if (Settings.acceptGzip) {
            httpMessage.addHeader("Accept-Encoding", "gzip");
        }
        final Enumeration keys = httpMessage.headers.keys();
        while (keys.hasMoreElements()) {
            final String name = (String)keys.nextElement();
            httpConnection.setRequestProperty(name, httpMessage.getHeader(name));
        }
        // Q-REP is sent only for messages that need authentication and have type 100.
        if (addIdentity) {
            if (httpMessage.authRequired) {
                httpConnection.setRequestProperty("Q-AUTH", AppConfig.deviceId);
                if (httpMessage.kind == 100) {
                    httpConnection.setRequestProperty("Q-REP", String.valueOf(this.reportId));
                }
            }
            httpConnection.setRequestProperty("Q-UA", AppConfig.qua);
            httpConnection.setRequestProperty("Q-GUID", AppConfig.guidString);
            final String platformName = AppConfig.getPlatformName();
            if (platformName != null && platformName.length() > 0) {
                httpConnection.setRequestProperty("User-Agent", platformName);
            }
            // Cookies are added only when AppConfig.sendCookies is set; the map from
            // CookieManager is read under the keys "Cookie" and "QCookie".
            if (AppConfig.sendCookies) {
                final Hashtable cookies = this.cookieManager.getCookies(httpMessage.url);
                final Object cookie = cookies.get("Cookie");
                if (cookie != null) {
                    httpConnection.setRequestProperty("Cookie", cookie.toString());
                }
                final Object qCookie = cookies.get("QCookie");
                if (qCookie != null) {
                    httpConnection.setRequestProperty("QCookie", qCookie.toString());
                }
            }
        }
        // Runs after the method and all headers are set.
        AppController.configure(httpConnection);
        return httpConnection;
    }

    /**
     * Swaps modes 1 and 2 and maps 3 to 1; any other value passes through unchanged, so 3 becomes
     * 1 and 7 stays 7.
     */
    public static int mapRetryMode(int mode) {
        if (mode == 1) {
            mode = 2;
        }
        else if (mode == 2) {
            mode = 1;
        }
        else if (mode == 3) {
            mode = 1;
        }
        return mode;
    }

    /**
     * Succeeds if any response code is read. A null connection makes getResponseCode throw, and
     * that is caught as failure like any other exception. The connection is always closed, and
     * errors during close are ignored.
     */
    private boolean testConnection(final int mode) {
        HttpConnection connection = null;
        try {
            connection = this.openConnection(new HttpMessage(51, "http://wap.example/", null), mode, true, false);
            connection.getResponseCode();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (IOException ex) {}
            }
        }
    }

    /**
     * Allows at most one probe at a time and does nothing while a probe runs or while the last
     * probe's success keeps suspended true. switchMode tells RetryTask to pass the stored mode
     * through mapRetryMode first.
     */
    public final void startThread(final boolean switchMode) {
        synchronized (HttpCommunicator.lock) {
            if (HttpCommunicator.started) {
                return;
            }
            if (HttpCommunicator.suspended) {
                return;
            }
            HttpCommunicator.started = true;
            new Thread(new RetryTask(this, new Boolean(switchMode))).start();
        }
    }

    /**
     * Returns null for a null message, before startWorkers or when enqueue throws; otherwise it
     * returns the message's responseText as it stands after enqueue.
     */
    public final String sendRequest(final HttpMessage httpMessage) {
        if (httpMessage == null || !this.initialized) {
            return null;
        }
        try {
            this.requestQueue.enqueue(httpMessage, httpMessage.priority);
            return httpMessage.responseText;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * One-shot: a second call throws IllegalStateException. It starts every worker, then the
     * dispatcher.
     */
    public final void startWorkers() {
        if (this.initialized) {
            throw new IllegalStateException("HttpCommunicator already in using or disposed!");
        }
        this.initialized = true;
        for (int i = 0; i < this.threadCount; ++i) {
            this.workers[i].start();
        }
        this.dispatcher.start();
    }

    /**
     * Ends the network at exit, if an instance was built: sendRequest refuses messages from now
     * on, a running transfer ends at its next abort check without a failure message, and the
     * workers and the dispatcher are interrupted out of their waits so their loops end.
     */
    static void close() {
        final HttpCommunicator httpCommunicator = HttpCommunicator.instance;
        if (httpCommunicator == null) {
            return;
        }
        httpCommunicator.initialized = false;
        for (int i = 0; i < httpCommunicator.threadCount; ++i) {
            httpCommunicator.workers[i].interrupt();
        }
        httpCommunicator.dispatcher.stop();
    }

    public static int getRetryMode() {
        return HttpCommunicator.retryMode;
    }

    /**
     * Saves the mode under key 65539, the same key the constructor reads back, so the mode
     * survives a restart.
     */
    private synchronized void setRetryMode(final int retryMode) {
        HttpCommunicator.retryMode = retryMode;
        RecordCache.getInstance().putInt(65539, HttpCommunicator.retryMode);
    }

    /**
     * Flags every worker whose host equals host as cancelled and removes host from the request
     * builder's sessions.
     */
    public final void cancelHost(final String host) {
        if (host == null) {
            return;
        }
        for (int i = 0; i < this.threadCount; ++i) {
            final WorkerThread workerThread = this.workers[i];
            if (host.equals(workerThread.host)) {
                workerThread.stopped = true;
            }
        }
        if (this.requestBuilder != null) {
            if (this.requestBuilder.sessions != null && host != null) {
                this.requestBuilder.sessions.remove(host);
            }
        }
    }

    /**
     * Drops queued messages for host and cancels workers whose host equals it.
     */
    public final void resetHost(final String host) {
        if (host == null) {
            return;
        }
        this.requestQueue.removeByHost(host);
        for (int i = 0; i < this.threadCount; ++i) {
            final WorkerThread workerThread = this.workers[i];
            if (host.equals(workerThread.host)) {
                workerThread.stopped = true;
            }
        }
    }

    public static long getBytesReceived() {
        return HttpCommunicator.bytesReceived;
    }

    public static long getBytesSent() {
        return HttpCommunicator.bytesSent;
    }

    /**
     * Registers the handler under the decimal text of the tag byte, so 7 becomes "7".
     */
    public final void post(final byte tag, final ResponseHandler responseHandler) {
        if (this.dispatcher != null) {
            this.dispatcher.addListener(String.valueOf(tag), responseHandler);
        }
    }

    public final void setPreferredHost(final String preferredHost) {
        if (this.dispatcher != null) {
            this.dispatcher.setPreferredHost(preferredHost);
        }
        this.preferredHost = preferredHost;
    }

    /**
     * From here on, package-level static accessors give RetryTask and other classes in the package
     * access to private state.
     */
    static boolean testConnectionFor(final HttpCommunicator httpCommunicator, final int mode) {
        return httpCommunicator.testConnection(mode);
    }

    static boolean setSuspended(final boolean suspended) {
        return HttpCommunicator.suspended = suspended;
    }

    static void setRetryModeOf(final HttpCommunicator httpCommunicator, final int mode) {
        httpCommunicator.setRetryMode(mode);
    }

    static Object getLock() {
        return HttpCommunicator.lock;
    }

    static boolean clearStarted(final boolean started) {
        HttpCommunicator.started = false;
        return false;
    }

    static boolean isInitialized(final HttpCommunicator httpCommunicator) {
        return httpCommunicator.initialized;
    }

    static String getPreferredHost(final HttpCommunicator httpCommunicator) {
        return httpCommunicator.preferredHost;
    }

    static RequestQueue getRequestQueue(final HttpCommunicator httpCommunicator) {
        return httpCommunicator.requestQueue;
    }

    static long setLastSyncTime(final long lastSyncTime) {
        return HttpCommunicator.lastSyncTime = lastSyncTime;
    }

    static long getLastSyncTime() {
        return HttpCommunicator.lastSyncTime;
    }

    static RequestBuilder getRequestBuilder(final HttpCommunicator httpCommunicator) {
        return httpCommunicator.requestBuilder;
    }

    static boolean isEnabled() {
        return HttpCommunicator.enabled;
    }

    static HttpConnection openConnectionFor(final HttpCommunicator httpCommunicator, final HttpMessage httpMessage, final int mode, final boolean timeouts, final boolean addIdentity) throws IOException {
        return httpCommunicator.openConnection(httpMessage, mode, true, addIdentity);
    }

    static long getSentBytes() {
        return HttpCommunicator.bytesSent;
    }

    /**
     * Updates the field and saves it under the key the constructor reloads.
     */
    static void setBytesSent(final long bytes) {
        RecordCache.getInstance().putLong(262146, HttpCommunicator.bytesSent = bytes);
    }

    static int getSavedRetryMode() {
        return HttpCommunicator.savedRetryMode;
    }

    static int setSavedRetryMode(final int savedRetryMode) {
        return HttpCommunicator.savedRetryMode = savedRetryMode;
    }

    /**
     * A true flag means success and clears every count; otherwise the host's count starts at 1 and
     * rises by one per call, so two failures on one host store 2 under a single key.
     */
    static void recordHostFailure(final HttpCommunicator httpCommunicator, final String url, final boolean success) {
        synchronized (HttpCommunicator.hostFailures) {
            if (success) {
                HttpCommunicator.hostFailures.clear();
            }
            else {
                final String hostKey = UrlUtil.hostKey(url);
                if (HttpCommunicator.hostFailures.containsKey(hostKey)) {
                    HttpCommunicator.hostFailures.put(hostKey, new Integer(((Integer)HttpCommunicator.hostFailures.get(hostKey)).intValue() + 1));
                }
                else {
                    HttpCommunicator.hostFailures.put(hostKey, new Integer(1));
                }
            }
        }
    }

    static boolean hasTooManyFailuresOf(final HttpCommunicator httpCommunicator) {
        return hasTooManyFailures();
    }

    static long getReceivedBytes() {
        return HttpCommunicator.bytesReceived;
    }

    /**
     * Updates the field and saves it under the key the constructor reloads.
     */
    static void setBytesReceived(final long bytes) {
        RecordCache.getInstance().putLong(262145, HttpCommunicator.bytesReceived = bytes);
    }

    static EventDispatcher getDispatcher(final HttpCommunicator httpCommunicator) {
        return httpCommunicator.dispatcher;
    }
}
