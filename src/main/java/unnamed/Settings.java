/*
 * Mutable static defaults read across the program: feature switches, limits, timing intervals in
 * milliseconds and service endpoints. Any class can change them at runtime, and a field built from
 * another is computed only once, at class load.
 */
package unnamed;

public final class Settings {
    public static boolean enableCache = true;
    public static boolean enableImages = true;
    public static byte maxRetries = 3;
    public static byte maxThreads = 20;
    public static int bufferSize = 5120;
    public static boolean enableCompression = true;
    /**
     * 480000 ms is 8 minutes and 600000 ms is 10 minutes.
     */
    public static int syncIntervalMs = 480000;
    public static int updateIntervalMs = 600000;
    public static int tabLimit = 5;
    public static int workerCount = 2;
    public static boolean enableLogging = true;
    public static boolean acceptGzip = true;
    public static int chunkSize = 2048;
    public static short pageCacheCapacity = 20;
    public static short maxTabs = 5;
    public static int schemaVersion = 1;
    /**
     * Byte counts: 300 KB and 150 KB for the cache bounds and 500 KB for maxDownloadBytes.
     */
    public static long maxCacheBytes = 307200;
    public static long minCacheBytes = 153600;
    public static long maxDownloadBytes = 512000;
    public static String mboxUrl = "http://mbox.portal.example/index.jsp";
    public static String bookmarkUrl = "http://bm.portal.example/browser_wapapp/bookmark";
    public static String userUrl = "http://my.portal.example/u";
    public static String infoUrl = "http://info.portal.example/t";
    public static String shareUrl = "http://ti.share.example/g/s?aid=ishare";
    public static String uploadUrl = "http://tfileup.share.example/fileupload/s?aid=image_share";
    public static String ndUrl = "http://nd.portal.example/u";
    /**
     * Built from ndUrl when the class loads, so changing ndUrl later does not change it.
     */
    public static String fetchActionUrl = ndUrl + "?action=fetch";
}
