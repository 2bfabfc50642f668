/*
 * Counts the messages built (Message calls tick once for each) and keeps the time of the last.
 */
package unnamed;

public final class Clock {
    public static int ticks;
    public static long lastTick;

    public static void tick() {
        ticks++;
        lastTick = System.currentTimeMillis();
    }
}
