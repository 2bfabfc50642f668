/*
 * Advances the owner's animFrame and requests a repaint every 500 ms until the owner clears
 * loading; an interrupt only cuts one sleep short.
 */
package unnamed;

final class LoadingTicker implements Runnable {
    private final LoadingScreen owner;

    LoadingTicker(LoadingScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        while(this.owner.loading) {
            try {
                this.owner.animFrame += 1;
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                ;
            }

            GameCanvas.getInstance().repaintAll();
        }

    }
}
