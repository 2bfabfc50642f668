/*
 * J1: the browser started behind its start-up check shows MessageBrowser with the Home tab
 * painting the home page (the one the start-up handshake sends): its title and its links. The
 * canvas stopped and started again runs one event loop.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    static MessageBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = Emu.browser();
    }

    @Test
    public void homeTabShowsTheHomePage() throws Exception {
        PageView home = ((BrowserScreen) browser.getTab(0)).pageView;
        assertEquals("Example home", home.getTitle());
        Vector links = new Vector();
        AttributeMap items = home.page.elements;
        for (int i = 0; i < items.size(); i++) {
            String href = ((Element) items.get(i)).getString((short) 110);
            if (href != null) links.addElement(href);
        }
        assertEquals("http://www.example.com/page2.html", links.elementAt(0));
        assertTrue(links.contains("http://news.example.com/"));
    }

    @Test
    public void canvasStartedAgainRunsOneLoop() throws Exception {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.stop();
        canvas.start();
        // The old loop leaves at its next wake-up, which each repaint request gives it.
        assertTrue(Emu.waitFor(() -> {
            canvas.repaintAll();
            int loops = 0;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    if (e.getClassName().equals("unnamed.GameCanvas") && e.getMethodName().equals("run")) loops++;
                }
            }
            return loops == 1;
        }));
    }
}
