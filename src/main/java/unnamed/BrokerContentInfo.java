/*
 * One record of a broker response: its kind (code), the byte size of the raw body that follows
 * the record, an HTTP-style header block, the resource URL and a checksum. Read from tags 0
 * to 4.
 */
package unnamed;

import java.io.IOException;

public final class BrokerContentInfo extends JceStruct {
    public int code;
    public int size;
    public String headerText;
    public String url;
    public String checksum;

    public final void readFrom(ByteStream stream) throws IOException {
        this.code = (int) stream.readLong(0, true);
        this.size = (int) stream.readLong(1, true);
        this.headerText = stream.readString(2, true);
        this.url = stream.readString(3, true);
        this.checksum = stream.readString(4, true);
    }
}
