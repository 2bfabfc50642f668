/*
 * A struct whose reader is named b: readFrom hands the stream to b, so a subclass such as
 * BrokerTransferResponse is filled wherever a struct is read (ByteStream.read, JceDecoder.read).
 */
package unnamed;

import java.io.IOException;

public abstract class be extends JceStruct {

    public abstract void b(ByteStream stream) throws IOException;

    public void readFrom(ByteStream stream) throws IOException {
        b(stream);
    }
}
