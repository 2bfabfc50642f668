/*
 * Shows a list of recently visited title and url pairs and lets the user open, post, delete or
 * clear them. The list is one static Vector, loaded once from TypedRecordStore and shared by every
 * instance and by the static add and clear methods. onFire builds an action popup, updateState
 * picks soft keys for whichever dialog is open, and onCommand carries out the chosen command id.
 * Deletions made on this screen only set a flag and are saved when the screen is hidden, while
 * addRecentItem and clearRecentItems save at once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BrowserLauncher extends ActionScreen implements ItemActionListener {
    private BrowserController controller;
    /**
     * Obtained once and shared by all instances; it is passed to the confirmation ListMenu and
     * later compared with that menu's message id to decide whether to clear everything.
     */
    private static final int cancelId = ListMenu.nextId();
    /**
     * Each element is a String[2] holding title at index 0 and url at index 1.
     */
    private static Vector recentItems;
    /**
     * Set by deletions made on this screen and cleared after the deferred save in
     * onVisibilityChanged.
     */
    private boolean modified = false;
    private ItemList itemList = null;
    /**
     * Cast to byte when written with ByteUtil.log, so only its low 8 bits are stored.
     */
    private int storeId = 1;

    public BrowserLauncher(BrowserController controller, int storeId) {
        super(controller.displayManager);
        this.storeId = storeId;
        this.controller = controller;
        initRecentItems();
        this.itemList = new ItemList(recentItems, this, StringTable.getText(90));
    }

    public final void onVisibilityChanged(boolean visible) {
        // Saving only on hide means several deletions in a row cost one write.
        if (!visible && modified) {
            BrowserLauncher.saveRecentItems();
            modified = false;
        }
    }

    public final void showContent() {
        // The list sits below a bar of barHeight and loses header plus bar height; with height
        // 320, header 20 and bar 30 it gets y 30 and height 270. It is placed before the screen
        // shows, since showing it paints it.
        Rect rect = new Rect(0, UiRenderer.barHeight, bounds.width, bounds.height - (UiRenderer.headerHeight + UiRenderer.barHeight));
        itemList.setBounds(rect);
        screen.showScreen(this, true);
    }

    private static void initRecentItems() {
        // Later calls and later instances reuse the already loaded Vector.
        if (recentItems == null) {
            recentItems = TypedRecordStore.getInstance().loadStrings((byte) 1);
        }
    }

    protected final void onFire() {
        // A new Menu is assigned even when the list is empty, but it only gets items and a layout
        // when there are entries.
        popup = new Menu(screen);
        if (recentItems.size() > 0) {
            popup.addItem(new SoftKey(StringTable.getText(35), 43, this, 0));
            popup.addItem(new SoftKey(StringTable.getText(103), 56, this, 0));
            popup.addItem(new SoftKey(StringTable.getText(80), 55, this, 0));
            popup.addItem(new SoftKey(StringTable.getText(87), 44, this, 0));
            popup.addItem(new SoftKey(StringTable.getText(1), 45, this, 0));
            popup.layout();
        }
    }

    protected final void updateState() {
        leftSoftKey = null;
        rightSoftKey = null;
        // Checked in order: an open confirmation list first, then the popup, then the plain
        // screen.
        if (listMenu != null) {
            int alignment;
            // For alignment values 1 and 3 no right soft key is offered.
            if ((alignment = listMenu.getAlignment()) != 1 && alignment != 3) {
                rightSoftKey = new SoftKey(StringTable.getText(2), 99, this, 0);
            } else {
                rightSoftKey = null;
            }
            leftSoftKey = new SoftKey(StringTable.getText(0), 98, this, 0);
            return;
        }
        if (popup != null) {
            leftSoftKey = new SoftKey(StringTable.getText(4), 89, this, 0);
            rightSoftKey = new SoftKey(StringTable.getText(2), 88, this, 0);
            return;
        }
        if (recentItems.size() > 0) {
            leftSoftKey = new SoftKey(StringTable.getText(21), 87, this, 0);
        }
        rightSoftKey = new SoftKey(StringTable.getText(1), 45, this, 0);
    }

    protected final void paintBody(Graphics graphics) {
        graphics.setColor(ThemePalette.palette[0]);
        graphics.fillRect(0, 0, bounds.width, bounds.height);
        UiRenderer.drawCaption(StringTable.getText(89), 0, 0, bounds.width, UiRenderer.centerAlign, graphics);
        this.itemList.paint(graphics);
    }

    public final void onCommand(int commandId, int arg) {
        super.onCommand(commandId, arg);
        switch (commandId) {
            // Commands 43 and 114 both open the selected entry.
            case 43:
            case 114:
                int selected = this.itemList.getSelectedIndex();
                String url = "";
                // With no entries the url stays empty, so the command does nothing.
                if (recentItems != null && recentItems.size() != 0) {
                    String[] pair;
                    if ((pair = (String[]) recentItems.elementAt(selected)) != null
                            && pair.length == 2) {
                        url = pair[1];
                    }
                }
                if (url != null && url.length() > 0) {
                    // The screen closes before loading, and the url record is written only when
                    // loadUrl reports success.
                    screen.popScreen();
                    if (this.controller.loadUrl(url)) {
                        ByteUtil.log((byte) this.storeId, (byte) 3, url);
                    }
                }
                return;
            case 44:
                // Opens the clear-all confirmation; its result comes back as command 98 or 99.
                this.listMenu = new ListMenu(this.screen, StringTable.getText(88), 2, cancelId, true);
                return;
            case 45:
                this.screen.popScreen();
                return;
            case 55:
                // Skipped on an empty list; the save waits for the screen to be hidden.
                if (recentItems.size() > 0) {
                    this.itemList.removeSelected();
                    this.modified = true;
                    this.screen.repaintAll();
                }
                return;
            case 56:
                if (recentItems.size() > 0) {
                    String[] pair;
                    if ((pair = (String[]) recentItems.elementAt(this.itemList.getSelectedIndex())) != null && pair.length == 2) {
                        this.controller.addBookmark(pair[0], pair[1]);
                    }
                }
                return;
            case 98:
                // The message id must be read before listMenu is cleared; only a match with
                // cancelId empties the list.
                int result = this.listMenu.getMessageId();
                this.listMenu = null;
                this.screen.repaintAll();
                if (result == cancelId) {
                    recentItems.removeAllElements();
                    this.modified = true;
                }
                return;
            case 99:
                this.listMenu = null;
                this.screen.repaintAll();
                return;
        }
    }

    protected final void onPointerEvent(MessageEvent event) {
        this.itemList.onPointerEvent(event);
    }

    protected final void onKeyEvent(MessageEvent event) {
        // 257: key event type handled by this screen
        if (event.getEventType() == 257) {
            // The right soft key fires its own listener with arg -1, just as selecting it would.
            if (this.screen.isRightSoftKey(event.wParam)) {
                if (this.rightSoftKey != null) {
                    this.rightSoftKey.listener.onCommand(this.rightSoftKey.commandId, -1);
                    return;
                }
            } else {
                // The back key is mapped to command 55, so it deletes the selected entry.
                if (this.screen.isBackKey(event.wParam)) {
                    this.onCommand(55, -1);
                } else {
                    itemList.onKeyEvent(event);
                }
            }
        }
    }

    private static void saveRecentItems() {
        TypedRecordStore.getInstance().storeStrings(recentItems, (byte) 1);
    }

    // Moves an existing entry (matched by url, then by title) to the front; keeps at most 50 entries.
    public static void addRecentItem(String title, String url) {
        if (recentItems == null) {
            initRecentItems();
        }
        // A null or empty url is ignored, and a null title becomes "Untitled".
        if (url != null && url.length() != 0) {
            if (title == null) {
                title = "Untitled";
            }
            String[] entry = new String[2];
            entry[0] = title;
            entry[1] = url;
            // Taken before the duplicate checks and used only for trimming.
            int size = recentItems.size();
            int index;
            // A url match is tried first, so an entry with the same url but a new title replaces
            // the old one.
            if ((index = indexOfEntry(entry[1], 1)) != -1) {
                recentItems.removeElementAt(index);
                recentItems.insertElementAt(entry, 0);
                saveRecentItems();
                return;
            }
            int titleIndex;
            if ((titleIndex = indexOfEntry(entry[0], 0)) != -1) {
                recentItems.removeElementAt(titleIndex);
                recentItems.insertElementAt(entry, 0);
                saveRecentItems();
                return;
            }
            // With 52 entries the loop removes indices 51, 50 and 49, leaving 49, so the insert
            // below gives exactly 50.
            if (size >= 50) {
                // Removing from the end keeps the lower indices valid during the loop.
                for (int i = size - 1; i >= 49; i--) {
                    recentItems.removeElementAt(i);
                }
            }
            recentItems.insertElementAt(entry, 0);
            saveRecentItems();
            return;
        }
    }

    /**
     * Linear scan where column 0 compares titles and any other column compares urls; returns the
     * first matching index or -1.
     */
    private static int indexOfEntry(String value, int column) {
        for (int index = 0; index < recentItems.size(); ++index) {
            String entryValue;
            if (column == 0) {
                entryValue = ((String[]) recentItems.elementAt(index))[0];
            } else {
                entryValue = ((String[]) recentItems.elementAt(index))[1];
            }
            if (entryValue.equals(value)) {
                return index;
            }
        }
        return -1;
    }

    public static void clearRecentItems() {
        // Loads first so clearing works even if no screen has been created, then saves at once.
        if (recentItems == null) {
            initRecentItems();
        }
        recentItems.removeAllElements();
        saveRecentItems();
    }
}
