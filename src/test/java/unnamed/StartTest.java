/*
 * J1: the browser started behind its start-up check shows MessageBrowser with the Home tab
 * painting the built-in home page: its title and its links.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.Vector;
import org.junit.Test;

public class StartTest {
    static PageView home() {
        Widget w = GameCanvas.getInstance().getScreen();
        if (!(w instanceof MessageBrowser) || ((MessageBrowser) w).getTabCount() == 0) return null;
        return ((BrowserScreen) ((MessageBrowser) w).getTab(0)).pageView;
    }

    @Test
    public void homeTabShowsTheHomePage() throws Exception {
        Emu.start("com.qq.main.TriesMidlet");
        assertTrue(Emu.waitFor(new Callable() {
            public Object call() {
                PageView v = home();
                return Boolean.valueOf(v != null && v.page != null && "Home".equals(v.getTitle()));
            }
        }));
        Vector links = new Vector();
        AttributeMap items = home().page.attributes;
        for (int i = 0; i < items.size(); i++) {
            String href = ((Element) items.get(i)).getString((short) 110);
            if (href != null) links.addElement(href);
        }
        assertEquals(3, links.size());
        assertEquals("http://www.example.com/", links.elementAt(0));
    }
}
