/*
 * The application that AppController starts: onStart when it is to begin, onExit when its
 * handler menu asks it to end.
 */
package unnamed;

public interface HandlerUIIFace {
    void onStart();

    void onExit();
}
