/*
 * Carries one request envelope of ten tagged fields, tags 1 to 10. writeTo and readFrom use the
 * same tag order through ByteStream, and readFrom requires every field. getStructName gives the
 * type name under which the struct is identified.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * 请求包
 */
public final class RequestPacket extends JceStruct
{
	public short version;
	private byte packetType;
	private int requestId;
	public int timeout;
	public String servantName;
	public String funcName;
	public byte[] buffer;
	private int returnCode;
	private Hashtable context;
	private Hashtable status;

	public final void writeTo(ByteStream s) throws IOException
	{
		s.write(this.version, 1);
		s.write(this.packetType, 2);
		s.write(this.requestId, 3);
		s.write(this.timeout, 4);
		s.write(this.servantName, 5);
		s.write(this.funcName, 6);
		s.write(this.buffer, 7);
		s.write(this.returnCode, 8);
		s.write(this.context, 9);
		s.write(this.status, 10);
	}

	public final void readFrom(ByteStream s) throws IOException
	{
		this.version = (short) s.readLong(1, true);
		this.packetType = (byte) s.readLong(2, true);
		this.requestId = (int) s.readLong(3, true);
		this.timeout = (int) s.readLong(4, true);
		this.servantName = s.readString(5, true);
		this.funcName = s.readString(6, true);
		// The byte argument only selects the byte-array overload of read; tag 7 must be present.
		this.buffer = s.read((byte) 0, 7, true);
		this.returnCode = (int) s.readLong(8, true);
		this.context = new Hashtable();
		this.context.put("", "");
		// The prefilled table goes to readMap, and the map it returns replaces it; status is read
		// the same way below.
		this.context = (Hashtable) s.readMap(this.context, 9, true);
		this.status = new Hashtable();
		this.status.put("", "");
		this.status = (Hashtable) s.readMap(this.status, 10, true);
	}

	public final String getStructName()
	{
		return "com.qq.taf.RequestPacket";
	}
}
