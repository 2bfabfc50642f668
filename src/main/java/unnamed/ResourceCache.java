/*
 * Keeps cache entries together with the header requests and info records attached to them, and
 * guards each table with its own lock object. Entries are keyed by CacheEntry.key but can also be
 * found or removed by their token. A header name maps to its owning entry while the request itself
 * lives in that entry's requests table, so both tables change together. As a scheduled task
 * listener, handleTask periodically evicts expired entries, reports stale header requests and
 * backs off refresh requests while communication is suspended. Eviction and deletion also reach
 * the controller's scheduler and loader and the cache manager.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceCache implements TaskListener {

    /**
     * Holds one request per key; putInfo and removeInfo keep it consistent with infoListByKey.
     */
    Hashtable infoByKey = new Hashtable(8);
    /**
     * Holds a Vector per key, read by getInfoList and cleared by removeInfo.
     */
    Hashtable infoListByKey = new Hashtable(8);
    /**
     * Maps CacheEntry.key to the entry; guarded by entryLock.
     */
    private Hashtable entriesByKey = new Hashtable(8);
    /**
     * Maps a header request's key to the entry that owns it; guarded by headerLock.
     */
    private Hashtable headersByKey = new Hashtable(8);
    private Object entryLock = new Object();
    private Object headerLock = new Object();
    Object infoLock = new Object();
    private EventDispatcher dispatcher;

    static ResourceCache instance;

    /**
     * Suspension backoff state for handleTask: a refresh is requested every tickInterval ticks,
     * and the interval then doubles.
     */
    private int tickCount = 0;
    private int tickInterval = 1;

    /**
     * Takes the controller's dispatcher, which is used to report expired entries.
     */
    ResourceCache() {
        this.dispatcher = CacheController.getInstance().dispatcher;
    }


    protected final CacheEntry getEntry(String key) {
        if (key == null) {
            return null;
        }

        CacheEntry entry = null;
        synchronized (this.entryLock) {
            if (this.entriesByKey.containsKey(key)) {
                entry = (CacheEntry) this.entriesByKey.get(key);
            }
        }
        return entry;
    }


    /**
     * Linear scan matching on token rather than key; it returns the first match in Hashtable
     * order.
     */
    protected final CacheEntry findEntryByToken(String token) {
        if (token == null) {
            return null;
        }

        CacheEntry entry = null;
        synchronized (this.entryLock) {
            Enumeration entries = this.entriesByKey.elements();
            while (entries.hasMoreElements()) {
                entry = (CacheEntry) entries.nextElement();
                if (token.equals(entry.token)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Removes the first entry whose token equals token.
     */
    private CacheEntry removeEntryByToken(String token) {
        if (token == null) {
            return null;
        }

        CacheEntry entry = null;
        synchronized (this.entryLock) {
            boolean found = false;
            Enumeration entries = this.entriesByKey.elements();
            while (entries.hasMoreElements()) {
                entry = (CacheEntry) entries.nextElement();
                if (token.equals(entry.token)) {
                    found = true;
                    break;
                }
            }
            if (entry != null && found) {
                this.entriesByKey.remove(entry.key);
            }
        }
        return null;
    }

    protected final String putEntry(CacheEntry entry) {
        synchronized (this.entryLock) {
            this.entriesByKey.put(entry.key, entry);
        }
        return entry.key;
    }

    private CacheEntry removeEntry(String key) {
        if (key == null) {
            return null;
        }
        CacheEntry entry = null;
        synchronized (this.entryLock) {
            entry = (CacheEntry) this.entriesByKey.remove(key);
        }
        return entry;
    }


    /**
     * Tears an entry down by its token. It optionally cancels scheduler tasks whose url is that
     * token, and removes the entry and every header owned by an entry with that token. It then
     * resets the loader host, drops the manager's cache, closes the entry and returns it.
     */
    protected final CacheEntry evictEntry(CacheEntry entry, boolean cancelTasks) {
        if (entry == null) {
            return null;
        }
        String token = entry.token;
        if (cancelTasks) {
            CacheController controller = CacheController.getInstance();
            controller.scheduler.cancelByKey(token);
        }
        this.removeEntryByToken(token);
        this.removeHeadersByToken(token);
        CacheController controller = CacheController.getInstance();
        controller.loader.resetHost(token);

        TransferRouter router = TransferRouter.getInstance();
        router.removeCache(token);

        entry.close();
        return entry;
    }

    /**
     * Counterpart of evictEntry driven by key: it cancels scheduler tasks whose title is the key,
     * removes the headers owned by that key, and then cleans up the entry. When no entry has the
     * key, the loader host for the key itself is cancelled instead.
     */
    protected final CacheEntry deleteEntry(String key) {
        if (key == null) {
            return null;
        }

        CacheController controller = CacheController.getInstance();
        controller.scheduler.cancelByUrl(key);

        // drop every header whose owning entry has this key
        synchronized (this.headerLock) {
            // Matches are collected first and removed afterwards, so the Hashtable is not changed
            // while its keys are being enumerated.
            Vector vector = new Vector(1, 1);
            Enumeration keys = this.headersByKey.keys();
            while (keys.hasMoreElements()) {
                String headerKey = (String) keys.nextElement();
                CacheEntry headerEntry = (CacheEntry) this.headersByKey.get(headerKey);
                if (key.equals(headerEntry.key)) {
                    vector.addElement(headerKey);
                }
            }
            int i = 0;
            while (i < vector.size()) {
                String headerKey = (String) vector.elementAt(i);
                this.headersByKey.remove(headerKey);
                ++i;
            }
        }

        CacheEntry entry = this.removeEntry(key);
        if (entry != null) {
            controller.loader.resetHost(entry.token);
            TransferRouter router = TransferRouter.getInstance();
            router.removeCache(entry.token);
            entry.close();
        } else {
            controller.loader.cancelHost(key);
        }
        return entry;
    }

    /**
     * Two-step lookup: the header table gives the owning entry, and that entry's requests table
     * holds the request under the same key.
     */
    protected final HttpMessage getHeader(String key) {
        if (key == null) {
            return null;
        }

        CacheEntry entry = null;
        synchronized (this.headerLock) {
            entry = (CacheEntry) this.headersByKey.get(key);
            if (entry == null) {
                return null;
            }
            return (HttpMessage) entry.requests.get(key);
        }
    }


    /**
     * Attaches the request under its key to the entry registered with key entryKey, updating both
     * tables inside headerLock. Stores nothing and returns null when no such entry exists;
     * otherwise returns request.host.
     */
    protected final String putHeader(String entryKey, HttpMessage request) {
        CacheEntry entry = this.getEntry(entryKey);
        if (entry == null) {
            return null;
        }
        String requestKey = request.key;
        synchronized (this.headerLock) {
            this.headersByKey.put(requestKey, entry);
            entry.requests.put(requestKey, request);
        }
        return request.host;
    }

    /**
     * Removes the request from both tables; returns null when the key has no owning entry.
     */
    protected final HttpMessage removeHeader(String key) {
        if (key == null) {
            return null;
        }

        CacheEntry entry = null;
        synchronized (this.headerLock) {
            entry = (CacheEntry) this.headersByKey.remove(key);
            if (entry == null) {
                return null;
            }
            return (HttpMessage) entry.requests.remove(key);
        }
    }

    /**
     * Storing a single record for a key first drops any list record for that key, together
     * with the previous single record.
     */
    protected final void putInfo(String key, HttpMessage request) {
        if (key == null) {
            return;
        }
        if (this.infoListByKey.containsKey(key)) {
            this.removeInfo(key);
        }
        synchronized (this.infoLock) {
            this.infoByKey.put(key, request);
        }
    }

    protected final HttpMessage getInfo(String key) {
        if (key == null) {
            return null;
        }
        HttpMessage info = null;
        synchronized (this.infoLock) {
            info = (HttpMessage) this.infoByKey.get(key);
        }
        return info;
    }


    protected final Vector getInfoList(String key) {
        if (key == null) {
            return null;
        }
        Vector elements = null;
        synchronized (this.infoLock) {
            elements = (Vector) this.infoListByKey.get(key);
        }
        return elements;
    }

    protected final void removeInfo(String key) {
        if (key == null) {
            return;
        }
        synchronized (this.infoLock) {
            this.infoByKey.remove(key);
            this.infoListByKey.remove(key);
        }
    }

    /**
     * Uses the same two-phase removal as deleteEntry, but matches the owning entry's token instead
     * of its key.
     */
    private void removeHeadersByToken(String token) {
        if (token == null) {
            return;
        }
        synchronized (this.headerLock) {
            Vector vector = new Vector(1, 1);
            Enumeration keys = this.headersByKey.keys();
            while (keys.hasMoreElements()) {
                String headerKey = (String) keys.nextElement();
                CacheEntry entry = (CacheEntry) this.headersByKey.get(headerKey);
                if (token.equals(entry.token)) {
                    vector.addElement(headerKey);
                }
            }
            int i = 0;
            while (i < vector.size()) {
                String headerKey = (String) vector.elementAt(i);
                this.headersByKey.remove(headerKey);
                ++i;
            }
        }
    }

    /**
     * Run by the scheduler each time this listener's task fires. Backoff example: with intervals
     * 1, 2, 4 and so on, a refresh is requested after 1, then 2, then 4 further ticks. The
     * interval stops growing at 1024, because doubling it would reach 2048.
     */
    public final void handleTask(StringTable task) {
        CacheEntry entry = null;
        HttpMessage header = null;
        AttributeMap expired = new AttributeMap();
        AttributeMap staleHeaders = new AttributeMap();
        long now = System.currentTimeMillis();

        CacheController controller = CacheController.getInstance();
        // Backoff counts ticks only while initState is 0 and the communicator is suspended;
        // tickCount resets at each refresh.
        if (AppConfig.initState == 0 && HttpCommunicator.isSuspended()) {
            ++this.tickCount;
            if (this.tickCount % this.tickInterval == 0) {
                this.tickCount = 0;
                if (this.tickInterval << 1 < 2048) {
                    this.tickInterval <<= 1;
                }
                SyncManager.instance.requestRefresh();
            }
        }

        // Expired entries and stale headers are only collected under the lock; they are evicted
        // and reported after it is released. An empty table returns early, which also skips the
        // memory-cache expiry at the end.
        synchronized (this.entryLock) {
            if (this.entriesByKey == null || this.entriesByKey.size() <= 0) {
                return;
            }
            Enumeration entries = this.entriesByKey.elements();
            while (entries.hasMoreElements()) {
                entry = (CacheEntry) entries.nextElement();
                // An expired entry goes to the eviction list, and its headers are not examined.
                if (now > entry.expiryTime) {
                    expired.add(entry);
                    continue;
                }
                Enumeration headers = entry.requests.elements();
                while (headers.hasMoreElements()) {
                    header = (HttpMessage) headers.nextElement();
                    // A header counts as stale once more than Settings.syncIntervalMs has passed
                    // since its timestamp.
                    if (now - header.timestamp <= Settings.syncIntervalMs)
                        continue;
                    staleHeaders.add(header);
                }
            }
        }

        for (int i = 0; i < expired.size(); ++i) {
            entry = (CacheEntry) expired.get(i);
            // The entry is marked stopped before the 5003 message is sent, and reportStopped runs
            // only if stopped is still set afterwards. Eviction with true also cancels the entry's
            // scheduled tasks.
            entry.stop(true);
            this.dispatcher.sendMessageWithExtra(5003, entry.key, entry.token, null, 5);
            if (entry.stopped) {
                TransferHandler.getInstance().reportStopped(entry);
            }
            instance.evictEntry(entry, true);
        }

        int j = 0;
        while (j < staleHeaders.size()) {
            header = (HttpMessage) staleHeaders.get(j);
            // Each stale header is announced with event 5002 and then released.
            TransferHandler.getInstance().dispatchEventMessage(5002, header, null);
            header.release();
            ++j;
        }
        controller.transferRouter.expireCaches();
    }


}
