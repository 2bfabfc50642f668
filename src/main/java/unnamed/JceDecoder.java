/*
 * Packet envelope, encoder and decoder in one. A packet is a 4-byte big-endian length that counts
 * itself, then a RequestPacket's fields; the packet's buffer (tag 7) holds a map from a name to
 * the bytes of one value written at tag 0. put and toBytes build a packet; setBuffer decodes one,
 * ignoring any bytes after it, and read decodes a named value into the type of a sample.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class JceDecoder {
    private RequestPacket packet = new RequestPacket();
    private Hashtable values = new Hashtable();
    private String encoding = "UTF-8";

    public JceDecoder() {
        this.packet.version = 3;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setServantName(String name) {
        this.packet.servantName = name;
    }

    public void setFuncName(String name) {
        this.packet.funcName = name;
    }

    /** The request id goes in tag 4, the field RequestPacket calls timeout. */
    public void setRequestId(int id) {
        this.packet.timeout = id;
    }

    public void put(String name, Object value) throws IOException {
        ByteStream s = this.newStream(null);
        s.write(value, 0);
        this.values.put(name, s.toByteArray());
    }

    public byte[] toBytes() throws IOException {
        ByteStream s = this.newStream(null);
        s.write(this.values, 0);
        this.packet.buffer = s.toByteArray();
        s = this.newStream(null);
        this.packet.writeTo(s);
        byte[] body = s.toByteArray();
        int len = body.length + 4;
        byte[] bs = new byte[len];
        bs[0] = (byte) (len >>> 24);
        bs[1] = (byte) (len >>> 16);
        bs[2] = (byte) (len >>> 8);
        bs[3] = (byte) len;
        System.arraycopy(body, 0, bs, 4, body.length);
        return bs;
    }

    public void setBuffer(byte[] buffer) throws IOException {
        int len = ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16)
                | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
        byte[] body = new byte[len - 4];
        System.arraycopy(buffer, 4, body, 0, body.length);
        this.packet.readFrom(this.newStream(body));
        Hashtable sample = new Hashtable();
        sample.put("", new byte[0]);
        this.values = (Hashtable) this.newStream(this.packet.buffer).readMap(sample, 0, true);
    }

    /** Returns the named value in the sample's type (a struct sample is filled), or null. */
    public Object read(Object sample, String name) throws IOException {
        byte[] bs = (byte[]) this.values.get(name);
        if (bs == null) {
            return null;
        }
        return this.newStream(bs).read(sample, 0, true);
    }

    /** A writer for null, else a reader over the bytes, in this decoder's encoding. */
    private ByteStream newStream(byte[] bs) {
        ByteStream s = bs == null ? new ByteStream() : new ByteStream(bs, 0);
        s.setEncoding(this.encoding);
        return s;
    }
}
