/*
 * Receives the page events that the cache layer's EventDispatcher delivers for a tag the listener
 * registered with CacheController.load: onStart (1003), onError (1004, the page became a file
 * download), onDone (1005, page complete), onRequest (1000), onEvent for codes 0-499 with the first
 * parameter (104 decoded page, 101 image stored, 102/105 transfer data), onList for codes 500-999
 * with all parameters (progress, title, completion) and onMessage for codes from 5000 (errors,
 * with the text in extra). PageView is the implementer.
 */
package unnamed;

import java.util.Vector;

public interface ResultListener {
    void onStart(String url);

    void onError(String url);

    void onDone(String title, String referrer);

    void onRequest(String key, String url, String select);

    void onEvent(int code, String value, Object section);

    void onList(int code, Vector params);

    void onMessage(int code, String value, String extra);
}
