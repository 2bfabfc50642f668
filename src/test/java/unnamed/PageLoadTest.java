/*
 * Page loads behind the start-up check through the engine stand-in: J8 a page is painted with its
 * pictures from the image cache, and the keys and the pointer move through it; J10 stop, refresh,
 * timed refresh and a page's Refresh header; J11 an HTTP error and a missing network.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tests share one browser. The route helper sends page requests elsewhere and puts them back,
 * so tests that change it restore the old address and port.
 */
public class PageLoadTest {
    static final String SITE = "http://www.example.com/";
    static MessageBrowser browser;
    static String proxyPort;

    @BeforeClass
    public static void start() throws Exception {
        browser = Emu.browser();
        // The proxy port is saved before any test changes it, so route can set it back.
        proxyPort = System.getProperty("http.proxyPort");
        // The handshake points the engine at the stand-in; the routes the tests set come after it.
        assertTrue(until(() -> AppConfig.getEngineUrl(10).endsWith("/engine")));
        // Any warning left showing at start-up is dismissed so that later message checks start
        // clear.
        if (browser.listMenu != null && browser.listMenu.getMessageId() == BrowserController.ALERT_KIND_WARNING) {
            browser.onCommand(98, -1);
        }
    }

    static boolean until(Callable<Boolean> c) throws Exception {
        return Emu.waitFor(c);
    }

    /** Opens the address in a new tab, as a typed address does, and waits until it shows. */
    static BrowserScreen open(String path, String title) throws Exception {
        browser.commandHandler.loadUrl(SITE + path);
        // The tab is read right after loadUrl, so the new tab must already be current by then.
        BrowserScreen tab = (BrowserScreen) browser.getCurrentTab();
        // A null progress bar is taken to mean the load has finished.
        assertTrue(until(() -> title.equals(tab.getTitle()) && tab.progressBar == null));
        return tab;
    }

    /** Sends page requests to the engine address and the proxy to port; gives the old address. */
    static String route(String engine, String port) {
        String was = AppConfig.getEngineUrl(10);
        Vector list = new Vector();
        list.addElement(engine);
        // Engine list 10 is replaced by a single address; the old first address is returned so a
        // caller can pass it back in to restore the list.
        AppConfig.setEngineUrls(10, list);
        System.setProperty("http.proxyPort", port);
        return was;
    }

    static boolean alert(int kind) throws Exception {
        return until(() -> browser.listMenu != null && browser.listMenu.getMessageId() == kind);
    }

    @Test
    public void pageShowsWithItsPictures() throws Exception {
        // The engine sends the picture as a cached part before the page part; again on refresh.
        BrowserScreen tab = open("image.html", "Picture");
        tab.onCommand(2, -1);
        PageView v = tab.pageView;
        DataBlock first = v.page;
        // A refresh must produce a new DataBlock, so the wait compares identity with the block
        // shown before.
        assertTrue(until(() -> v.page != first && tab.progressBar == null));
        String src = null;
        for (int i = 0; i < v.page.elements.size(); i++) {
            Element el = (Element) v.page.elements.get(i);
            // Keeps attribute 148 from the last element with tag 36.
            src = el.tag == 36 ? el.getString((short) 148) : src;
        }
        assertEquals(SITE + "logo.png", src);
        String key = src;
        // The image cache is keyed by the picture's full address.
        assertTrue(until(() -> v.imageCache.get(key) != null));
    }

    @Test
    public void keysAndPointerMoveThroughThePage() throws Exception {
        BrowserScreen tab = open("", "Example home");
        PageView v = tab.pageView;
        tab.onCommand(24, -1);
        // The first command 24 must leave the browser unlocked; the second moves focus onto an
        // item.
        assertFalse(browser.locked);
        tab.onCommand(24, -1);
        int first = v.items.indexOf(v.focusedItem);
        assertTrue(first >= 0);
        tab.onCommand(26, -1);
        assertEquals(first + 1, v.items.indexOf(v.focusedItem));
        tab.onCommand(25, -1);
        assertEquals(first, v.items.indexOf(v.focusedItem));
        tab.onCommand(21, -1);
        int bottom = v.scrollY;
        // Scrolling moves content upward, so scrollY is negative below the top.
        assertTrue(bottom < 0);
        tab.onCommand(19, -1);
        assertEquals(bottom, v.scrollY);
        tab.onCommand(22, -1);
        assertEquals(0, v.scrollY);
        tab.onCommand(19, -1);
        // From the top, command 19 scrolls by the view height less one font line; for example, a
        // 300 px view and a 20 px font give -280.
        int top = AppConfig.getFontForIndex(v.fontIndex).getHeight() - v.viewHeight;
        assertEquals(top, v.scrollY);
        v.onPointerDown(20, 100);
        v.onPointerDrag(20, 140);
        v.onPointerUp(20, 140);
        // Dragging down by 40 px raises scrollY by exactly 40.
        assertEquals(top + 40, v.scrollY);
        for (int i = 0; i < v.items.size(); i++) {
            Element el = (Element) v.items.elementAt(i);
            int y = el.getBounds().y + v.scrollY;
            // Only a link of tag 3 that lies wholly inside the view is tapped, so the tap lands on
            // it.
            if (el.tag == 3 && y > 0 && y + el.getBounds().height < v.viewHeight) {
                v.onPointerDown(el.getBounds().x + 1, y + 1);
                v.onPointerUp(el.getBounds().x + 1, y + 1);
                assertTrue(until(() -> el.getString((short) 110).equals(v.getUrl()) && tab.progressBar == null));
                return;
            }
        }
        fail("no link showing");
    }

