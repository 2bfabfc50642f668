/*
 * Base page shown inside a TabScreen. The container registers itself through setContainer, and the
 * show, hide and dispose hooks are empty so subclasses can override them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Tab extends Widget implements ItemActionListener {
    public TabScreen container;
    public String title;


    public Tab(String title) {
        this.title = title;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public final void onBoundsChanged() {
    }

    public void onDispose() {
    }

    protected void setContainer(TabScreen container) {
        this.container = container;
    }

    public abstract void paint(Graphics graphics);

    /**
     * Sends the id to this tab's own onCommand with param -1.
     */
    public final void select(int commandId) {
        this.onCommand(commandId, -1);
    }

    public final String getTitle() {
        return this.title == null ? "" : this.title;
    }
}
