/*
 * Receives the network answers that HttpCommunicator's EventDispatcher routes to a handler
 * registered with HttpCommunicator.post: onResponse(request) for a part of the answer (code 1000),
 * onResponse(code, request, Vector) for the progress codes 5000-5003, and onResponse(code, request,
 * String) for a failure, with its detail text. TransferRouter (every kind but 100) and SyncManager
 * (kind 100) implement it.
 */
package unnamed;

import java.util.Vector;

public interface ResponseHandler {
    void onResponse(HttpMessage request);

    void onResponse(int code, HttpMessage request, Vector progress);

    void onResponse(int code, HttpMessage request, String detail);
}
