/*
 * Shows the soft keys of a full-screen browser (layout style 1) for a while: MessageBrowser sets
 * refreshing and starts this task when the right soft key is pressed; after three seconds the task
 * clears refreshing and repaints, so the keys hide again. An interrupt only cuts the wait short.
 */
package unnamed;

final class PageRefreshTask implements Runnable {
    private final MessageBrowser owner;

    PageRefreshTask(MessageBrowser owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
        }
        this.owner.refreshing = false;
        this.owner.screen.repaintAll();
    }
}
