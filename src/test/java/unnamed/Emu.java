/*
 * Starts MicroEmulator's headless emulator once inside the test JVM, as `Headless --rms memory
 * --appclassloader system` with the JSR-75 file system. start() runs a MIDlet that only reports
 * that it started; start(midlet) runs the given one (the tries launcher, behind the start-up
 * check). Before the emulator it starts the stand-in servers of stubs/ on a free port of
 * 127.0.0.1 and makes them the JVM's HTTP proxy, so every request the MIDlet makes reaches them.
 * The system class loader lets tests and MIDlet share classes and statics. Record stores live in
 * memory for the whole JVM; Surefire gives each test class its own JVM.
 */
package unnamed;

public final class Emu {
    private static final Object LOCK = new Object();
    private static boolean started;

    public static class Probe extends javax.microedition.midlet.MIDlet {
        protected void startApp() {
            synchronized (LOCK) {
                started = true;
                LOCK.notifyAll();
            }
        }
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    public static synchronized void start() throws InterruptedException {
        start(Probe.class.getName());
        long end = System.currentTimeMillis() + 30000;
        synchronized (LOCK) {
            while (!started && System.currentTimeMillis() < end) LOCK.wait(500);
            if (!started) throw new IllegalStateException("MicroEmulator did not start");
        }
    }

    public static synchronized void start(String midlet) {
        try {
            java.net.ServerSocket s = new java.net.ServerSocket(0);
            String port = String.valueOf(s.getLocalPort());
            s.close();
            standin.StandIn.main(new String[] {port});
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.toString());
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", midlet});
    }

    /**
     * Starts the tries launcher (behind the start-up check) and gives its MessageBrowser once the
     * start-up handshake is answered: the Home tab shows the server's home page and the welcome
     * tab of a first start is open.
     */
    public static MessageBrowser browser() throws Exception {
        start("com.qq.main.TriesMidlet");
        if (!waitFor(new java.util.concurrent.Callable() {
            public Object call() {
                // No canvas is asked for before the start has made its own (getInstance is lazy).
                if (AppConfig.initState != 2 || AppConfig.homePageVersion == null) return Boolean.FALSE;
                Widget w = GameCanvas.getInstance().getScreen();
                return Boolean.valueOf(w instanceof MessageBrowser && ((MessageBrowser) w).getTabCount() > 1
                        && "Example home".equals(((BrowserScreen) ((MessageBrowser) w).getTab(0)).pageView.getTitle()));
            }
        })) throw new IllegalStateException("the browser did not start");
        return (MessageBrowser) GameCanvas.getInstance().getScreen();
    }

    /** Waits up to 30 s for the condition, checking it every 100 ms. */
    public static boolean waitFor(java.util.concurrent.Callable cond) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(cond.call())) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
