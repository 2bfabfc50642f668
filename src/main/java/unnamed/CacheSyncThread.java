/*
 * Runs a background loop for one RecordBackedCache. It sleeps on the owner's writeMonitor until
 * notifyWriter or stopThread wakes it, then refreshes the free-space figure. When space is low, it
 * closes and reopens the store while holding storeLock.
 */
package unnamed;

final class CacheSyncThread extends Thread {
    private final RecordBackedCache owner;
    private volatile boolean stopped;

    public final void run() {
        while (!this.stopped) {
            synchronized (this.owner.writeMonitor) {
                try {
                    // This wait has no recorded condition, so a notify sent while the loop is busy
                    // is lost, and one wake-up may follow several writes. An interrupt simply
                    // starts the next check. stopped is read again under the monitor that
                    // stopThread sets it under, so a stop is never missed.
                    if (!this.stopped) this.owner.writeMonitor.wait();
                } catch (InterruptedException ex) {
                }
            }
            if (RecordBackedCache.getRecordStore(this.owner) != null && !this.stopped) {
                RecordBackedCache.refreshSize(this.owner);
                // Reopen the store when free space runs low
                if (this.owner.size < 50 * 1024) {
                    synchronized (this.owner.storeLock) {
                        try {
                            // Checked again under storeLock, because clearEntries may have closed
                            // the store after the unlocked check above.
                            if (RecordBackedCache.getRecordStore(this.owner) != null) {
                                RecordCache.closeStore(RecordBackedCache.getRecordStore(this.owner));
                                RecordBackedCache.setRecordStore(this.owner, null);
                                RecordBackedCache.setRecordStore(this.owner, RecordCache.openRecordStore(RecordBackedCache.getStoreName(this.owner), true));
                                RecordBackedCache.refreshSize(this.owner);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Setting the flag and notifying under the monitor wakes a waiting run loop, which then exits
     * at its next loop test.
     */
    public final void stopThread() {
        synchronized (this.owner.writeMonitor) {
            this.stopped = true;
            this.owner.writeMonitor.notifyAll();
        }
    }

    CacheSyncThread(RecordBackedCache owner) {
        this.owner = owner;
    }
}
