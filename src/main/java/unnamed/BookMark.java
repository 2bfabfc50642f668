/*
 * Holds one bookmark and serializes it through ByteStream with tags 0 to 4. readFrom requires the
 * id, title and url tags, treats position and type as optional, and narrows each numeric value
 * read as a long.
 */
package unnamed;

import java.io.IOException;

public final class BookMark extends JceStruct
{
	public int bookmarkId;

	public String title;

	public String url;

	public int position;

	public byte type;

	public final String getStructName()
	{
		return "MTT.BookMark";
	}

	public final void writeTo(ByteStream s) throws IOException
	{
		s.write(this.bookmarkId, 0);
		s.write(this.title, 1);
		s.write(this.url, 2);
		s.write(this.position, 3);
		s.write(this.type, 4);
	}

	public final void readFrom(ByteStream s) throws IOException
	{
		this.bookmarkId = (int) s.readLong(0, true);
		this.title = s.readString(1, true);
		this.url = s.readString(2, true);
		this.position = (int) s.readLong(3, false);
		this.type = (byte) (int) s.readLong(4, false);
	}
}
