/*
 * A file and folder chooser over the phone's file systems (JSR-75), pushed as a full screen. It
 * starts at the roots that FileManager.listFiles gives for "", and each folder lists the names in
 * it, folders ending in '/'. Opening an entry (FIRE, or a tap on the selected row) lists a folder
 * or chooses a file; the left soft key chooses the selected entry whatever it is, so a folder can
 * be chosen too, and for a download panel's save folder only a folder. Choosing closes the screen
 * and hands the Listener the entry's name and the folder it is in ("" for a root), which
 * FileManager.buildUrl joins into a file:/// address. The right soft key and the back key go up
 * one folder, and close the screen at the roots.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BrowseHandler extends ActionScreen {
    private Listener listener;
    /**
     * Caption shown over the roots; inside a folder the caption is the folder path.
     */
    private String title;
    /**
     * The folder listed, as FileManager takes it (for example "E:/photos/"), or "" for the roots.
     */
    private String path = "";
    /**
     * The names listed in path. The ItemList shows this Vector itself, so refilling it changes the
     * list.
     */
    private Vector entries = new Vector();
    private ItemList itemList;

    public BrowseHandler(GameCanvas canvas) {
        super(canvas);
        this.itemList = new ItemList(entries, this, "");
    }

    /**
     * Shows the roots; the listener hears of the entry chosen, and nothing when the screen is
     * closed without a choice.
     */
    public final void open(Listener listener, String title) {
        this.listener = listener;
        this.title = title;
        screen.showScreen(this, true);
        // The list sits below the caption bar and above the soft-key strip, as in BrowserLauncher.
        Rect rect = new Rect(0, UiRenderer.barHeight, bounds.width, bounds.height - (UiRenderer.headerHeight + UiRenderer.barHeight));
        itemList.setBounds(rect);
        list("");
    }

    /**
     * Refills the list with the names in folder and selects the first one. A folder that cannot
     * be read shows as empty.
     */
    private void list(String folder) {
        path = folder;
        entries.removeAllElements();
        Enumeration names = FileManager.listFiles(folder, true);
        if (names != null) {
            while (names.hasMoreElements()) {
                entries.addElement(names.nextElement());
            }
        }
        itemList.setSelectedIndex(0);
        screen.repaintAll();
    }

    /**
     * "E:/photos/" goes up to "E:/", and a root such as "E:/" to the list of roots; at the roots
     * the screen closes.
     */
    private void goUp() {
        if (path.length() == 0) {
            screen.popScreen();
            return;
        }
        int cut = path.lastIndexOf('/', path.length() - 2);
        list(cut < 0 ? "" : path.substring(0, cut + 1));
    }

    /**
     * The screen is closed before the listener runs, so whatever the listener shows or repaints
     * lands on the screen beneath.
     */
    private void choose(int index) {
        if (index < 0 || index >= entries.size()) {
            return;
        }
        String name = (String) entries.elementAt(index);
        // A download panel asks for its save folder, so there a file can't be chosen.
        if (listener instanceof DownloadPanel && !name.endsWith("/")) {
            return;
        }
        screen.popScreen();
        listener.updateSaveDir(name, path);
    }

    protected final void onFire() {
        choose(itemList.getSelectedIndex());
    }

    protected final void updateState() {
        // Select runs onFire through ActionScreen's command 87; there is nothing to select in an
        // empty folder.
        leftSoftKey = entries.size() > 0 ? new SoftKey(StringTable.getText(4), 87, this, 0) : null;
        rightSoftKey = new SoftKey(StringTable.getText(1), 45, this, 0);
    }

    protected final void paintBody(Graphics graphics) {
        graphics.setColor(ThemePalette.palette[0]);
        graphics.fillRect(0, 0, bounds.width, bounds.height);
        UiRenderer.drawCaption(path.length() == 0 ? title : path, 0, 0, bounds.width, UiRenderer.centerAlign, graphics);
        itemList.paint(graphics);
    }

    public final void onCommand(int commandId, int arg) {
        super.onCommand(commandId, arg);
        switch (commandId) {
            case 114:
                // Sent by the list for FIRE or a tap on the selected row: a folder is opened, a
                // file chosen.
                int selected = itemList.getSelectedIndex();
                if (selected >= 0 && selected < entries.size()) {
                    String name = (String) entries.elementAt(selected);
                    if (name.endsWith("/")) {
                        list(path + name);
                    } else {
                        choose(selected);
                    }
                }
                return;
            case 45:
                goUp();
                return;
        }
    }

    protected final void onPointerEvent(MessageEvent event) {
        itemList.onPointerEvent(event);
    }

    protected final void onKeyEvent(MessageEvent event) {
        if (event.getEventType() == 257 && screen.isBackKey(event.wParam)) {
            goUp();
        } else {
            itemList.onKeyEvent(event);
        }
    }
}
