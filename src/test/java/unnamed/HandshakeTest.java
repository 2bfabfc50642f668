/*
 * J3-J5 against the handshake stand-in, behind the start-up check: the start-up handshake, what it
 * stores and its retry after a failure, the home page asked again for another font, the splash at
 * the next start, the network test screen, and the update offer (declined; forced: platform
 * request and exit, so that test is named to run last).
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Tests run in alphabetical order of method name and share the one browser in b, so each test sees
 * the state the earlier ones left behind, such as the font index 1 set by the first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HandshakeTest {
    static MessageBrowser b;
    /**
     * Stored values are read from this cache by numeric key.
     */
    static RecordCache rc = RecordCache.getInstance();

    @BeforeClass
    public static void start() throws Exception {
        b = Emu.browser();
        // Tests begin only once initState is 2 and exactly one tab shows the user page. The retry
        // test waits for that same initState after a successful load.
        assertTrue(Emu.waitFor(() -> AppConfig.initState == 2 && welcomeTabs() == 1));
    }

    /**
     * Tabs whose page has no URL yet (null) are skipped. A count above 1 would mean the welcome
     * page was opened again.
     */
    static int welcomeTabs() {
        int n = 0;
        for (int i = 0; i < b.getTabCount(); i++) {
            String url = ((BrowserScreen) b.getTab(i)).pageView.getUrl();
            if (url != null && url.startsWith(Settings.userUrl)) n++;
        }
        return n;
    }

    @Test
    public void fontChangeAsksForTheHomePageAgain() throws Exception {
        AppConfig.fontIndex = 1;
        b.commandHandler.engine.requestSync();
        // waitFor only polls, so the wait holds until the saved index and the first byte under key
        // 524290 both read 1.
        assertTrue(Emu.waitFor(() -> AppConfig.savedFontIndex == 1 && rc.getBytes(524290)[0] == 1));
        assertEquals("Example home", ((BrowserScreen) b.getTab(0)).pageView.getTitle());
    }

    @Test
    public void networkTestShowsProgressAndCloses() throws Exception {
        b.onCommand(86, 0);
        assertTrue(Emu.waitFor(() -> b.screen.getScreen() instanceof LoadingScreen));
        LoadingScreen s = (LoadingScreen) b.screen.getScreen();
        // updateState is called on every poll, because nothing else moves this screen on while the
        // test thread waits.
        assertTrue(Emu.waitFor(() -> { s.updateState(); return s.leftSoftKey != null; }));
        assertTrue(HttpCommunicator.isSuspended());
        // Pressing the left soft key has to hand the display back to the browser itself.
        s.onCommand(s.leftSoftKey.commandId, 0);
        assertSame(b, b.screen.getScreen());
    }

    @Test
    public void retriedLaterAfterAFailure() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Port 1 makes every request fail, and engine list 9 is pointed at a dead address as well,
        // so the refresh can only fail and drop initState to 0.
        System.setProperty("http.proxyPort", "1");
        Vector dead = new Vector();
        dead.addElement("http://127.0.0.1:1/");
        AppConfig.setEngineUrls(9, dead);
        b.commandHandler.engine.requestRefresh();
        assertTrue(Emu.waitFor(() -> AppConfig.initState == 0));
        System.setProperty("http.proxyPort", port);
        b.commandHandler.loadUrl("http://www.example.com/page2.html");
        assertTrue(Emu.waitFor(() -> AppConfig.initState == 2));
        assertTrue(AppConfig.getEngineUrl(9).startsWith("http://127.0.0.1:"));
        assertEquals(1, welcomeTabs());
    }

    @Test
    public void refusedRefreshStillWakesTheCanvas() throws Exception {
        SyncManager e = b.commandHandler.engine;
        // Both fields are private and are read and written through reflection.
        Field flags = SyncManager.class.getDeclaredField("flags"), lock = GameCanvas.class.getDeclaredField("runLock");
        flags.setAccessible(true);
        lock.setAccessible(true);
        JceDecoder d = new JceDecoder();
        // The answer holds only "" = 1 and no stLiteRsp.
        d.put("", new Integer(1));
        byte[] body = d.toBytes();
        HttpMessage answer = new HttpMessage(Settings.userUrl);
        answer.appendData(body, 0, body.length, false);
        Object runLock = lock.get(GameCanvas.getInstance());
        int was = flags.getInt(e);
        long t = System.currentTimeMillis();
        // runLock is held while the responder thread starts, so its notify cannot run before wait
        // has released the lock. The call then returns early only if it is woken, and flags is put
        // back afterwards.
        synchronized (runLock) {
            flags.setInt(e, 8);
            new Thread(() -> e.onResponse(answer)).start();
            runLock.wait(3000);
        }
        flags.setInt(e, was);
        assertTrue(System.currentTimeMillis() - t < 3000);
    }

    @Test
    public void splashShownAtNextStartForItsTime() throws Exception {
        byte[] png = rc.getBytes(524310);
        assertEquals(2, rc.getInt(524313));
        int[] want = new int[1];
        // The top-left pixel of the stored splash is read to compare with what the screen paints.
        Image.createImage(png, 0, png.length).getRGB(want, 0, 1, 0, 0, 1, 1);
        LoadingScreen s = new LoadingScreen(b.commandHandler, 0);
        Image shown = Image.createImage(b.screen.getWidth(), b.screen.getHeight());
        s.paintBody(shown.getGraphics());
        int[] got = new int[1];
        shown.getRGB(got, 0, 1, 0, 0, 1, 1);
        // Only the RGB bits are compared; alpha is masked off on both sides.
        assertEquals(want[0] & 0xFFFFFF, got[0] & 0xFFFFFF);
        // Painting consumes the stored image, so the splash shows only once.
        assertNull(rc.getBytes(524310));
        long t = System.currentTimeMillis();
        s.onVisibilityChanged(false);
        // Hiding the screen blocks for the rest of the stored two-second display time, which must
        // be over 1.5 s.
        assertTrue(System.currentTimeMillis() - t > 1500);
    }

    @Test
    public void startHandshakeIsAppliedAndStored() throws Exception {
        assertEquals("Example home", ((BrowserScreen) b.getTab(0)).pageView.getTitle());
        assertEquals(16, AppConfig.guidBytes.length);
        assertArrayEquals(AppConfig.guidBytes, RecordCache.readFirstRecord("guid_db", 0));
        assertEquals(AppConfig.deviceId, new String(rc.getCharArray(65540)));
        assertEquals("Site search", AppConfig.getSearchEngineNames(0)[0]);
        assertTrue(rc.getInt(524294) != 0 && rc.getBytes(524299) != null);
        assertTrue(rc.getBytes(524296) != null && AppConfig.isTrustedHost("www.example.com"));
        assertEquals(1, rc.getInt(524308));
    }

    @Test
    public void updateOfferedDeclinedThenForcedExits() throws Exception {
        SyncManager e = b.commandHandler.engine;
        System.setProperty("handshake.update", "optional");
        b.onCommand(61, 0);
        assertTrue(Emu.waitFor(() -> b.listMenu != null && b.listMenu.getMessageId() == BrowserController.TAG_BOOKMARK));
        String url = e.currentUrl;
        assertEquals("http://www.example.com/files/sample.txt", url);
        // Command 99 declines the offer and clears currentUrl.
        b.onCommand(99, 0);
        assertNull(e.currentUrl);
        System.setProperty("handshake.update", "forced");
        b.onCommand(61, 0);
        assertTrue(Emu.waitFor(() -> b.listMenu != null && b.listMenu.getMessageId() == BrowserController.TAG_LIMIT));
        b.onCommand(98, 0);
        String[] asked = new String[1];
        // The platform's message text is captured; ending with the download address shows the
        // platform request was made.
        org.microemu.app.ui.Message.addListener((level, title, text, ex) -> asked[0] = text);
        Field ok = BrowserController.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        Displayable confirm = Display.getDisplay(b.screen.getMidlet()).getCurrent();
        // okCommand is private, so the confirmation is triggered by calling commandAction directly
        // on the current displayable.
        b.commandHandler.commandAction((Command) ok.get(b.commandHandler), confirm);
        assertTrue(Emu.waitFor(() -> asked[0] != null && asked[0].endsWith(url)));
        // Once the app has exited, the current MIDlet is no longer MainMidlet.
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.qq.main.MainMidlet);
    }
}