    @Test
    public void stopRefreshAndTimedRefresh() throws Exception {
        BrowserScreen tab = open("about.html", "About this site");
        PageView v = tab.pageView;
        // Stop while the engine keeps silent: the load is dropped for good.
        DataBlock shown = v.page;
        // The socket is bound but never accepts, so the refresh routed to it hangs instead of
        // failing.
        ServerSocket silent = new ServerSocket(0);
        String port = String.valueOf(silent.getLocalPort());
        String engine = route("http://127.0.0.1:" + port + "/", port);
        tab.onCommand(2, -1);
        assertTrue(until(() -> tab.progressBar != null));
        tab.onCommand(96, -1);
        route(engine, proxyPort);
        silent.close();
        // The two-second pause gives a dropped load time to come back; the page and message checks
        // must still hold after it.
        Thread.sleep(2000);
        assertSame(shown, v.page);
        assertNull(browser.listMenu);
        // Timed refresh: the box takes 20 s or more, the tab shows its icon, 117 ends it.
        browser.onCommand(116, -1);
        Display display = Display.getDisplay(GameCanvas.getInstance().getMidlet());
        assertTrue(until(() -> display.getCurrent() instanceof TextBox));
        TextBox box = (TextBox) display.getCurrent();
        java.lang.reflect.Field f = BrowserController.class.getDeclaredField("confirmCommand");
        f.setAccessible(true);
        Command ok = (Command) f.get(browser.commandHandler);
        box.setString("15");
        // The private confirmCommand is fired on the box to submit the typed interval; 15 is
        // refused and 20 is accepted.
        browser.commandHandler.commandAction(ok, box);
        assertFalse(v.autoRefresh);
        box.setString("20");
        browser.commandHandler.commandAction(ok, box);
        assertTrue(v.autoRefresh);
        // Auto refresh must actually reload, which shows as a new page block.
        assertTrue(until(() -> v.page != shown));
        browser.onCommand(117, -1);
        assertFalse(v.autoRefresh);
    }

    @Test
    public void refreshHeaderLoadsItsTarget() throws Exception {
        BrowserScreen tab = open("refresh.html", "Moving on");
        // The page's Refresh header moves the tab on to the second page after it first shows
        // "Moving on".
        assertTrue(until(() -> "Second page".equals(tab.getTitle())));
        assertEquals(SITE + "page2.html", tab.pageView.getUrl());
    }

    @Test
    public void aGroupKeepsItsCacheWhenTheSharedSlotIsFreed() throws Exception {
        java.lang.reflect.Constructor<TransferRouter> make = TransferRouter.class.getDeclaredConstructor();
        make.setAccessible(true);
        TransferRouter caches = make.newInstance();
        // selectCache is private; it returns an array whose first slot holds the group's cache.
        java.lang.reflect.Method select = TransferRouter.class.getDeclaredMethod("selectCache", HttpMessage.class);
        select.setAccessible(true);
        HttpMessage a = new HttpMessage(SITE), b = new HttpMessage(SITE);
        a.group = "a";
        b.group = "b";
        select.invoke(caches, a);
        Object own = ((Object[]) select.invoke(caches, b))[0];
        caches.removeCache("a");
        Object[] again = (Object[]) select.invoke(caches, b);
        assertSame(own, again[0]);
        // Removing group a's cache leaves group b with the same cache object, and the second slot
        // is false on the repeat call.
        assertEquals(Boolean.FALSE, again[1]);
    }

    @Test
    public void httpErrorIsShown() throws Exception {
        browser.commandHandler.loadUrl(SITE + "status/503");
        assertTrue(alert(BrowserController.ALERT_KIND_WARNING));
        browser.onCommand(98, -1);
        assertNull(browser.listMenu);
    }

    @Test
    public void noNetworkOffersTheNetworkTest() throws Exception {
        // The port is bound and closed at once, so nothing listens on it and connections are
        // refused.
        ServerSocket s = new ServerSocket(0);
        String port = String.valueOf(s.getLocalPort());
        s.close();
        String engine = route("http://127.0.0.1:" + port + "/", port);
        try {
            browser.commandHandler.loadUrl(SITE + "page2.html");
            assertTrue(alert(BrowserController.ALERT_KIND_PROMPT));
        } finally {
            route(engine, proxyPort);
        }
        browser.onCommand(98, -1);
        GameCanvas canvas = GameCanvas.getInstance();
        // Dismissing the prompt must open a LoadingScreen in mode 1; command 104 there leads back
        // to the browser.
        assertTrue(until(() -> canvas.getScreen() instanceof LoadingScreen && ((LoadingScreen) canvas.getScreen()).mode == 1));
        ((LoadingScreen) canvas.getScreen()).onCommand(104, -1);
        assertTrue(until(() -> canvas.getScreen() == browser));
    }
}
