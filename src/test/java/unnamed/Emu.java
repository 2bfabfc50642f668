/*
 * Starts MicroEmulator's headless emulator once inside the test JVM, as `Headless --rms memory
 * --appclassloader system` with a MIDlet that only reports that it started. The system class
 * loader lets tests and MIDlet share classes and statics. After Emu.start() the MIDP APIs
 * (RecordStore, Connector, ...) work from any test thread; record stores live in memory for the
 * whole JVM, so tests use their own keys and store names.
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
        synchronized (LOCK) {
            if (started) return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {
                "--rms", "memory", "--appclassloader", "system", Probe.class.getName()});
        long end = System.currentTimeMillis() + 30000;
        synchronized (LOCK) {
            while (!started && System.currentTimeMillis() < end) LOCK.wait(500);
            if (!started) throw new IllegalStateException("MicroEmulator did not start");
        }
    }
}
