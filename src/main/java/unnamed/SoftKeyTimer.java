/*
 * Shows the soft keys of a full-screen browser (layout style 1) for a while: MessageBrowser sets
 * softKeysShown and starts this task when the right soft key is pressed; after three seconds the
 * task clears softKeysShown and repaints, so the keys hide again. An interrupt only cuts the wait
 * short.
 */
package unnamed;

final class SoftKeyTimer implements Runnable {
    private final MessageBrowser owner;

    SoftKeyTimer(MessageBrowser owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
        }
        this.owner.softKeysShown = false;
        this.owner.screen.repaintAll();
    }
}
