/*
 * The wrapper that starts the application: it keeps the handler (the MIDlet) and calls its onStart
 * on a thread of its own once startApp has returned, and offers the hooks the browser calls on the
 * way to the network and the platform, and its own small menu (Back, Exit) that returns to the
 * screen it was opened from.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class AppController implements Runnable, CommandListener {
    private static AppController instance;

    private final HandlerUIIFace handler;

    private Displayable previous;

    public AppController(HandlerUIIFace handler) {
        this.handler = handler;
        instance = this;
        new Thread(this).start();
    }

    public final void run() {
        handler.onStart();
    }

    /**
     * The descriptor values are kept hidden in the code; this gives the bytes back as they are and
     * reveals nothing.
     */
    public static String decode(byte[] data) {
        return new String(data);
    }

    /** The address handed to Connector.open. */
    public static String prepareUrl(String url) {
        return url;
    }

    /** The last step on a connection: a request that names no User-Agent names the platform's profile. */
    public static void configure(HttpConnection c) throws IOException {
        if (c.getRequestProperty("User-Agent") == null) {
            c.setRequestProperty("User-Agent", "Profile/" + System.getProperty("microedition.profiles")
                    + " Configuration/" + System.getProperty("microedition.configuration"));
        }
    }

    /** The address handed to platformRequest. */
    public static String encodeUrl(String url) {
        return url;
    }

    public static void showHandlerMenu() {
        Display display = Display.getDisplay(GameCanvas.getInstance().getMidlet());
        instance.previous = display.getCurrent();
        List menu = new List("Handler Menu", List.IMPLICIT, new String[] {"Back", "Exit"}, null);
        menu.setCommandListener(instance);
        display.setCurrent(menu);
    }

    public final void commandAction(Command c, Displayable d) {
        MIDlet midlet = GameCanvas.getInstance().getMidlet();
        if (((List) d).getSelectedIndex() == 1) {
            handler.onExit();
            RecordCache.getInstance().close();
            midlet.notifyDestroyed();
        } else {
            Display.getDisplay(midlet).setCurrent(previous);
        }
    }
}
