/*
 * The network layer as the application sees it at exit. BrowserController.shutdown closes its one
 * instance before the record stores: close shuts the HttpCommunicator down, if one was built, so
 * no worker or dispatcher thread goes on writing records or calling handlers after that.
 */
package unnamed;

final class NetworkListener {

    private static NetworkListener instance;

    private NetworkListener() {
    }

    static synchronized NetworkListener getInstance() {
        if (NetworkListener.instance == null) {
            NetworkListener.instance = new NetworkListener();
        }
        return NetworkListener.instance;
    }

    final void close() {
        HttpCommunicator.close();
    }
}
