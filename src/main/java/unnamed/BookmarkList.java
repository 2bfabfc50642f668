/*
 * Serializable list of BookMark entries, tagged with a type name, that writes and reads its whole
 * Vector as tag 0 through a ByteStream.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BookmarkList extends JceStruct {
    public Vector bookmarks = new Vector();

    public final String getTypeName() {
        return "MTT.BookMarkList";
    }

    public final void writeTo(ByteStream ts) throws IOException {
        ts.write(this.bookmarks, 0);
    }

    public final void readFrom(ByteStream ts) throws IOException {
        // A Vector holding one BookMark is handed to read, and the Vector read returns then
        // replaces it.
        this.bookmarks = new Vector();
        this.bookmarks.addElement(new BookMark());
        this.bookmarks = (Vector) ts.read(this.bookmarks, 0, false);
    }
}
