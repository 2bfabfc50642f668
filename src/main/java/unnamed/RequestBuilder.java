/*
 * Builds the broker side of page requests for the workers of one HttpCommunicator and keeps what
 * lasts between their transfers: the broker session of each request key (a NameHolder whose value
 * is the transfer id the next request sends back), the ResponseParser of each running transfer by
 * cache key, and the cookie jar that takes the cookies of broker records. fillHeaders puts the
 * target URL in url (tag 21), the Referer in referer (tag 22), the other request headers as
 * "Name: value" lines in headers (tag 27), the canvas size in tags 10 and 11, the page size
 * in tag 20 and a POST body in body (tag 40). buildBody wraps the struct in a packet, and
 * copyStream sends the file of an upload after that packet.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RequestBuilder {

    /**
     * Request key to the NameHolder of the last transfer response for it.
     */
    Hashtable sessions = new Hashtable();

    /**
     * Cache key to the ResponseParser that keeps a transfer's state across its chunks.
     */
    Hashtable downloads = new Hashtable();

    CookieManager cookieJar = CookieManager.getInstance();

    RequestBuilder() {
    }

    /**
     * Fills the struct from the page request. Referer goes only in referer; every other header,
     * including the broker ones WorkerThread reads, goes in headers.
     */
    final void fillHeaders(final SimplifiedBrokerRequest brokerRequest, final HttpMessage request, final NameHolder session) {
        brokerRequest.screenWidth = (short)AppConfig.screenWidth;
        brokerRequest.screenHeight = (short)AppConfig.screenHeight;
        brokerRequest.pageSize = AppConfig.pageSize;
        brokerRequest.url = request.url;
        final String referer = request.getHeader("Referer");
        if (referer != null) {
            brokerRequest.referer = referer;
        }
        final Vector lines = new Vector();
        final Enumeration names = request.headers.keys();
        while (names.hasMoreElements()) {
            final String name = (String)names.nextElement();
            if (!"Referer".equals(name)) {
                lines.addElement(name + ": " + request.getHeader(name));
            }
        }
        brokerRequest.headers = lines;
        if ("POST".equals(request.method) && request.body != null) {
            brokerRequest.body = request.body;
        }
    }

    /**
     * The packet begins with its own 4-byte length, so a server finds where the file bytes of an
     * upload begin. The request key, a decimal number for broker requests, is the request id.
     */
    static byte[] buildBody(final HttpMessage request, final String name, final SimplifiedBrokerRequest brokerRequest) throws IOException {
        final JceDecoder packet = new JceDecoder();
        packet.setFuncName(name);
        packet.setRequestId(Integer.parseInt(request.key));
        packet.put("req", brokerRequest);
        return packet.toBytes();
    }

    /**
     * Sends the upload file (the handle in brokerRequest.fileHandle) to the worker's open output
     * stream and returns the bytes sent. The handle is closed and fileHandle set to -1 in any case,
     * so a repeated attempt opens the file again.
     */
    static int copyStream(final HttpMessage request, final WorkerThread worker) throws IOException {
        final SimplifiedBrokerRequest brokerRequest = request.brokerRequest;
        int sent = 0;
        try {
            final DataInputStream in = FileManager.openInputStream(brokerRequest.fileHandle);
            if (in == null) {
                return 0;
            }
            final byte[] chunk = new byte[1024];
            int read;
            while ((read = in.read(chunk)) > 0) {
                worker.outputStream.write(chunk, 0, read);
                sent += read;
            }
        }
        finally {
            FileManager.closeHandle(brokerRequest.fileHandle);
            brokerRequest.fileHandle = -1;
        }
        return sent;
    }

    /**
     * Drops the parser of a finished or abandoned transfer.
     */
    final void release(final String cacheKey) {
        this.downloads.remove(cacheKey);
    }
}
