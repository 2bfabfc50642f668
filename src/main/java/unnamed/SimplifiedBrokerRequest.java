/*
 * Holds the fields of one request and serializes them to a ByteStream as tagged values, each field
 * under its own numeric tag. Several fields are written only when they differ from their initial
 * defaults, so an absent tag means the field kept its default. Which trailing tag group is written
 * depends on requestType.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class SimplifiedBrokerRequest extends JceStruct {
    public byte   requestType      = 0;
    public byte[] guid             = new byte[0];
    public String sessionId        = "";
    public String userName         = "";
    public String transferId       = "";
    public short  requestId;
    public String channelId        = "";
    public short  screenWidth;
    public short  screenHeight;
    public byte   colorDepth;
    public byte   tileSize;
    public byte[] imageData        = new byte[0];
    public byte   quality          = 0;
    public short  pageSize;
    public String url              = "";
    public String referer          = "";
    public String charsetName      = "";
    public byte   pageNumber       = 1;
    public byte   pageCount        = 3;
    public short  pageLimit        = 50;
    public Vector headers;
    public int    resultOffset     = 0;
    public int    resultTotal      = 0;
    public byte[] body             = new byte[0];
    public byte   jsEvent;
    public int    jsNode;
    public int[]  keyIds;
    public byte[][] rowData;
    public String boundary;
    public String mimeType;
    public String fileName;
    public String partName;
    public byte   level;
    public int    fileSize;
    public int    endTime;
    public int    maxResults;
    public byte   sortOrder        = 0;
    public String filePath;
    public int    fileHandle;

    /**
     * The name string this struct reports as its type.
     */
    public final String getTypeName() {
        return "MTT.BrokerSimplifiedRequest";
    }
    
	public final void writeTo(ByteStream stream) throws IOException {
		// requestType 0 is omitted. It also selects the optional group written at the end.
		if (this.requestType != 0)
			stream.write(this.requestType, 0);
		stream.write(this.guid, 1);
		stream.write(this.sessionId, 2);
		stream.write(this.userName, 3);
		stream.write(this.transferId, 4);
		stream.write(this.requestId, 5);
		stream.write(this.channelId, 6);
		// Width and height are written as a pair. If either differs from 240 by 320, both tags are
		// written, for example 250 by 320.
		if ((this.screenWidth != 240) || (this.screenHeight != 320)) {
			stream.write(this.screenWidth, 10);
			stream.write(this.screenHeight, 11);
		}
		if (this.colorDepth != 0)
			stream.write(this.colorDepth, 12);
		stream.write(this.tileSize, 13);
		stream.write(this.imageData, 14);
		stream.write(this.quality, 15);
		stream.write(this.pageSize, 20);
		stream.write(this.url, 21);
		stream.write(this.referer, 22);
		// The comparison ignores case, so "UTF-8" is also omitted. A null charsetName compares
		// unequal and is written.
		if (!"utf-8".equalsIgnoreCase(this.charsetName))
			stream.write(this.charsetName, 23);
		if (this.pageNumber != 1)
			stream.write(this.pageNumber, 24);
		if (this.pageCount != 3)
			stream.write(this.pageCount, 25);
		if (this.pageLimit != 50)
			stream.write(this.pageLimit, 26);
		stream.write(this.headers, 27);
		// Offset and total are written together, and only when the offset is positive.
		if (this.resultOffset > 0) {
			stream.write(this.resultOffset, 29);
			stream.write(this.resultTotal, 30);
		}
		stream.write(this.body, 40);
		// Type 1 adds tags 41 to 44 and type 2 adds tags 50 to 58. Tags 54 and 58 always carry a
		// constant zero byte, not level or sortOrder.
		if (this.requestType == 1) {
			stream.write(this.jsEvent, 41);
			stream.write(this.jsNode, 42);
			stream.write(this.keyIds, 43);
			stream.write(this.rowData, 44);
		} else if (this.requestType == 2) {
			stream.write(this.boundary, 50);
			stream.write(this.mimeType, 51);
			stream.write(this.fileName, 52);
			stream.write(this.partName, 53);
			stream.write((byte) 0, 54);
			stream.write(this.fileSize, 55);
			stream.write(this.endTime, 56);
			stream.write(this.maxResults, 57);
			stream.write((byte) 0, 58);
		}
	}    
}
