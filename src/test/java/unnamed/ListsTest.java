/*
 * J19 bookmarks, J20 login profiles, J21 recent pages behind the start-up check, driven by their
 * screens' commands and checked in store "D1" closed and reopened; then their rules (50-entry
 * limit, empty fields, duplicate names, moves, import of bookmark data).
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tests share one browser and run in any order, so each one starts by resetting the list it
 * checks. The saved calls show where each list is stored: bookmarks are rows of type 2, login
 * profiles type 5, and recent pages type 1.
 */
public class ListsTest {
    /**
     * The stored rows are compared with these strings character for character, so they must match
     * the address a loaded page reports exactly.
     */
    static final String P2 = "http://www.example.com/page2.html", NEWS = "http://www.example.com/news.html";
    static MessageBrowser b;

    @BeforeClass
    public static void start() throws Exception {
        b = Emu.browser();
        // Polls for up to 50 times 100 ms, about five seconds, for a second tab to appear; if none
        // appears it goes on without failing.
        for (int i = 0; i < 50 && b.getTabCount() < 2; i++) Thread.sleep(100);
        // Waits only when a second tab did appear: the type 1 rows must be non-empty before any
        // test runs.
        if (b.getTabCount() > 1) Emu.waitFor(() -> Boolean.valueOf(rows(1).length() > 0)); // welcome page
    }

    static Widget top() {
        return GameCanvas.getInstance().getScreen();
    }

