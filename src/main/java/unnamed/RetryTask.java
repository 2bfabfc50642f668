/*
 * Runs on its own thread to probe the three connection modes in order of preference, keep the
 * first one that answers, save it as the mode and wake threads waiting on HttpCommunicator's lock.
 */
package unnamed;

final class RetryTask implements Runnable
{
    private final Boolean switchMode;

    private final HttpCommunicator communicator;

    RetryTask(final HttpCommunicator communicator, final Boolean switchMode) {
        this.communicator = communicator;
        this.switchMode = switchMode;
    }

    @Override
    public final void run() {
        boolean connected = false;
        int retryMode = HttpCommunicator.getRetryMode();
        // Optionally remaps the stored mode before it is tried first.
        if (this.switchMode.booleanValue()) {
            retryMode = HttpCommunicator.mapRetryMode(retryMode);
        }
        // The preferred mode comes first and the other two follow in ascending order, so a
        // preferred mode of 2 gives the order 2, 1, 3.
        final int[] order = { retryMode, 0, 0 };
        if (retryMode == 1) {
            order[1] = 2;
            order[2] = 3;
        }
        else if (retryMode == 2) {
            order[1] = 1;
            order[2] = 3;
        }
        else if (retryMode == 3) {
            order[1] = 1;
            order[2] = 2;
        }
        for (int i = 0; i < 3; ++i) {
            retryMode = order[i];
            connected = HttpCommunicator.testConnectionFor(this.communicator, retryMode);
            HttpCommunicator.setSuspended(connected);
            if (connected) {
                break;
            }
        }
        HttpCommunicator.setSuspended(connected);
        if (connected) {
            HttpCommunicator.setRetryModeOf(this.communicator, retryMode);
        }
        else {
            // If every probe fails, the mode falls back to 1.
            HttpCommunicator.setRetryModeOf(this.communicator, 1);
        }
        // Waiters are woken before started is cleared, so no new probe can begin until this one
        // has published its result.
        synchronized (HttpCommunicator.getLock()) {
            HttpCommunicator.getLock().notifyAll();
        }
        HttpCommunicator.clearStarted(false);
    }
}
