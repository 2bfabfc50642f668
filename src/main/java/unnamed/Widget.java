/*
 * Base for on-screen components that track the GameCanvas area they occupy. Subclasses implement
 * paint and may override handleEvent and the bounds and visibility hooks. refreshBounds compares
 * the stored rectangle with the canvas and sends any change through setBounds, so onBoundsChanged
 * runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    /**
     * The no-argument constructor keeps this singleton; the other constructor replaces it with its
     * argument.
     */
    public GameCanvas screen = GameCanvas.getInstance();
    public Rect bounds; // area of the screen this widget is set to occupy

    public Widget(GameCanvas screen) {
	this.screen = screen;
        // Copies the canvas rectangle, then moves the origin to 0,0 so the widget starts at the
        // top-left corner.
        bounds = new Rect(screen.getBounds());
        bounds.y = 0;
        bounds.x = 0;
    }

    /**
     * bounds stays null here. refreshBounds skips its work while bounds is null, and setBounds
     * needs it assigned first.
     */
    public Widget() {
    }

    protected void onVisibilityChanged(boolean state){}

    // check for bounds change between last and current, notify this widget if any
    protected void refreshBounds() { 
        if (screen == null) {
            return;
        }
        Rect curBounds;
        if ((curBounds = screen.getBounds()) != null && bounds != null) {
            if (!curBounds.equals(bounds)) {
		// The stored rectangle is updated first; setBounds then writes the same values again and
		// runs onBoundsChanged.
		bounds.set(curBounds.x, curBounds.y, curBounds.width, curBounds.height);
                setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
            }
        }
    }

    /**
     * By default the event is reported as not handled.
     */
    public boolean handleEvent(MessageEvent event) {
	return false;
    }
    protected abstract void paint(Graphics g);

    /**
        Move widget to new location and size.
        @param x new x position of widget
        @param y new y position of widget
        @param w new width of widget in pixels
        @param h new height of widget in pixels
     **/
    public void setBounds(int x, int y, int w, int h) {
	bounds.set(x, y, w, h);
	onBoundsChanged();
    }

    // called after the bounds have been changed
    public void onBoundsChanged() {
    }

    public void onTick() {
    }
}
