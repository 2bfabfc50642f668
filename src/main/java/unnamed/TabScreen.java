/*
 * Keeps an ordered Vector of Tab pages and the index of the one shown, calling onHide on the old
 * page and onShow on the new one when the index changes. Adding and inserting refuse a tab that is
 * already present and register this screen as the tab's container. Access to the tab list is
 * synchronized on the screen, while page callbacks, setContainer included, run outside the lock.
 */
package unnamed;

import java.util.Vector;

public abstract class TabScreen extends ActionScreen implements ItemActionListener {
    public Rect tabBounds;
    public int currentIndex;
    public int layoutStyle;
    public Vector tabs;
    public boolean locked;
    public boolean fullScreen;

    public TabScreen(GameCanvas canvas) {
        super(canvas);
        this.layoutStyle = 3;
        this.currentIndex = -1;
        this.tabs = new Vector(5);
    }

    /**
     * Returns the new tab's index, or -1 if the tab is already in the list, in which case nothing
     * changes.
     */
    public final int addTab(Tab tab) {
        if (this.tabs.contains(tab)) {
            return -1;
        } else {
            // setContainer runs outside the lock: a page registers with the event dispatcher,
            // whose worker may be waiting for this screen.
            tab.setContainer(this);
            synchronized (this) {
                this.tabs.addElement(tab);
                return this.tabs.size() - 1;
            }
        }
    }

    public final void insertTab(Tab tab, int index) {
        if (!this.tabs.contains(tab)) {
            tab.setContainer(this);
            synchronized (this) {
                this.tabs.insertElementAt(tab, index);
                if (this.currentIndex < 0) {
                    return;
                }

                // 插入位置在当前页之前时，当前页下标后移
                // The shown tab stays shown: its index moves first, so setCurrentIndex fires no hooks.
                if (index <= this.currentIndex) {
                    this.currentIndex++;
                    this.setCurrentIndex(this.currentIndex);
                }
            }
        }
    }

    /**
     * An index outside 0..count-1 returns false with no callbacks and no repaint. A valid index
     * always repaints and returns true, and the hooks fire only when the index really changes; for
     * example, 2 to 3 hides tab 2 and then shows tab 3.
     */
    public boolean setCurrentIndex(int index) {
        int previousIndex = this.currentIndex;
        Tab oldTab = null;
        Tab newTab = null;
        synchronized (this) {
            if (index >= 0 && index <= this.getTabCount() - 1) {
                oldTab = this.getCurrentTab();
                this.currentIndex = index;
                newTab = this.getCurrentTab();
            } else {
                return false;
            }
        }
        if (previousIndex != index && oldTab != null) {
            oldTab.onHide();
        }

        if (previousIndex != index && newTab != null) {
            newTab.onShow();
        }

        this.screen.repaintAll();
        return true;
    }

    public final int getCurrentIndex() {
        // Returns -1 when no tab is selected or when the stored index has fallen outside the list.
        return this.currentIndex >= 0 && this.currentIndex <= this.getTabCount() - 1 ? this.currentIndex : -1;
    }

    public final synchronized Tab getCurrentTab() {
        return this.currentIndex >= 0 && this.currentIndex <= this.getTabCount() - 1 ? (Tab) this.tabs.elementAt(this.currentIndex) : null;
    }

    public final synchronized int getTabCount() {
        return this.tabs.size();
    }

    public final synchronized Tab getTab(int index) {
        return index >= 0 && index <= this.getTabCount() - 1 ? (Tab) this.tabs.elementAt(index) : null;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLayoutStyle(int layoutStyle) {
        this.layoutStyle = layoutStyle;
    }

    /**
     * Gives every tab the same rectangle, tabBounds, which must be set before this is called.
     */
    public final void layoutTabs() {
        int count = this.tabs.size();

        for (int i = 0; i < count; ++i) {
            this.getTab(i).setBounds(this.tabBounds.x, this.tabBounds.y, this.tabBounds.width, this.tabBounds.height);
        }

    }

    public final void removeOtherTabs() {
        int count = this.getTabCount();
        Tab current = this.getCurrentTab();

        // 第一个标签页始终保留
        for (int i = count - 1; i > 0; --i) {
            Tab tab = this.getTab(i);
            if (tab != current) {
                tab.onDispose();
                this.tabs.removeElement(tab);
            }
        }

        // The current tab's index follows it, so setCurrentIndex fires no hooks. With no current
        // tab, every tab after the first is removed and setCurrentIndex receives -1, which it
        // rejects, so currentIndex stays unchanged.
        if (current != null) {
            this.currentIndex = this.tabs.indexOf(current);
        }
        this.setCurrentIndex(this.tabs.indexOf(current));
    }

    /**
     * fullScreen selects style 1 and otherwise style 2; in both cases the screen is unlocked.
     */
    public final void updateStyle() {
        if (this.fullScreen) {
            this.setLayoutStyle(1);
        } else {
            this.setLayoutStyle(2);
        }

        this.locked = false;
    }
}
