/*
 * Deserializes a response struct from a ByteStream, filling its fields from numbered fields read
 * in ascending order from 0 to 100. Scalars come from readLong and are narrowed, strings come from
 * readString, and byte arrays come from a typed read. Each list comes from readVector after it is
 * handed a one-element sample Vector. Some fields are read without being stored. getServiceName
 * gives the fixed name of this struct.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class LiteResponse extends JceStruct {

    // ========== 字段定义 ==========

    public byte[] authData = new byte[0];

    public byte[] cookie = new byte[0];

    public int resultCode;

    public Vector urls = null;

    public Vector hosts = null;

    public byte[] pubKey = new byte[0];

    public byte[] dataBlob = new byte[0];

    public byte[] signature = new byte[0];

    public int serverTime;

    public String serverName;

    public String serverDomain;

    public String region;

    public String errorMsg;

    public byte[] challenge;

    public Vector ipList;

    public int ttl;

    private Vector portList;

    public Vector dnsList = null;

    public int maxBatch;

    public byte statusFlag;

    public Vector configItems;

    public Vector flagList;

    private Vector tagList;

    private Vector keywordList;

    private Vector idList;

    public int pollInterval;

    public byte[] extraBlob = new byte[0];

    public int reportInterval;

    public int sampleCount;

    public String zone;

    // ========== 序列化 ==========

    public final void readFrom(ByteStream stream) throws IOException {
        // Field 0 is read and its value dropped; fields 53, 80 and 82 below are handled the same
        // way.
        stream.readLong(0, false);
        this.authData = stream.read((byte) 0, 31, false);
        this.cookie = stream.read((byte) 0, 32, false);
        // readLong yields a long that is cast to int, keeping only the low 32 bits, so a value of
        // 4294967297 would arrive as 1. The same narrowing applies to every int field below.
        this.resultCode = (int) stream.readLong(33, false);

        // 初始化 urls（字段34）
        this.urls = new Vector();
        // The single empty string gives readVector an example element, so it knows the list holds
        // strings. The field is then replaced by the Vector that readVector returns, and every
        // list below follows this pattern.
        this.urls.addElement("");
        this.urls = (Vector) stream.readVector(this.urls, 34, false);

        // 初始化 hosts（字段35）
        this.hosts = new Vector();
        this.hosts.addElement("");
        this.hosts = (Vector) stream.readVector(this.hosts, 35, false);

        this.pubKey = stream.read((byte) 0, 36, false);
        this.dataBlob = stream.read((byte) 0, 37, false);
        this.signature = stream.read((byte) 0, 38, false);

        this.serverTime = (int) stream.readLong(50, false);
        this.serverName = stream.readString(51, false);
        this.serverDomain = stream.readString(52, false);
        stream.readString(53, false);
        stream.readLong(80, false);
        this.errorMsg = stream.readString(81, false);
        stream.readString(82, false);
        this.challenge = stream.read((byte) 0, 83, false);

        // 初始化 ipList（字段84）
        this.ipList = new Vector();
        this.ipList.addElement("");
        this.ipList = (Vector) stream.readVector(this.ipList, 84, false);

        this.ttl = (int) stream.readLong(85, false);

        // 初始化 portList（字段86）
        this.portList = new Vector();
        this.portList.addElement("");
        this.portList = (Vector) stream.readVector(this.portList, 86, false);

        // 初始化 configItems（字段87）
        this.configItems = new Vector();
        this.configItems.addElement("");
        this.configItems = (Vector) stream.readVector(this.configItems, 87, false);

        // 初始化 flagList（字段88）
        this.flagList = new Vector();
        this.flagList.addElement("");
        this.flagList = (Vector) stream.readVector(this.flagList, 88, false);

        // 初始化 tagList（字段89）
        this.tagList = new Vector();
        this.tagList.addElement("");
        this.tagList = (Vector) stream.readVector(this.tagList, 89, false);

        // 初始化 keywordList（字段90）
        this.keywordList = new Vector();
        this.keywordList.addElement("");
        this.keywordList = (Vector) stream.readVector(this.keywordList, 90, false);

        // 初始化 idList（字段91）
        this.idList = new Vector();
        // Unlike the other lists, the sample here is an Integer, so this list is read as numbers
        // rather than strings.
        this.idList.addElement(new Integer(0));
        this.idList = (Vector) stream.readVector(this.idList, 91, false);

        this.pollInterval = (int) stream.readLong(92, false);

        // 初始化 dnsList（字段93）
        this.dnsList = new Vector();
        this.dnsList.addElement("");
        this.dnsList = (Vector) stream.readVector(this.dnsList, 93, false);

        this.maxBatch = (int) stream.readLong(94, false);
        this.extraBlob = stream.read((byte) 0, 95, false);
        this.reportInterval = (int) stream.readLong(96, false);
        this.sampleCount = (int) stream.readLong(97, false);
        // Narrowed from long to byte, so only the low 8 bits survive; for example, 200 becomes -56.
        this.statusFlag = (byte) stream.readLong(98, false);
        // region is declared among the early fields but is read here as field 99, which keeps the
        // reads in ascending field order.
        this.region = stream.readString(99, false);
        this.zone = stream.readString(100, false);
    }

    public final String getServiceName() {
        return "MTT.LiteRsp";
    }
}
