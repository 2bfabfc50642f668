/*
 * Singleton that builds and wires the caching subsystem. start creates the store, event
 * dispatcher, HTTP loader, task scheduler, resource cache, transfer router and cache
 * listener once, then enqueues a task on the resource cache. Most other methods use these fields
 * without checks, so start must run first. pause and resume clear the resource cache's info maps
 * and clear the store with mode 2 or 1, and setCurrentUrl passes the current entry's token to the
 * dispatcher and the loader.
 */
package unnamed;

public final class CacheController implements TaskController {
    private boolean initialized;
    boolean enabled;
    private int cacheMode;
    int maxSize;
    CacheManager store;
    HttpCommunicator loader;
    EventDispatcher dispatcher;
    public TaskScheduler scheduler;
    ResourceCache cacheStore;
    TransferRouter transferRouter;
    private CacheListener cacheListener;
    String currentUrl;
    private static CacheController instance;

    private CacheController() {
        // Settings come from Constants at construction, so TransferRouter can read maxSize even
        // before start.
        this.enabled = Constants.CACHE_ENABLED;
        this.cacheMode = Constants.PAGE_CACHE_CAPACITY;
        this.maxSize = Constants.MAX_CACHE_SIZE;
    }

    public static TaskController getDefault() {
        return getInstance();
    }

    protected static CacheController getInstance() {
        if (instance == null) {
            instance = new CacheController();
        }

        return instance;
    }

    public final void start() {
        // initialized stops a second start from doing anything.
        if (!this.initialized) {
            this.initialized = true;
            this.store = CacheManager.getInstance();
            // The store's maxSize receives cacheMode, not this class's maxSize.
            this.store.maxSize = this.cacheMode;
            this.dispatcher = new EventDispatcher();
            this.dispatcher.start();
            this.loader = HttpCommunicator.getInstance(Constants.MAX_THREADS, 10);
            this.scheduler = new TaskScheduler();
            if (ResourceCache.instance == null) {
                ResourceCache.instance = new ResourceCache();
            }

            this.cacheStore = ResourceCache.instance;
            this.transferRouter = TransferRouter.getInstance();
            this.cacheListener = CacheListener.getInstance();
            this.cacheListener.open();
            // The cache listener is opened before it is attached to the store as its listener.
            this.store.listener = this.cacheListener;
            if (this.loader != null) {
                this.loader.startWorkers();
                // Workers are started before transferRouter is posted to the loader with code 1.
                this.loader.post((byte) 1, this.transferRouter);
            }

            StringTable task = new StringTable(this.cacheStore.hashCode(), (byte)1, 2000, -2147483647, this.cacheStore);
            this.scheduler.enqueue(task);
        }
    }

    protected final CacheManager getStore() {
        return this.store;
    }

    public final void stop() {
        if (this.loader != null && this.loader.cookieManager != null) {
            this.loader.cookieManager.flush();
        }

    }

    private void reset(int mode) {
        if (this.cacheStore != null) {
            // Both info maps are cleared while the cache's infoLock is held.
            synchronized(this.cacheStore.infoLock) {
                this.cacheStore.infoByKey.clear();
                this.cacheStore.infoListByKey.clear();
            }
        }

        if (this.store != null) {
            if (mode == 1) {
                this.store.clearAll(1);
            } else {
                this.store.clearAll(2);
            }
        }

    }

    public final void pause() {
        this.reset(2);
    }

    public final void resume() {
        this.reset(1);
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void removeListener(ResultListener listener) {
        // Removes listener from the dispatcher; addListener is the method that registers one for a
        // tag.
        this.dispatcher.removeListener(listener);
    }

    public final void addListener(String tag, ResultListener listener) {
        this.dispatcher.addListener(tag, listener);
    }

    public final void setCurrentUrl(String url) {
        this.currentUrl = url;
        // token stays null when there is no resource cache or no entry for url, and that null is
        // passed on to both the dispatcher and the loader; store must already be set by start,
        // since it is used without a check.
        String token = null;
        this.store.setCurrentKey(url);
        if (this.cacheStore != null) {
            CacheEntry entry;
            if ((entry = this.cacheStore.getEntry(url)) != null) {
                token = String.valueOf(entry.token);
            }
        }

        if (this.dispatcher != null) {
            this.dispatcher.setPreferredHost(token);
        }

        if (this.loader != null) {
            this.loader.setPreferredHost(token);
        }

    }

}
