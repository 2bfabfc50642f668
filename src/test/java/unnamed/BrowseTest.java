/*
 * Browsing through the engine stand-in, behind the start-up check: J6 a typed address opens in a
 * new tab and is painted from the engine's page records; progress that comes after the gauge is
 * dropped is ignored.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTest {
    static MessageBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = Emu.browser();
    }

    static boolean titled(final String title) throws Exception {
        return Emu.waitFor(new Callable() {
            public Object call() {
                PageView v = ((BrowserScreen) browser.getCurrentTab()).pageView;
                return Boolean.valueOf(title.equals(v.getTitle()));
            }
        });
    }

    @Test
    public void typedAddressOpensInNewTab() throws Exception {
        int tabs = browser.getTabCount();
        browser.commandHandler.loadUrl("http://www.example.com/page2.html");
        assertTrue(titled("Second page"));
        assertEquals(tabs + 1, browser.getTabCount());
    }

    @Test
    public void progressAfterTheGaugeIsDroppedIsIgnored() throws Exception {
        BrowserScreen tab = (BrowserScreen) browser.getTab(0);
        tab.onNetworkEvent(518, null);
        tab.onNetworkEvent(511, null);
        tab.onNetworkEvent(601, null);
    }
}
