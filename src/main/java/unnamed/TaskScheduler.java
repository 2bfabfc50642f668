/*
 * Runs queued repeating tasks on a Timer thread that fires every 500 ms, with the scheduler acting
 * as its own TimerTask. Each tick lowers every task's remaining delay by 500 ms. When that delay
 * runs out, the tick reloads it from interval, counts down the task's repeat count and calls the
 * task's listener. Every queue access happens under one lock, which run also holds while listeners
 * execute.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class TaskScheduler extends TimerTask {

    private Object lock = new Object();
    private Vector queue = new Vector();
    private Timer timer = new Timer();


    /**
     * Scheduling starts in the constructor, with the first tick after 500 ms.
     */
    public TaskScheduler() {
        try {
            this.timer.schedule(this, 500L, 500L);
        } catch (IllegalStateException e) {
        }
    }

    public final void enqueue(StringTable task) {
        synchronized (this.lock) {
            this.queue.addElement(task);
            this.lock.notifyAll();
        }
    }

    /**
     * An empty queue makes the timer thread wait until enqueue or clear notifies, so ticks pause
     * while nothing is queued.
     */
    public final void run() {
        int i = 0;
        synchronized (this.lock) {
            if (this.queue.size() <= 0) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                }
            }
            try {
                i = 0;
                while (i < this.queue.size()) {
                    StringTable task = (StringTable) this.queue.elementAt(i);
                    // Example: interval 2000 fires on every fourth tick, and a count of 3 removes
                    // the task on its third firing, just before its handler runs. A count of
                    // -2147483647 is never decremented, so that task repeats until it is
                    // cancelled.
                    task.remaining -= 500;
                    if (task.remaining <= 0) {
                        task.remaining = task.interval;
                        if (task.count != -2147483647) {
                            task.count -= 1;
                            if (task.count <= 0) {
                                // i-- offsets the following ++i, so the element shifted into slot
                                // i is not skipped.
                                this.queue.removeElementAt(i--);
                            }
                        }
                        // Only level 1 dispatches to the listener; tasks of other levels
                        // still use up their count.
                        switch (task.level) {
                            case 1: {
                                task.listener.handleTask(task);
                                break;
                            }
                        }
                    }
                    ++i;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes every queued task whose token equals key.
     */
    public final void cancelByKey(String key) {
        if (key == null) {
            return;
        }
        synchronized (this.lock) {
            int i = 0;
            while (i < this.queue.size()) {
                if (key.equals(((StringTable) this.queue.elementAt(i)).token)) {
                    this.queue.removeElementAt(i--);
                }
                ++i;
            }
        }
    }

    /**
     * Removes every queued task whose key equals baseUrl.
     */
    public final void cancelByUrl(String baseUrl) {
        if (baseUrl == null) {
            return;
        }
        synchronized (this.lock) {
            int i = 0;
            while (i < this.queue.size()) {
                if (baseUrl.equals(((StringTable) this.queue.elementAt(i)).key)) {
                    this.queue.removeElementAt(i--);
                }
                ++i;
            }
        }
    }

    /**
     * Also wakes a waiting run and cancels the timer, so this scheduler cannot tick again.
     */
    public final void clear() {
        synchronized (this.lock) {
            this.queue.removeAllElements();
            this.lock.notifyAll();
            this.timer.cancel();
        }
    }
}
