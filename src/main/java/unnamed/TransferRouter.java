/*
 * Routes each incoming request to a per-group TransferHandler. One reused instance sits in a
 * "current" slot, and any other groups are kept in a Hashtable. onResponse asks selectCache for the
 * group's cache together with created and lastPart flags, frees memory in the store when a cache
 * was newly created, and then passes the request on. removeCache and expireCaches retire groups
 * whose expiry time has passed, resetting the current slot to the "-1" sentinel so the next new
 * group takes it over.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TransferRouter implements ResponseHandler {
    /**
     * "-1" marks the current slot as free; any other value is the group that owns currentCache.
     */
    private String currentKey = "-1";
    private TransferHandler currentCache;
    private int capacity;
    private Hashtable caches;
    private static TransferRouter instance;

    private TransferRouter() {
        this.capacity = CacheController.getInstance().maxSize;
        // capacity is taken from the controller's maxSize and only sizes the Hashtable; this class
        // puts no limit on how many groups it holds.
        this.caches = new Hashtable(this.capacity);
        this.currentCache = new TransferHandler();
    }

    protected static TransferRouter getInstance() {
        if (instance == null) {
            instance = new TransferRouter();
        }

        return instance;
    }

    public final void onResponse(HttpMessage request) {
        if (request != null) {
            request.prepare();
            Object[] selection;
            if ((selection = this.selectCache(request)) != null) {
                TransferHandler cache = (TransferHandler)selection[0];
                boolean created;
                boolean lastPart;
                // Only type 55 requests keep the created flag from selectCache; every other type
                // is treated as creating a cache, so it always triggers tryFreeMemory.
                if (request.kind == 55) {
                    created = ((Boolean)selection[1]).booleanValue();
                    lastPart = ((Boolean)selection[2]).booleanValue();
                } else {
                    created = true;
                    lastPart = ((Boolean)selection[2]).booleanValue();
                }

                if (created) {
                    CacheController.getInstance().store.tryFreeMemory(2, false);
                }

                cache.handleMessage(request, created, lastPart);
            }
        }
    }

    /**
     * Both onResponse overloads that take an event code go to the shared
     * TransferHandler.getInstance(), not to a per-group cache chosen by selectCache.
     */
    public final void onResponse(int event, HttpMessage request, Vector values) {
        TransferHandler cache = TransferHandler.getInstance();
        cache.dispatchEvent(event, request, values);
    }

    public final void onResponse(int event, HttpMessage request, String message) {
        TransferHandler cache = TransferHandler.getInstance();
        cache.dispatchEventMessage(event, request, message);
    }

    private synchronized Object[] selectCache(HttpMessage request) {
        TransferHandler cache;
        boolean created = false;
        Object[] result = new Object[3];
        boolean lastPart = true;
        if (!request.delivered) {
            lastPart = false;
        }

        String group = request.group;

        // A free slot is claimed by the first group to arrive that has no mapped cache, reusing
        // the same currentCache object with its expiry refreshed; for example, after
        // removeCache("a"), a request for a new group "b" takes the slot.
        if (this.currentKey.equals("-1") && !this.caches.containsKey(group)) {
            created = true;
            this.currentCache.refreshExpiry();
            cache = this.currentCache;
            this.currentKey = group;
        } else if (this.currentKey.equals(group)) {
            cache = this.currentCache;
        } else if (this.caches.containsKey(group)) {
            cache = (TransferHandler)this.caches.get(group);
        } else {
            created = true;
            (cache = new TransferHandler()).refreshExpiry();
            this.caches.put(group, cache);
        }

        result[0] = cache;
        result[1] = new Boolean(created);
        result[2] = new Boolean(lastPart);
        return result;
    }

    protected final synchronized void removeCache(String key) {
        if (key != null) {
            // Freeing the current slot keeps its TransferHandler for the next group to reuse,
            // whereas a mapped cache is removed and renewed.
            if (this.currentKey.equals(key)) {
                this.currentCache.keepAlive();
                this.currentKey = "-1";
            }

            if (this.caches.containsKey(key)) {
                ((TransferHandler)this.caches.remove(key)).renew();
            }

        }
    }

    protected final void expireCaches() {
        long now = System.currentTimeMillis();
        if (this.currentKey != "-1" && now > this.currentCache.getExpiryTime()) {
            this.removeCache(this.currentKey);
        }

        if (this.caches != null && this.caches.size() > 0) {
            // Expired keys are collected first and removed in a second pass, so the Hashtable is
            // not changed while its keys are being enumerated.
            AttributeMap expired = new AttributeMap();

            Enumeration keys = this.caches.keys();
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                if (now > ((TransferHandler)this.caches.get(key)).getExpiryTime()) {
                    expired.add(key);
                }
            }

            for(int i = 0; i < expired.size(); ++i) {
                this.removeCache((String)expired.get(i));
            }

        }
    }
}
