/*
 * Settings and tools behind the start-up check, against the stand-ins: J17 selection and
 * clipboard, J18 sharing, J24 settings, J25 clear data, J26 skins and full screen, J27 help, about
 * and portal pages, J28 phone and platform requests, J29 handler menu, quick launch and page
 * source, then J2 pause, resume and Exit. Forms get their commands as their soft keys give them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.util.RecordStoreImpl;

/**
 * Tests run in name order, so the test starting with z, which exits and closes the stores, runs
 * after every j test; all tests share one browser and its state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolsTest {
    static MessageBrowser b;
    /**
     * Holds the last word of each emulator message that mentions URL, which j28 compares with the
     * link it followed.
     */
    static final Vector asked = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        b = Emu.browser();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text.contains("URL")) asked.addElement(text.substring(text.lastIndexOf(' ') + 1));
            }
        });
        // The first handshake opens My page in a tab of its own.
        until(new Callable() { public Object call() { return RecordCache.getInstance().getInt(524308) != 0; } });
        // Command 98 is sent only when listMenu is set after start-up, before any test runs.
        if (b.listMenu != null) b.onCommand(98, -1);
    }

    static void until(Callable c) throws Exception { assertTrue(Emu.waitFor(c)); }
    static PageView page() { return ((BrowserScreen) b.getCurrentTab()).pageView; }
    static String title() throws Exception { return ((Screen) shown()).getTitle(); }
    static ChoiceGroup group() throws Exception { return (ChoiceGroup) ((Form) shown()).get(0); }

    /**
     * The 300 ms sleep gives the display time to switch before the current screen is read.
     */
    static Displayable shown() throws Exception {
        Thread.sleep(300);
        return Display.getDisplay(GameCanvas.getInstance().getMidlet()).getCurrent();
    }

    static void titled(final String t) throws Exception {
        until(new Callable() { public Object call() { return t.equals(page().getTitle()); } });
    }

    /**
     * Command 54 is sent before loading, then the call waits until the page title matches.
     */
    static void open(String page, String title) throws Exception {
        b.onCommand(54, -1);
        b.commandHandler.loadUrl("http://www.example.com/" + page);
        titled(title);
    }

    /**
     * Press and release with a pause, so the canvas has handled the key before the next step.
     */
    static void key(int code) throws Exception {
        GameCanvas.getInstance().keyPressed(code);
        GameCanvas.getInstance().keyReleased(code);
        Thread.sleep(300);
    }

    static void down() throws Exception {
        if (b.locked) key(-2); // leaves the tab strip
        key(-2);
    }

    /** The command of that label on the screen shown, else an implicit list's select. */
    static void fire(String label) throws Exception {
        // When no command has that label, the list's select command is fired; fire(null) in j29
        // takes this path, since a label never equals null.
        Displayable d = shown();
        Command c = List.SELECT_COMMAND;
        for (Object o : (Vector) call(d, "getCommands")) if (((Command) o).getLabel().equals(label)) c = (Command) o;
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
        Thread.sleep(300);
    }

    static Object call(Displayable d, String name) throws Exception {
        // Only methods declared on Displayable itself and taking no arguments are found this way.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    static void share(int command, String received) throws Exception {
        b.onCommand(command, -1);
        titled("Shared");
        // Whitespace is removed before comparing, so the expected text is written without spaces.
        assertTrue(page().getPageText().replaceAll("\\s", "").contains(received));
        b.onCommand(53, -1);
    }

    /** A byte of the stored settings (UserSettings): 4 the font index, 6 full screen. */
    static int stored(int at) { return RecordCache.getInstance().getBytes(65537)[at]; }

    @Test
    public void j17SelectedTextIsCopiedAndPasted() throws Exception {
        open("form.html", "Form test");
        // The second set of key hints is switched on only to check the hint text, then restored
        // before keys are pressed.
        UserSettings.getInstance().setStandardKeys(false); // the second set of key hints
        b.onCommand(125, -1);
        Field hint = UiRenderer.class.getDeclaredField("message");
        hint.setAccessible(true);
        assertEquals("Please select a starting point", hint.get(null));
        UserSettings.getInstance().setStandardKeys(true);
        // Select starts the selection, four presses of -4 extend it and select ends it, giving
        // "Sign".
        key(-5);
        for (int i = 0; i < 4; i++) key(-4);
        key(-5);
        b.onCommand(90, -1); // the popup's first entry, Copy
        assertEquals("Sign", Capabilities.getClipboardText());
        down();
        // After moving down, command 33 on the tab pastes, and the next entry then reads
        // "AnnSign".
        b.getCurrentTab().onCommand(33, -1);
        assertEquals("AnnSign", page().getCurrentEntry().text);
    }

    @Test
    public void j18SharesPictureLinkAndPage() throws Exception {
        open("image.html", "Picture");
        down();
        // The picture share is checked by the size of the image read directly, followed by
        // "bytes".
        share(133, ScreenManager.readBytes("http://www.example.com/logo.png").length + "bytes");
        down();
        share(132, "title=Homepage-url=http://www.example.com/");
        share(134, "title=Picture-url=http://www.example.com/image.html");
    }

    @Test
    public void j24SettingsLoadSaveResetAndCancel() throws Exception {
        b.onCommand(71, -1);
        // Command 71 opens the settings form, whose first group shows the current font index.
        assertEquals(AppConfig.fontIndex, group().getSelectedIndex());
        group().setSelectedIndex(2, true);
        Form form = (Form) shown();
        ChoiceGroup notify = (ChoiceGroup) form.get(form.size() - 1);
        assertEquals("Notifications", notify.getLabel());
        notify.setSelectedIndex(1, true);
        fire("Save");
        assertEquals(2, AppConfig.fontIndex);
        assertFalse(UserSettings.getInstance().notify);
        assertEquals(2, stored(4));
        assertTrue("Save dials nobody", asked.isEmpty());
        b.onCommand(71, -1);
        // Defaults confirmed with OK set the font group back to 0; the change to 1 after that is
        // dropped by Back, so fontIndex stays 0 and the canvas returns.
        fire("Defaults");
        fire("OK");
        assertEquals(0, group().getSelectedIndex());
        group().setSelectedIndex(1, true);
        fire("Back");
        assertEquals(0, AppConfig.fontIndex);
        assertSame(GameCanvas.getInstance(), shown());
        // The page size goes with each page request: at 10K the engine sends long.html in parts.
        pageSize(0);
        open("long.html", "A long page");
        until(new Callable() { public Object call() { return partLink() != null; } });
        assertFalse(page().getPageText().contains("Section 50:"));
        // Focusing the part link and pressing select loads part 2, which holds Section 20 but not
        // Section 1.
        page().focusedItem = partLink();
        key(-5);
        until(new Callable() { public Object call() { return page().getPageText().contains("Section 20:"); } });
        assertFalse(page().getPageText().contains("Section 1:"));
        pageSize(3);
        open("long.html", "A long page");
        // At page size index 3 the whole page arrives at once, from Section 1 through Section 50.
        until(new Callable() { public Object call() { return page().getPageText().matches("(?s).*Section 1:.*Section 50:.*"); } });
    }

    /** The link to part 2 at the end of a part. */
    static Element partLink() {
        // Looks for an element whose attribute 0x9B is "2" and whose attribute 110 ends with
        // part=2.
        for (int i = 0; i < page().items.size(); i++) {
            Element e = (Element) page().items.elementAt(i);
            if ("2".equals(e.getString((short) 0x9B)) && e.getString((short) 110).endsWith("part=2")) return e;
        }
        return null;
    }

    /** Saves the page size of that index in the settings (0 10K ... 3 100K). */
    static void pageSize(int index) throws Exception {
        // Item 6 of the settings form is taken as the page size choice.
        b.onCommand(71, -1);
        ((ChoiceGroup) ((Form) shown()).get(6)).setSelectedIndex(index, true);
        fire("Save");
    }

    @Test
    public void j25ClearDataFromTheHomeTab() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        cookies.storeHeaders("http://a/", new Vector[] {new Vector(Arrays.asList("Set-Cookie")), new Vector(Arrays.asList("a=1"))});
        RecordCache.getInstance().putInt(131073, 1);
        TypedRecordStore store = TypedRecordStore.getInstance();
        // The loop runs with type 2 and then type 5, since 2 + 3 = 5 and 8 stops it.
        for (byte type = 2; type < 6; type += 3) store.storeStrings(new Vector(Arrays.asList(new Object[] {new String[3]})), type);
        // Type 1 rows must exist before clearing, so the empty check afterwards means something.
        assertFalse(store.loadStrings((byte) 1).isEmpty());
        b.setCurrentIndex(0);
        key(-6);
        key('4'); // Tools
        key('6'); // Clear data
        // All six choices are ticked, so every kind of data is cleared.
        group().setSelectedFlags(new boolean[] {true, true, true, true, true, true});
        fire("Clear");
        fire("OK");
        for (byte type : new byte[] {1, 2, 5}) assertTrue(store.loadStrings(type).isEmpty());
        assertTrue(cookies.getCookies("http://a/").isEmpty());
        assertEquals(0, RecordCache.getInstance().getInt(131073));
        // The image cache still accepts a new entry after clearing, shown by a record id of 0 or
        // more.
        assertTrue(CacheController.getInstance().store.imageCache.createEntry("t", "k", (short) 0, new byte[] {1}).recordId >= 0);
        until(new Callable() { public Object call() throws Exception { return shown() == GameCanvas.getInstance(); } });
    }

    @Test
    public void j26SkinKeyZeroAndFullScreenAreKept() throws Exception {
        // Command 4 opens the skin list; saving choice 1 stores 1 under key 65538.
        b.onCommand(4, -1);
        group().setSelectedIndex(1, true);
        fire("Save");
        assertEquals(1, RecordCache.getInstance().getInt(65538));
        // Key 0 switches ThemePalette to mode 2 and stores that mode under the same key.
        key('0');
        assertEquals(2, ThemePalette.getMode());
        assertEquals(2, RecordCache.getInstance().getInt(65538));
        // Command 1 flips full screen: when it turns on, byte 6 is 1 and layoutStyle is 1; when it
        // turns off, byte 6 is 0 and layoutStyle is 2.
        boolean full = !b.fullScreen;
        b.onCommand(1, -1);
        assertEquals(full ? 1 : 0, stored(6));
        assertEquals(full ? 1 : 2, b.layoutStyle);
    }

    @Test
    public void j27HelpAboutAndPortal() throws Exception {
        // Command 57 shows a screen titled with text 114; Back returns from it.
        b.onCommand(57, -1);
        assertEquals(StringTable.getText(114), title());
        fire("Back");
        b.onCommand(62, -1);
        fire("Help");
        titled("Help");
        // The Help page comes from engine URL 6.
        assertEquals(AppConfig.getEngineUrl(6), page().getUrl());
        b.onCommand(59, -1);
        titled("Site directory");
    }

    @Test
    public void j28TelAndMailtoAskThenGoToThePhone() throws Exception {
        open("contact.html", "Contact");
        for (String link : new String[] {"tel:+15550100", "mailto:info@example.com"}) {
            down();
            key(-5);
            // Each link asks first, with a screen titled with text 27; only after OK does the URL
            // reach the emulator's message.
            assertEquals(StringTable.getText(27), title());
            fire("OK");
            until(new Callable() { public Object call() { return asked.size() > 0; } });
            // Removing the entry leaves the list empty, so the next link's wait sees only its own
            // message.
            assertEquals(link, asked.remove(0));
        }
    }

    @Test
    public void j29HandlerMenuQuickLaunchAndSource() throws Exception {
        // Command 999 shows the Handler Menu; firing its select returns to the canvas.
        b.onCommand(999, -1);
        assertEquals("Handler Menu", title());
        fire(null);
        assertSame(GameCanvas.getInstance(), shown());
        b.onCommand(60, -1);
        fire("OK");
        titled("Start page");
        b.onCommand(135, -1);
        // The source screen is read after two seconds, when its first item should hold the page's
        // HTML.
        Thread.sleep(2000);
        assertTrue(((StringItem) ((Form) shown()).get(0)).getText().contains("<title>Start page</title>"));
        fire("Back");
        b.onCommand(60, -1);
        ((List) shown()).setSelectedIndex(4, true);
        // Entry 4 of the quick launch list opens the Information page.
        fire("OK");
        titled("Information");
    }

    @Test
    public void zPauseResumeThenExitClosesStores() throws Exception {
        org.microemu.MIDletAccess midlet = org.microemu.MIDletBridge.getMIDletAccess(GameCanvas.getInstance().getMidlet());
        // A pause and resume must leave the canvas working: the left soft key still opens the
        // popup.
        midlet.pauseApp();
        midlet.startApp();
        key(-6);
        assertNotNull("the left soft key still opens the menu", b.popup);
        assertFalse(openStores().isEmpty());
        // Command 37 exits, after which no record store may stay open.
        b.onCommand(37, -1);
        assertEquals("", openStores());
    }

    static String openStores() throws Exception {
        // Reads the emulator's private map of record stores and joins the text of each open one,
        // so an empty result means none is open.
        Object rms = org.microemu.MIDletBridge.getRecordStoreManager();
        Field f = rms.getClass().getDeclaredField("recordStores");
        f.setAccessible(true);
        String open = "";
        for (Object s : ((Hashtable) f.get(rms)).values()) if (((RecordStoreImpl) s).isOpen()) open += s;
        return open;
    }
}
