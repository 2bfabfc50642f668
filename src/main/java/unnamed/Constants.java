/*
 * Fixed settings of the cache layer, taken from the Settings defaults when the class loads:
 * next-page detection on or off, the page-cache capacity beyond each window's current page, the
 * initial room for page groups, the number of network workers, and how long a page entry may live
 * before the housekeeping task drops it (milliseconds).
 */
package unnamed;

public final class Constants {
    public static final boolean CACHE_ENABLED = Settings.enableCache;
    public static final int PAGE_CACHE_CAPACITY = Settings.pageCacheCapacity;
    public static final int MAX_CACHE_SIZE = Settings.maxTabs;
    public static final int MAX_THREADS = Settings.workerCount;
    public static final long ENTRY_LIFETIME = Settings.updateIntervalMs;
}
