/*
 * Downloads behind the start-up check, against the stand-in, into a JSR-75 file system of this
 * test's own (MicroEmulator serves ${user.home}/.microemulator/filesystem; here with the one root
 * c/). J22: a link to a file opens the download panel; the folder is chosen in the directory
 * browser, Save writes the file (longer than one part) and a second Save (a tap) gets a new
 * name, Offline download posts it to the offline-download address, Cancel closes the panel, and
 * a save into a missing folder is reported. J23: a page image is saved through the save panel.
 * Then the rules: unique names, the folder path made from what the browser hands the panel, and
 * a press on Cancel selects the last item when offline download is off.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest {
    static final String FILE = "http://www.example.com/files/sample.txt";
    static MessageBrowser browser;
    static File c;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("dl").toFile();
        System.setProperty("user.home", home.getPath());
        c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        browser = Emu.browser();
    }

    static DownloadPanel panel() throws Exception {
        Field f = MessageBrowser.class.getDeclaredField("saveDialog");
        f.setAccessible(true);
        return (DownloadPanel) f.get(browser);
    }

    static DownloadPanel panelFor(String url) throws Exception {
        ((BrowserScreen) browser.getCurrentTab()).pageView.load(url);
        assertTrue(Emu.waitFor(() -> panel() != null));
        return panel();
    }

    /** The text of the message shown, without spaces (its lines are wrapped when painted). */
    static String message() throws Exception {
        if (browser.listMenu == null) return "";
        Field p = ListMenu.class.getDeclaredField("pendingText"), l = ListMenu.class.getDeclaredField("items");
        p.setAccessible(true);
        l.setAccessible(true);
        String s = String.valueOf(p.get(browser.listMenu));
        Vector lines = (Vector) l.get(browser.listMenu);
        for (int i = 0; lines != null && i < lines.size(); i++) s += new String((char[]) lines.elementAt(i));
        return s.replace(" ", "");
    }

    static void key(int code) throws Exception {
        GameCanvas g = GameCanvas.getInstance();
        code = code < 0 ? code : g.getKeyCode(code);
        g.keyPressed(code);
        g.keyReleased(code);
        Thread.sleep(300);
    }

    static boolean shows(String text) throws Exception {
        return Emu.waitFor(() -> message().contains(text));
    }

    @Test
    public void fileLinkOpensTheDownloadPanel() throws Exception {
        int tabs = browser.getTabCount();
        browser.commandHandler.loadUrl(FILE);
        assertTrue(Emu.waitFor(() -> panel() != null));
        assertEquals(2, panel().mode);
        assertEquals("the tab opened for a file is closed", tabs, browser.getTabCount());
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        assertTrue(Emu.waitFor(() -> GameCanvas.getInstance().getScreen() instanceof BrowseHandler));
        key(-6);
        assertEquals("file:///c/sample.txt", panel().getFullPath());
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        assertTrue(shows("'sample.txt'Downloadsuccessful"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/files/sample.txt").toPath()),
                Files.readAllBytes(new File(c, "sample.txt").toPath()));

        Field f = DownloadPanel.class.getDeclaredField("saveButton");
        f.setAccessible(true);
        Rect save = (Rect) f.get(panelFor(FILE));
        GameCanvas.getInstance().pointerPressed(save.x + 2, save.y + 2);
        GameCanvas.getInstance().pointerReleased(save.x + 2, save.y + 2);
        assertTrue(shows("'sample(1).txt'Downloadsuccessful"));

        panelFor(FILE);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        assertTrue(shows("Queuedforofflinedownload:sample.txtfrom" + FILE));

        panelFor(FILE);
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        assertTrue(Emu.waitFor(() -> GameCanvas.getInstance().getScreen() instanceof BrowseHandler));
        key(Canvas.FIRE);
        key(-6);
        assertTrue("a file is no save folder", GameCanvas.getInstance().getScreen() instanceof BrowseHandler);
        key(-7);
        key(-7);
        assertEquals("file:///c/sample.txt", panel().getFullPath());
        for (int i = 0; i < 4; i++) key(Canvas.RIGHT);
        key(Canvas.FIRE);
        assertNull(panel());

        panelFor(FILE).updateSaveDir("gone/", "c/");
        key(Canvas.FIRE);
        assertTrue(shows("'sample.txt'Downloadfailed!Please"));
    }

    @Test
    public void pageImageIsSavedThroughTheSavePanel() throws Exception {
        browser.commandHandler.loadUrl("http://www.example.com/image.html");
        final BrowserScreen tab = (BrowserScreen) browser.getCurrentTab();
        if (browser.listMenu != null) key(-6);
        assertTrue(Emu.waitFor(() -> {
            PageEntry e = tab.pageView.getCurrentEntry();
            if (e != null && e.type == 2 && ScreenManager.getFileTime(e.imageUrl) > 0) return true;
            key(Canvas.DOWN);
            return false;
        }));
        tab.onCommand(111, -1);
        assertTrue(Emu.waitFor(() -> panel() != null));
        assertEquals(1, panel().mode);
        panel().updateSaveDir("c/", "");
        browser.onCommand(112, -1);
        assertTrue(shows("Photo:file:///c/logo.pngSavesuccessful"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/logo.png").toPath()),
                Files.readAllBytes(new File(c, "logo.png").toPath()));
    }

    @Test
    public void uniqueNamesAndFolderPaths() throws Exception {
        File u = new File(c, "u");
        u.mkdirs();
        for (String name : new String[] {"a.txt", "A(1).txt", "b"}) new File(u, name).createNewFile();
        assertEquals("a(2).txt", FileManager.uniqueName("a.txt", "file:///c/u/"));
        assertEquals("b(1)", FileManager.uniqueName("b", "file:///c/u/"));
        assertEquals("a.txt", FileManager.uniqueName("a.txt", "file:///c/none/"));
        FileManager.closeHandle(FileManager.openFile("file:///c/u/", "new.txt"));
        assertTrue(new File(u, "new.txt").isFile());

        DownloadPanel p = new DownloadPanel((byte) 2, browser, null, "http://www.example.com/x.zip", browser.commandHandler);
        p.updateSaveDir("u/", "c/");
        assertEquals("file:///c/u/x.zip", p.getFullPath());
    }

    @Test
    public void cancelPressedWithoutOfflineIsTheLastItem() throws Exception {
        DownloadPanel p = new DownloadPanel((byte) 4, browser, "page", FILE, browser.commandHandler);
        Field f = DownloadPanel.class.getDeclaredField("closeButton"), s = DownloadPanel.class.getDeclaredField("selectedButton");
        f.setAccessible(true);
        s.setAccessible(true);
        Rect close = (Rect) f.get(p);
        MessageEvent e = new MessageEvent(260);
        e.wParam = close.x + 2;
        e.lParam = close.y + 2;
        p.handleEvent(e);
        assertEquals(4, s.get(p));
    }
}
