/*
 * Blocking priority queue shared by threads: HttpCommunicator queues requests in it for its
 * workers, and each EventDispatcher queues messages in one for its own thread. Items are kept
 * highest priority first and oldest first within a priority. fetch blocks until an item of at
 * least the asked priority is there; among the items of the best priority it prefers one whose
 * owner (a request's host, a message's value) equals the given object.
 */
package unnamed;

import java.util.Vector;

public final class RequestQueue {

    private final Vector items = new Vector();
    /**
     * Integer priorities, parallel to items.
     */
    private final Vector priorities = new Vector();

    public RequestQueue() {
    }

    public final synchronized void enqueue(Object item, int priority) {
        int i = 0;
        while (i < this.priorities.size() && ((Integer) this.priorities.elementAt(i)).intValue() >= priority) {
            ++i;
        }
        this.items.insertElementAt(item, i);
        this.priorities.insertElementAt(new Integer(priority), i);
        this.notifyAll();
    }

    /**
     * Waits while no item has at least minPriority; a timeout of 0 waits for ever, otherwise null
     * comes back when it runs out. An interrupt also gives null.
     */
    public final synchronized Object fetch(int minPriority, Object preferred, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            int index = this.pick(minPriority, preferred);
            if (index >= 0) {
                Object item = this.items.elementAt(index);
                this.items.removeElementAt(index);
                this.priorities.removeElementAt(index);
                return item;
            }
            try {
                if (timeoutMs == 0L) {
                    this.wait();
                } else {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0L) {
                        return null;
                    }
                    this.wait(left);
                }
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    private int pick(int minPriority, Object preferred) {
        int first = -1;
        int best = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            int p = ((Integer) this.priorities.elementAt(i)).intValue();
            if (first < 0) {
                if (p < minPriority) {
                    return -1;
                }
                first = i;
                best = p;
            } else if (p != best) {
                break;
            }
            if (preferred != null && preferred.equals(ownerOf(this.items.elementAt(i)))) {
                return i;
            }
        }
        return first;
    }

    private static Object ownerOf(Object item) {
        if (item instanceof HttpMessage) {
            return ((HttpMessage) item).host;
        }
        if (item instanceof Message) {
            return ((Message) item).value;
        }
        return null;
    }

    /**
     * Drops the queued requests of one page and marks them aborted.
     */
    public final synchronized void removeByHost(String host) {
        for (int i = this.items.size() - 1; i >= 0; --i) {
            Object item = this.items.elementAt(i);
            if (item instanceof HttpMessage && host.equals(((HttpMessage) item).host)) {
                ((HttpMessage) item).aborted = true;
                this.items.removeElementAt(i);
                this.priorities.removeElementAt(i);
            }
        }
    }
}
