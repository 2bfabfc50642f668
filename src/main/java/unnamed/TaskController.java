/*
 * The cache layer as the screens see it through CacheController.getDefault: start builds it, stop
 * flushes the cookies, pause and resume empty the caches, setEnabled switches next-page detection
 * for pages decoded from then on, addListener and removeListener add and remove a page listener for
 * a window key, and setCurrentUrl makes that window's requests and events go first.
 */
package unnamed;

public interface TaskController {
    void start();

    void stop();

    void pause();

    void resume();

    void setEnabled(boolean enabled);

    void removeListener(ResultListener listener);

    void addListener(String tag, ResultListener listener);

    void setCurrentUrl(String url);
}
