/*
 * Serializes a request struct into a ByteStream as numbered fields; it only writes and never
 * reads. Fields 0 to 12 go out on every call, some only when non-null. Three later field groups
 * are written only when the matching bit of flags is set, so flags is sent as field 0 and also
 * decides which other fields follow. getServiceName gives the fixed name this struct is sent
 * under.
 */
package unnamed;

import java.io.IOException;

public final class LiteRequest extends JceStruct {

    // ========== 字段定义 ==========

    public int flags;

    private String token = "";

    public byte[] payload = new byte[0];

    public String deviceId = "";

    public String appVersion = "";

    private String channel = "";

    private String packageName = "";

    private String model = "";

    public int protocolVersion = 1;

    public boolean compressed = true;

    public String language = "";

    private String region = "";

    private String country = "";

    public byte[] sigBytes = new byte[0];

    public int errorCode;

    public byte[] extraData = new byte[0];

    public byte[] ticket = new byte[0];

    public byte[] sessionKey = new byte[0];

    public int maxRetries = 3;

    public byte colorDepth = 24;

    public String userAgent = "";

    public int screenWidth = 240;

    public int screenHeight = 320;

    public int fontSize = 16;

    public int netType = 1;

    public byte[] wifiInfo = new byte[0];

    public short imageQuality = 3;

    public int cellId = -1;

    public int lac = -1;

    public int mcc = -1;

    public int mnc = -1;

    public String attachment = "";

    public String attachmentType = "";

    // ========== 序列化 ==========

    public final void writeTo(ByteStream stream) throws IOException {
        stream.write(this.flags, 0);
        stream.write(this.token, 1);
        stream.write(this.payload, 2);
        stream.write(this.deviceId, 3);
        stream.write(this.appVersion, 4);
        stream.write(this.channel, 5);
        stream.write(this.packageName, 6);

        // A null string here means field 7 is left out of the output rather than written; the same
        // rule holds for fields 10 to 12 and for the null-checked byte arrays below.
        if (this.model != null) {
            stream.write(this.model, 7);
        }

        stream.write(this.protocolVersion, 8);
        stream.write(this.compressed, 9);

        if (this.language != null) {
            stream.write(this.language, 10);
        }
        if (this.region != null) {
            stream.write(this.region, 11);
        }
        if (this.country != null) {
            stream.write(this.country, 12);
        }

        // flags bit0
        if ((this.flags & 1) == 1) {
            // Reached only when bit 0 of flags is set. For example, flags = 5 (binary 101) writes
            // this group and the bit-2 group but skips the bit-3 group. Field 31 is always the
            // constant 0.
            stream.write(this.sigBytes, 30);
            stream.write(0, 31);
            if (this.extraData != null) {
                stream.write(this.extraData, 32);
            }
            if (this.ticket != null) {
                stream.write(this.ticket, 33);
            }
            if (this.sessionKey != null) {
                stream.write(this.sessionKey, 34);
            }
        }

        // flags bit2
        if ((this.flags & 4) == 4) {
            // Bit 2 of flags adds fields 80 to 93, and field 83 is always written as 0. Bit 1 of
            // flags selects no group at all.
            stream.write(this.maxRetries, 80);
            stream.write(this.colorDepth, 81);
            stream.write(this.userAgent, 82);
            stream.write(0, 83);
            stream.write(this.screenWidth, 84);
            stream.write(this.screenHeight, 85);
            stream.write(this.fontSize, 86);
            stream.write(this.netType, 87);
            if (this.wifiInfo != null) {
                stream.write(this.wifiInfo, 88);
            }
            stream.write(this.imageQuality, 89);
            stream.write(this.cellId, 90);
            stream.write(this.lac, 91);
            stream.write(this.mcc, 92);
            stream.write(this.mnc, 93);
        }

        // flags bit3
        if ((this.flags & 8) == 8) {
            // Bit 3 adds fields 94 and 95 as a pair; with flags = 8, only these two follow the
            // first thirteen fields.
            stream.write(this.attachment, 94);
            stream.write(this.attachmentType, 95);
        }
    }

    public final String getServiceName() {
        return "MTT.LiteReq";
    }
}
