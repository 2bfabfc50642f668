/*
 * J1: the browser started behind its start-up check shows MessageBrowser with the Home tab
 * painting the home page (the one the start-up handshake sends): its title and its links.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class StartTest {
    @Test
    public void homeTabShowsTheHomePage() throws Exception {
        PageView home = ((BrowserScreen) Emu.browser().getTab(0)).pageView;
        assertEquals("Example home", home.getTitle());
        Vector links = new Vector();
        AttributeMap items = home.page.attributes;
        for (int i = 0; i < items.size(); i++) {
            String href = ((Element) items.get(i)).getString((short) 110);
            if (href != null) links.addElement(href);
        }
        assertEquals("http://www.example.com/page2.html", links.elementAt(0));
        assertTrue(links.contains("http://news.example.com/"));
    }
}
