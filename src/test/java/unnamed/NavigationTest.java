/*
 * Browsing jobs behind the start-up check, driven as the user drives them: J6 the URL box (opened
 * from the page's address button) loads a typed address in a new tab and keeps its history; J7 the
 * address form sends the text to the chosen search engine; J9 links, back and forward; J12 tabs.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.*;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The browser, its controller and the canvas are shared by every test; homeOnly runs before each
 * test to clear messages and dialogs first.
 */
public class NavigationTest {
    static MessageBrowser b;
    static BrowserController c;
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        b = Emu.browser();
        c = b.commandHandler;
        canvas = GameCanvas.getInstance();
    }

    @Before
    public void homeOnly() {
        b.listMenu = null;
        b.dialog = null;
        // Command 54 and a style update run before each test, so every test starts from the same
        // shown state.
        b.onCommand(54, -1);
        b.updateStyle();
    }

    static PageView view() {
        // Assumes the current tab is a BrowserScreen; the cast fails otherwise.
        return ((BrowserScreen) b.getCurrentTab()).pageView;
    }

    static void shows(String title) throws Exception {
        assertTrue(title, Emu.waitFor(() -> title.equals(view().getTitle())));
    }

    static Object shown() throws Exception {
        // Waits a fixed 300 ms for the display to switch rather than polling, then returns
        // whatever is current.
        Thread.sleep(300);
        return Display.getDisplay(canvas.getMidlet()).getCurrent();
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void send(CommandListener l, String command, Displayable d) throws Exception {
        // Fires a private Command field's action on the listener, as if the user had chosen that
        // command.
        l.commandAction((Command) get(l, command), d);
    }

    /** Focuses the first element of the current page that is a link to href, or a field of the given type. */
    static void focus(String href, int type) {
        for (int i = 0; i < view().items.size(); i++) {
            Element e = (Element) view().items.elementAt(i);
            // Attribute 110 is the value that link matching compares against addresses.
            String h = e.getString((short) 110);
            // A link matches when its attribute ends with href, so "/" matches the first link
            // whose address ends in a slash. The field type is checked only when href is null.
            if (href != null ? h != null && h.endsWith(href) : e instanceof FormField && ((FormField) e).type == type) {
                view().focusedItem = e;
                return;
            }
        }
        fail("nothing to focus");
    }

    static void open(String url, String title) throws Exception {
        c.loadUrl(url);
        shows(title);
    }

    @Test
    public void urlBoxOpensTypedAddressInNewTab() throws Exception {
        open("http://www.example.com/", "Example home");
        focus(null, 10);
        assertTrue(view().activateFocus());
        TextBox box = (TextBox) shown();
        UrlInputScreen u = (UrlInputScreen) get(c, "browseState");
        box.setString("HTTP://http://www.example.com/page2.html");
        send(u, "goCommand", box);
        shows("Second page");
        // The typed address opens in a new tab, which makes three tabs.
        assertEquals(3, b.getTabCount());
        assertEquals("http://www.example.com/page2.html", u.history.elementAt(0));
        // A new screen built on the same controller starts with the same history, so the history
        // is not held only by this instance.
        assertEquals(u.history, new UrlInputScreen(c).history);
    }

    @Test
    public void urlHistoryKeepsTenNewestOnce() throws Exception {
        UrlInputScreen u = (UrlInputScreen) get(c, "browseState");
        int cap = Settings.tabLimit;
        // The limit is changed only for the loop and set back after it; a failure inside the loop
        // leaves it changed.
        Settings.tabLimit = 0;
        // i % 11 sends the addresses 0 to 10 and then 0 again: 11 distinct addresses over 12
        // sends.
        for (int i = 0; i <= 11; i++) {
            u.urlBox.setString("www.example.com/" + (i % 11));
            send(u, "goCommand", u.urlBox);
        }
        Settings.tabLimit = cap;
        assertEquals(10, u.history.size());
        // The resent address 0 moves to the front instead of being listed twice, and 10 comes
        // next; the oldest ones beyond ten are dropped.
        assertEquals("http://www.example.com/0", u.history.elementAt(0));
        assertEquals("http://www.example.com/10", u.history.elementAt(1));
        send(u, "historyCommand", u.urlBox);
        List list = (List) shown();
        list.setSelectedIndex(3, true);
        String chosen = list.getString(3);
        send(u, "selectCommand", list);
        // Choosing an entry from the history list moves it to the front and loads it.
        assertEquals(chosen, u.history.elementAt(0));
        assertTrue(Emu.waitFor(() -> chosen.equals(view().getUrl())));
        send(u, "copyCommand", u.urlBox);
        send(u, "resetCommand", u.urlBox);
        assertEquals("http://", u.urlBox.getString());
        send(u, "pasteCommand", u.urlBox);
        assertEquals("www.example.com/0", u.urlBox.getString());
    }

    @Test
    public void addressFormSearchesWithChosenEngine() throws Exception {
        b.onCommand(35, -1);
        Form form = (Form) shown();
        ((TextField) form.get(0)).setString("cats & dogs");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        send(c, "submitCommand", form);
        assertTrue(Emu.waitFor(() -> view().getPageText().indexOf("cats & dogs") >= 0));
        // The query is form-encoded: spaces become "+" and "&" becomes "%26" after the engine's
        // URL prefix.
        assertEquals(AppConfig.getSearchEngineUrls(0)[1] + "cats+%26+dogs", view().getUrl());
        // The chosen engine index is stored under this key, and the next form opens with it
        // selected.
        assertEquals(1, RecordCache.getInstance().getInt(524318));
        b.onCommand(35, -1);
        form = (Form) shown();
        assertEquals(1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        send(c, "clearCommand", form);
        send(c, "submitCommand", form);
        // Submitting an empty field shows an Alert instead of searching.
        assertTrue(shown() instanceof Alert);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        send(c, "applyCommand", form);
        // Apply stores the engine choice without opening a search, so the tab count stays at 2.
        assertEquals(0, RecordCache.getInstance().getInt(524318));
        assertEquals(2, b.getTabCount());
    }

    @Test
    public void linksFollowInTabWithBackAndForward() throws Exception {
        b.onCommand(36, -1);
        focus("help.html", 0);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        shows("Help");
        b.updateStyle();
        focus("/", 0);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        shows("Example home");
        focus("page2.html", 0);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        shows("Second page");
        // Following links replaces the page in the same tab, so the tab count does not change.
        assertEquals(2, b.getTabCount());
        // Key code -11 takes the tab back one page, as the next check shows.
        canvas.keyPressed(-11);
        shows("Example home");
        b.getCurrentTab().onCommand(10, -1);
        shows("Second page");
        int w = canvas.getBounds().width;
        // A drag from the right edge to the left edge across the middle of the screen goes back
        // one page.
        canvas.pointerPressed(w - 5, 150);
        canvas.pointerDragged(w / 2, 150);
        canvas.pointerDragged(5, 150);
        canvas.pointerReleased(5, 150);
        shows("Example home");
        focus("about.html", 0);
        // Command 50 on a focused link opens it as a new third tab, and the link it came from is
        // marked in the first page view.
        b.getCurrentTab().onCommand(50, -1);
        shows("About this site");
        assertEquals(2, b.getCurrentIndex());
        PageView first = ((BrowserScreen) b.getTab(1)).pageView;
        assertTrue(first.markedItems.contains(first.focusedItem));
        // Command 53 closes the current tab, which brings back the earlier page.
        b.onCommand(53, -1);
        assertEquals(2, b.getTabCount());
        shows("Example home");
    }

    @Test
    public void tabsSwitchListCloseAndCap() throws Exception {
        for (int i = 0; i < 3; i++) c.loadUrl("http://www.example.com/page2.html");
        b.onKeyCode(15);
        assertEquals(0, b.getCurrentIndex());
        b.onKeyCode(14);
        b.onCommand(51, -1);
        assertEquals(2, b.getCurrentIndex());
        b.onCommand(52, -1);
        canvas.pointerPressed(9, 2);
        canvas.pointerReleased(9, 2);
        assertTrue(Emu.waitFor(() -> b.getCurrentIndex() == 1));
        b.onCommand(68, -1);
        b.detailPanel.listView.setSelectedIndex(2);
        b.onCommand(106, -1);
        assertEquals(2, b.getCurrentIndex());
        b.onCommand(53, -1);
        assertEquals(3, b.getTabCount());
        b.onCommand(36, -1);
        b.onCommand(53, -1);
        assertEquals(3, b.getTabCount());
        b.onCommand(52, -1);
        int cap = Settings.tabLimit;
        Settings.tabLimit = 3;
        // With the limit set to 3, loadUrl refuses and returns false, and the browser shows an
        // error message.
        assertFalse(c.loadUrl("http://www.example.com/"));
        Settings.tabLimit = cap;
        assertEquals(BrowserController.TAG_ERROR, b.listMenu.getMessageId());
        b.onCommand(98, -1);
        assertEquals(2, b.getTabCount());
        assertEquals(1, b.getCurrentIndex());
    }

    /** A tab that writes its show and hide calls into log. */
    static class Page extends Tab {
        final StringBuffer log;
        /**
         * super(name) sets the title that onShow and onHide write into the log.
         */
        Page(String name, StringBuffer log) { super(name); this.log = log; }
        public void onShow() { log.append('+').append(title); }
        public void onHide() { log.append('-').append(title); }
        public void paint(Graphics g) {}
        public void onCommand(int id, int param) {}
    }

    @Test
    public void tabInsertedBeforeTheShownOneLeavesItShown() throws Exception {
        StringBuffer log = new StringBuffer();
        MessageBrowser m = new MessageBrowser(canvas);
        for (String name : new String[] {"a", "b", "c", "d"}) m.addTab(new Page(name, log));
        m.setCurrentIndex(3);
        m.insertTab(new Page("e", log), 0);
        assertEquals("d", m.getCurrentTab().title);
        // Only "+d" is logged: adding tabs and inserting one before the current tab call no onShow
        // or onHide.
        assertEquals("+d", log.toString());
    }

    @Test
    public void tabOpenedWhileAPageEventIsDeliveredDoesNotHang() throws Exception {
        // The dispatcher's private lock is read by reflection so this thread can hold it.
        Object lock = get(CacheController.getInstance().dispatcher, "lock");
        BrowserScreen home = (BrowserScreen) b.getTab(0);
        Thread opener = new Thread(() -> c.loadUrl("http://www.example.com/page2.html"));
        Thread event = new Thread(() -> home.onNetworkEvent(518, null));
        // This thread holds the dispatcher's lock as its worker does while it delivers an event.
        synchronized (lock) {
            opener.start();
            // The opener has to be blocked on the lock before the event starts, so that it is
            // stopped partway through opening a tab.
            assertTrue(Emu.waitFor(() -> opener.getState() == Thread.State.BLOCKED));
            event.start();
            // If the event needed anything the blocked opener is holding, it would still be alive
            // after three seconds.
            event.join(3000);
            assertFalse("the page event waits for the tab list", event.isAlive());
        }
        // The opener finishes once the lock is released, leaving two tabs.
        opener.join(3000);
        assertEquals(2, b.getTabCount());
    }
}
