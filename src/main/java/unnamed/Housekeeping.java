/*
 * Tidies up once start-up has built the stores, the caches and the network layer
 * (BrowserController.initialize calls run right after ScreenManager.refresh): the garbage left by
 * reading the record stores, fonts and texts is collected before the first page is decoded.
 */
package unnamed;

final class Housekeeping {

    private Housekeeping() {
    }

    static void run() {
        System.gc();
    }
}
