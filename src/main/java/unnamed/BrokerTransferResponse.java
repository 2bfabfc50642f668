/*
 * Response message. Its getStructName returns the type name, and its readFrom reads tagged fields
 * 0 to 8 from a ByteStream in order, keeping only the transfer id, result code, error text and
 * amount.
 */
package unnamed;

import java.io.IOException;

public final class BrokerTransferResponse extends JceStruct {
    public String transferId;
    public short resultCode;
    public String errorText;
    public int amount;

    public BrokerTransferResponse() {
        transferId = "";
        errorText = "";
    }

    public final String getStructName() {
        return "MTT.BrokerTransferResponse";
    }

    public final void readFrom(ByteStream stream) throws IOException {
        this.transferId = stream.readString(0, true);
        this.resultCode = (short) stream.readLong(1, true);
        this.errorText = stream.readString(2, true);
        // Tags 3 to 6 and tag 8 are read but not stored; only tag 8 is read with false.
        stream.readLong(3, true);
        stream.readString(4, true);
        stream.readLong(5, true);
        stream.readString(6, true);
        this.amount = (int) stream.readLong(7, true);
        stream.readString(8, false);
    }
}
