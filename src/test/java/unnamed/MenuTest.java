/*
 * Menu item activation by numeric key: a submenu item (flag 1) keeps the menu open, a disabled
 * item (flag 2) is never activated, a tagged item (flag 8) hands its tag to the listener and
 * closes the menu. A tap activates the row painted under it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest implements ItemActionListener {
    private final Vector got = new Vector();

    public void onCommand(int commandId, int param) {
        got.addElement(commandId + "/" + param);
    }

    private static MessageEvent key(int code) {
        MessageEvent e = new MessageEvent(257);
        e.wParam = code;
        return e;
    }

    @Test
    public void numericKeysActivateByFlags() throws Exception {
        Emu.start();
        Menu menu = new Menu(GameCanvas.getInstance());
        menu.addItem(new SoftKey("sub", 10, this, 1));
        menu.addItem(new SoftKey("off", 11, this, 2));
        SoftKey tagged = new SoftKey("tag", 12, this, 8);
        tagged.tag = 5;
        menu.addItem(tagged);
        menu.layout();

        menu.handleEvent(key(Canvas.KEY_NUM1));
        assertTrue(menu.isVisible());
        menu.handleEvent(key(Canvas.KEY_NUM2));
        assertTrue(menu.isVisible());
        menu.handleEvent(key(Canvas.KEY_NUM3));
        assertFalse(menu.isVisible());

        assertEquals("[10/-1, 12/5]", got.toString());
    }

    private static MessageEvent pointer(int type, int y) {
        MessageEvent e = new MessageEvent(type);
        e.wParam = 10;
        e.lParam = y;
        return e;
    }

    @Test
    public void tapsHitTheRowsAsPainted() throws Exception {
        Emu.start();
        AppConfig.fontIndex = 1;
        Menu menu = new Menu(GameCanvas.getInstance());
        for (int i = 0; i < 8; i++) menu.addItem(new SoftKey("item", 20 + i, this, 1));
        menu.layout();
        menu.setPosition(0, 0);
        int gap = 3, row = TextFonts.getSelectedFont().getHeight() + gap;
        // The top pixel of the eighth row's highlight.
        menu.handleEvent(pointer(260, 7 * row + 2 * gap));
        menu.handleEvent(pointer(262, 7 * row + 2 * gap));
        assertEquals("[27/-1]", got.toString());
    }
}
