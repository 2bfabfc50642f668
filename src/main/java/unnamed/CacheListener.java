/*
 * Two roles under one name.
 * The one instance getInstance returns is the store of images and files that the screens read.
 * open opens the record stores of the image and page caches ("IC1", "PC1"), which RecordBackedCache
 * deletes when it is built, so their records can move out of memory. loadImage, getFileTime and
 * readBytes read an image record by its key, the src (attribute 148) of a page image: the
 * picture, its size in bytes (above 0 means there is something to save as a file) and its bytes.
 * onEntryEvicted drops the prefetched answer kept for a page that has left the page cache.
 * The objects create returns load pages. load registers a CacheEntry under a window key, ties the
 * request to it (host and group = the entry's token, the request's own numeric key names its
 * header record) and hands the request to HttpCommunicator; TransferHandler finds the entry again by
 * that token and posts the page events under the window key. prefetch fetches the next-page
 * address of a finished page ahead of time. As the listener of a timer task, handleTask loads the
 * task's address into the task's window, with the page that set the task as the Referer.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class CacheListener implements TaskListener {

    private static CacheListener instance;

    private CacheListener() {
    }

    public static synchronized CacheListener getInstance() {
        if (instance == null) {
            instance = new CacheListener();
        }
        return instance;
    }

    /**
     * A loader for follow-up pages and timer tasks.
     */
    public static CacheListener create() {
        return new CacheListener();
    }

    /**
     * Called by CacheController.start, after the store exists, and by CacheManager.clearAll after a
     * clear that keeps the caches in use. A store that cannot be opened stays closed, and its
     * records then stay in memory.
     */
    public final void open() {
        CacheManager store = CacheController.getInstance().store;
        openStore(store.imageCache);
        openStore(store.pageCache);
    }

    private static void openStore(RecordBackedCache cache) {
        synchronized (cache.storeLock) {
            try {
                RecordBackedCache.setRecordStore(cache, RecordCache.openRecordStore(RecordBackedCache.getStoreName(cache), true));
            } catch (RecordStoreException e) {
            }
            RecordBackedCache.refreshSize(cache);
        }
    }

    /**
     * The store tells this when page name of window group is evicted; a prefetched answer for
     * that address goes with it.
     */
    public final void onEntryEvicted(String group, String name) {
        CacheController.getInstance().cacheStore.removeInfo(name);
    }

    public final Image loadImage(String key) {
        return CacheController.getInstance().store.imageCache.getImage(key);
    }

    public final long getFileTime(String key) {
        return CacheController.getInstance().store.imageCache.getLength(key);
    }

    public final byte[] readBytes(String key) {
        return CacheController.getInstance().store.imageCache.getBytes(key);
    }

    /**
     * Loads request (kind 55) into the window key: the window's earlier entry and its requests
     * are dropped, a new entry takes the request's URL as its uri, and the request is queued.
     * The answer streams: each chunk read is handed on as it arrives, so a page shows as it
     * comes in and the gauge follows the bytes received. With stopAtEnd the entry is stopped by
     * the last part of the answer, which sends 518 and frees it; announce posts 510 (connecting)
     * under key first. Events about the entry carry key as the message key and the entry's token
     * as the value.
     */
    public final void load(String key, HttpMessage request, boolean stopAtEnd, boolean announce) {
        CacheController controller = CacheController.getInstance();
        ResourceCache cache = controller.cacheStore;
        cache.deleteEntry(key);
        CacheEntry entry = new CacheEntry();
        entry.key = key;
        entry.uri = request.url;
        entry.pending = stopAtEnd;
        request.streaming = true;
        cache.putEntry(entry);
        request.host = entry.token;
        request.group = entry.token;
        entry.linkCachedImages(request);
        cache.putHeader(key, request);
        if (announce) {
            controller.dispatcher.postMessage(510, key, entry.token, null, 5);
        }
        controller.loader.sendRequest(request);
    }

    /**
     * Fetches url ahead of time. The answer is kept in ResourceCache under its address and
     * announced with 801; it belongs to no entry, so it has its own group, and the eviction of
     * the page (key, token) that found the link does not cancel it.
     */
    public final void prefetch(String key, String token, String url, String referer) {
        HttpMessage request = new HttpMessage(55, url, null);
        request.host = request.key;
        request.group = request.key;
        request.prefetch = true;
        if (referer != null) {
            request.setHeader("Referer", referer);
        }
        CacheController.getInstance().loader.sendRequest(request);
    }

    /**
     * A link, timer or Refresh task of a page has fired: its address (message) is loaded into its
     * window (title), with the page that set it (label) as the Referer.
     */
    public final void handleTask(StringTable task) {
        HttpMessage request = new HttpMessage(55, task.targetUrl, null);
        if (task.referer != null) {
            request.setHeader("Referer", task.referer);
        }
        this.load(task.key, request, true, true);
    }
}