    /** The commands in turn on the event thread, as keys give them. */
    static void on(Widget s, int... commands) throws Exception {
        // The latch blocks the test thread until the serial callback has run every command.
        // Without it, the assertions after on() could run before the event thread has acted.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameCanvas.getInstance().getMidlet()).callSerially(() -> {
            try {
                // The screen must be an ActionScreen, and every command is sent with -1 as its
                // second argument.
                for (int c : commands) ((ActionScreen) s).onCommand(c, -1);
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    static boolean titled(String title) throws Exception {
        // Returns whatever Emu.waitFor gives for the current tab's page title; callers assert that
        // it is true.
        return Emu.waitFor(() -> Boolean.valueOf(title.equals(((BrowserScreen) b.getCurrentTab()).pageView.getTitle())));
    }

    static void open(String url, String title) throws Exception {
        // Sends command 54 to the browser before each load, so every load starts from the same
        // step.
        on(b, 54);
        b.commandHandler.loadUrl(url);
        assertTrue(titled(title));
    }

    static String rows(int type) {
        Vector rows = TypedRecordStore.getInstance().loadStrings((byte) type);
        String out = "";
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.elementAt(i);
            // Fields are joined by "|" and rows by ";", with no separator before the first value.
            // For example, rows {"A","u"} and {"B","v"} give "A|u;B|v", and an empty list gives
            // "".
            for (int j = 0; j < r.length; j++) out += (j > 0 ? "|" : i > 0 ? ";" : "") + r[j];
        }
        return out;
    }

    /** Waits for the rows, then reads them with the store closed and reopened. */
    static void saved(int type, String expected) throws Exception {
        // The result of the wait is not checked here; the assertEquals after reopening is what
        // fails the test.
        Emu.waitFor(() -> Boolean.valueOf(rows(type).equals(expected)));
        // Closing and loading again makes rows() read what was written to the store, not what is
        // still held in memory.
        TypedRecordStore.getInstance().close();
        TypedRecordStore.getInstance().load();
        assertEquals(expected, rows(type));
    }

    /** Fills the form's fields in turn, as their TextBoxes give text back with OK. */
    static void type(AccountScreen form, String... texts) throws Exception {
        // okCommand is private, so it is read by reflection to act as if the user pressed OK on a
        // TextBox.
        java.lang.reflect.Field ok = AccountScreen.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        // The same key event is sent after each text to step to the next field, so texts must be
        // given in field order.
        MessageEvent next = new MessageEvent(257);
        next.lParam = 6;
        for (String text : texts) {
            form.commandAction((Command) ok.get(form), new TextBox("", text, 256, 0));
            form.onKeyEvent(next);
        }
    }

    /** Add bookmark from a page (addBookmark), then Save. */
    static AccountScreen add(String name, String url) throws Exception {
        b.commandHandler.addBookmark(name, url);
        // addBookmark must leave a form as the top screen, or this cast fails.
        AccountScreen form = (AccountScreen) top();
        on(form, 85);
        return form;
    }

    @Test
    public void bookmarksJob() throws Exception {
        AccountScreen.resetBookmarks();
        open(P2, "Second page");
        on(b, 29);
        on(top(), 85);
        on(b, 109);
        AccountScreen list = (AccountScreen) top();
        on(list, 41);
        type(list, "Two");
        on(list, 85);
        // The typed "Two" took the place of the name field while the page address stayed, as the
        // stored row shows.
        saved(2, "Two|" + P2);
        on(b, 54);
        on(list, 114);
        // Command 114 on the list screen must load the bookmarked page again in the current tab.
        assertTrue(titled("Second page"));
        on(b, 109);
        // These three commands on the list screen must leave no bookmark rows, even after the
        // store is reopened.
        on(top(), 42, 98, 40);
        saved(2, "");
    }

    @Test
    public void onlineBookmarksImport() throws Exception {
        AccountScreen.resetBookmarks();
        add("Old", "http://o/");
        on(b, 54, 122);
        assertTrue(titled("Online bookmarks"));
        ((BrowserScreen) b.getCurrentTab()).pageView.load(Settings.bookmarkUrl + "?import=1&name=Mine&url=http%3A%2F%2Fmine.example%2F");
        assertTrue(Emu.waitFor(() -> Boolean.valueOf(rows(2).endsWith(";Mine|http://mine.example/"))));
        String list = rows(2);
        // The import replaces the list: the earlier "Old" row is gone and the first row is "About
        // this site".
        assertTrue(list, list.startsWith("About this site|") && list.indexOf("Old") < 0);
        saved(2, list);
        assertEquals("Online bookmarks", ((BrowserScreen) b.getCurrentTab()).pageView.getTitle());
    }

    @Test
    public void profilesJobEncrypted() throws Exception {
        AccountScreen.resetProfiles();
        open("http://www.example.com/form.html", "Form test");
        on(b, 121);
        AccountScreen list = (AccountScreen) top();
        on(list, 39);
        type(list, "Mail", "alice", "secret1");
        on(list, 85);
        RecordStore rs = RecordStore.openRecordStore("D1", false);
        String row = null;
        for (RecordEnumeration e = rs.enumerateRecords(null, null, false); e.hasNextElement();) {
            byte[] r = e.nextRecord();
            // Keeps the last record whose first byte is 5, read as ISO-8859-1 so that every byte
            // maps to one character. If no such record exists, row stays null and the next
            // assertion throws.
            row = r[0] == 5 ? new String(r, "ISO-8859-1") : row;
        }
        rs.closeRecordStore();
        // The raw record must not hold the user name or password as plain text, while the read
        // through TypedRecordStore below gives them back readable.
        assertFalse(row.contains("alice") || row.contains("secret1"));
        saved(5, "Mail|alice|secret1");
        on(list, 120);
        Vector f = ((BrowserScreen) b.getCurrentTab()).pageView.items;
        // Command 120 fills the page's first two items with the profile's user name and password.
        assertEquals("alice secret1", ((FormField) f.elementAt(0)).value + " " + ((FormField) f.elementAt(1)).value);
        on(b, 121);
        on(top(), 42, 98, 40);
        saved(5, "");
    }

    @Test
    public void recentPagesJob() throws Exception {
        BrowserLauncher.clearRecentItems();
        AccountScreen.resetBookmarks();
        open(NEWS, "News");
        open(P2, "Second page");
        // Recent pages are kept newest first, so the second page opened is the first row.
        saved(1, "Second page|" + P2 + ";News|" + NEWS);
        on(b, 8);
        Widget recent = top();
        on(recent, 56);
        on(top(), 85);
        // The bookmark form opened from the recent list takes the first recent entry's title and
        // address.
        saved(2, "Second page|" + P2);
        // Reuses the recent screen captured earlier; commands 55 and 45 remove its first entry.
        on(recent, 55, 45);
        saved(1, "News|" + NEWS);
        on(b, 8);
        on(top(), 43);
        assertTrue(titled("News"));
        on(b, 8);
        on(top(), 44, 98, 45);
        saved(1, "");
    }

    @Test
    public void emptyFieldsDuplicatesLimit() throws Exception {
        AccountScreen.resetBookmarks();
        for (String[] bad : new String[][] {{"", "http://A/"}, {"A", "http://"}}) {
            AccountScreen form = add(bad[0], bad[1]);
            // The test tells which message the form raised by its listMenu alignment: 1 for each
            // empty-field case, 2 for a repeated name below.
            assertEquals(1, form.listMenu.getAlignment());
            on(form, 98, 40);
        }
        add("A", "http://A/");
        AccountScreen form = add("A", "http://B/");
        assertEquals(2, form.listMenu.getAlignment());
        on(form, 98);
        add("B", "http://C/");
        on(b, 109);
        AccountScreen list = (AccountScreen) top();
        on(list, 41);
        type(list, "B");
        on(list, 85, 98, 40);
        saved(2, "B|http://B/");
        // With one row already saved, 49 more makes 50.
        for (int i = 1; i < 50; i++) add("n" + i, "http://n/");
        b.commandHandler.addBookmark("Full", "http://f/");
        // At 50 rows, addBookmark opens no form; the browser stays on top and shows a warning.
        assertSame(b, top());
        assertEquals(BrowserController.ALERT_KIND_WARNING, b.listMenu.getMessageId());
        // Clearing the message keeps it from still showing when the next test starts.
        b.listMenu = null;
    }

    @Test
    public void movesAreSaved() throws Exception {
        AccountScreen.resetBookmarks();
        for (String n : new String[] {"A", "B", "C"}) add(n, "http://" + n + "/");
        on(b, 109);
        Widget list = top();
        on(list, 81);
        // Every saved check reopens the store, so an order that changed only in memory would fail
        // here.
        saved(2, "B|http://B/;A|http://A/;C|http://C/");
        // Command 83 followed by 80 must leave the saved order as it was.
        on(list, 83, 80);
        saved(2, "B|http://B/;A|http://A/;C|http://C/");
        on(list, 82, 40);
        saved(2, "A|http://A/;B|http://B/;C|http://C/");
    }
}
