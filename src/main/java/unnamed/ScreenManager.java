/*
 * Static facade over one private instance that holds the current Theme, a FormRenderer, the
 * focused PageView and every PageView made by addWidget. Creating, removing and recycling widgets
 * work on that list. refresh, commit, setWaiting and the end of recycle pass on to the default
 * CacheController, and file reads go to CacheListener's instance.
 */
package unnamed;

import java.util.Vector;

public final class ScreenManager {
    /**
     * Built eagerly at class load, so the static methods never find a null instance.
     */
    private static ScreenManager instance = new ScreenManager();
    private Theme theme;
    private FormRenderer renderer;
    private PageView focused;
    private Vector widgets;

    private ScreenManager() {
        this.renderer = new FormRenderer();
        this.theme = new Theme();
        this.widgets = new Vector(0);
    }

    public static void refresh() {
        CacheController.getDefault().start();
    }

    static FormRenderer getRenderer() {
        return instance.renderer;
    }

    public static void setTheme(Theme theme) {
        instance.theme = theme;
        if (instance.focused != null) {
            // Only the focused view is updated at once, with false; other widgets are not notified
            // here.
            instance.focused.updateTheme(false);
        }
    }

    public static Theme getTheme() {
        return instance.theme;
    }

    /**
     * The new view stays in the widget list, and so stays reachable and gets recycled, until
     * removeWidget is called with it.
     */
    public static PageView addWidget(Callback callback, int width, int height) {
        PageView pageView = new PageView(callback);
        pageView.setSize(width, height);
        instance.widgets.addElement(pageView);
        return pageView;
    }

    static void setFocused(PageView pageView) {
        instance.focused = pageView;
    }

    static PageView getFocused() {
        return instance.focused;
    }

    public static void setWaiting(boolean waiting) {
        CacheController.getDefault().setEnabled(waiting);
    }

    public static void recycle(int recycleType) {
        int size = instance.widgets.size();
        // Every registered widget is recycled first; then recycleType 1 resumes the cache
        // controller and any other value pauses it.
        for (int i = 0; i < size; i++) {
            ((PageView) instance.widgets.elementAt(i)).recycle();
        }
        if (recycleType == 1) {
            CacheController.getDefault().resume();
        } else {
            CacheController.getDefault().pause();
        }
    }

    public static void commit() {
        CacheController.getDefault().stop();
    }

    public static long getFileTime(String key) {
        return CacheListener.getInstance().getFileTime(key);
    }

    public static byte[] readBytes(String key) {
        return CacheListener.getInstance().readBytes(key);
    }

    public static void removeWidget(PageView pageView) {
        if (instance.widgets != null) {
            // The view is released before it leaves the list; one that was never added is still
            // released, and removeElement leaves the list unchanged.
            pageView.release();
            instance.widgets.removeElement(pageView);
        }
    }

    public static void setRenderPaused(boolean paused) {
        instance.renderer.setBuffered(paused);
    }
}
