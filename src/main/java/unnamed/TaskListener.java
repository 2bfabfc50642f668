/*
 * Receives a scheduled task when it fires. TaskScheduler calls handleTask on its timer thread
 * while it holds the queue lock, so a listener must not wait on the scheduler.
 */
package unnamed;

public interface TaskListener {
    void handleTask(StringTable task);
}
