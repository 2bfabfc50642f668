/*
 * Shows a popup list of the session's item labels, attached to the bottom of the screen. Choosing
 * an entry with command 114 closes the popup and selects that index in the session. The select key
 * or the # key only closes it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends Widget implements ItemActionListener {

	private Vector items;
	private MessageBrowser session;
	boolean selected;
	ItemList listView;

	/**
	 * Copies the screen bounds and moves them to the origin. onBoundsChanged then fills items and
	 * may shrink the panel, so the list rectangle below is measured from the adjusted bounds.
	 */
	public ItemListScreen(GameCanvas screen, MessageBrowser session) {
		items = new Vector(3, 2);
		this.screen = screen;
		this.bounds = new Rect(screen.getBounds());
		this.bounds.y = 0;
		this.bounds.x = 0;
		this.session = session;
		onBoundsChanged();
		Rect listBounds = new Rect(0, this.bounds.y + UiRenderer.headerHeight, this.bounds.width, (this.bounds.height - UiRenderer.headerHeight) - UiRenderer.headerHeight);
		listView = new ItemList(items, this, null);
		listView.setBounds(listBounds);
		listView.setSelectedIndex(session.getCurrentIndex());
	}

	public final void onBoundsChanged() {
		int count = session.getTabCount();
		items.removeAllElements();
		for(int i = 0; i < count; i++) {
			items.addElement(session.getTab(i).getTitle());
		}
		// Shrink the panel to fit the rows (24 px each) when there are few items
		if(count < (((bounds.height - UiRenderer.headerHeight) - UiRenderer.headerHeight) / 24)) {
			bounds.height = (count * 24 + UiRenderer.headerHeight) + UiRenderer.headerHeight;
			bounds.y = screen.getBounds().height - bounds.height;
		}
	}
	
	/**
	 * Always returns true, so no event gets past this popup to the screen below it.
	 */
	public final boolean handleEvent(MessageEvent event) {
		switch(event.getEventType()) {
			case 257:
				if(screen.isSelectKey(event.wParam) || event.wParam == Canvas.KEY_POUND) {
					clearSelection();
				} else {
					listView.onKeyEvent(event);
				}
				break;
			case 260:
			case 261:
			case 262:
				listView.onPointerEvent(event);
				break;
		}
		return true;
	}

	protected final void paint(Graphics g) {
		if(items == null) {
			return;
		}
		g.setFont(TextFonts.getSelectedFont());
		g.setColor(ThemePalette.palette[0]);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		UiRenderer.drawCaption(StringTable.getText(123), bounds.x, bounds.y, bounds.width, UiRenderer.centerAlign, g);
		listView.paint(g);
		UiRenderer.drawStatusBar(bounds, StringTable.getText(4), StringTable.getText(1), g);
	}

	public final void onCommand(int command, int itemIndex) {
		if(command == 114) {
			clearSelection();
			session.selectItem(listView.getSelectedIndex());
		}
	}

	/**
	 * Closes the popup by clearing the session's detailPanel and repainting its area; it does not
	 * change the session's selection.
	 */
	public final void clearSelection() {
		session.detailPanel = null;
		selected = false;
		screen.markDirty(bounds.x, bounds.y, bounds.width, bounds.height);
	}
}
