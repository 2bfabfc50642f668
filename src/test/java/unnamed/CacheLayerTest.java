/*
 * The page decoder as TransferHandler drives it: the answer arrives in small pieces, each appended
 * to the DataBlock and decoded from where the last whole record ended. The result must be the
 * title and records of the whole page, and with next-page detection on, the link whose text is the
 * smallest number gives the next page's address.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class CacheLayerTest {

    /** A tag-3 link record: box, subtype 2, text 0x9B, address 0x6E. */
    private static void link(ByteArrayOutputStream out, String text, String href) {
        out.write(3);
        out.write(4 + 2 + 2 + text.length() + 2 + href.length());
        out.write(new byte[] { 0, 0, 10, 10, 0x0C, 2, (byte) 0x9B }, 0, 7);
        out.write(text.length());
        out.write(text.getBytes(), 0, text.length());
        out.write(0x6E);
        out.write(href.length());
        out.write(href.getBytes(), 0, href.length());
    }

    @Test
    public void pageInPiecesGivesTitleRecordsAndNextPageLink() {
        // setTitle announces the title (513) on the controller's dispatcher.
        CacheController.getInstance().dispatcher = new EventDispatcher();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] head = { 'P', 'G', 0, 1, 0, 0, 0x21, 8, 0, 0, 0, 0x64, (byte) 0x9B, 2, 'H', 'i' };
        page.write(head, 0, head.length);
        link(page, "3", "/p3");
        link(page, "2", "/p2");
        link(page, "Top", "/");
        byte[] all = page.toByteArray();

        CacheEntry entry = new CacheEntry();
        DataBlock block = new DataBlock();
        entry.document = block;
        PageDecoder decoder = new PageDecoder(entry, block, true);
        for (int i = 0; i < all.length; i += 3) {
            byte[] piece = new byte[Math.min(3, all.length - i)];
            System.arraycopy(all, i, piece, 0, piece.length);
            block.appendData(piece);
            decoder.parseRecords(block.bytes);
        }

        assertEquals("Hi", entry.title);
        assertEquals(100, block.size);
        assertEquals(3, block.elements.size());
        assertEquals("/", ((Element) block.elements.get(2)).getString((short) 110));
        assertEquals("/p2", decoder.nextPageUrl);
    }

    @Test
    public void longListKeepsItsPreselectedOption() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[] { 0, 0, 10, 10, 0x0C, 0x48 }, 0, 6);
        for (int i = 0; i < 200; i++) {
            byte[] value = String.valueOf(i).getBytes();
            body.write(new byte[] { 0x0C, 0x40, (byte) 0xA0, (byte) value.length }, 0, 4);
            body.write(value, 0, value.length);
            if (i == 180) body.write(new byte[] { (byte) 0x90, 8, 's', 'e', 'l', 'e', 'c', 't', 'e', 'd' }, 0, 10);
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] head = { 'P', 'G', 0, 1, 0, 0, 0x21, 4, 0, 0, 0, 0x64, 0x16, (byte) (0x80 | body.size() >> 7), (byte) (body.size() & 0x7F) };
        page.write(head, 0, head.length);
        page.write(body.toByteArray(), 0, body.size());

        CacheEntry entry = new CacheEntry();
        DataBlock block = new DataBlock();
        entry.document = block;
        block.appendData(page.toByteArray());
        new PageDecoder(entry, block, false).parseRecords(block.bytes);
        SelectField list = (SelectField) block.elements.get(0);
        assertEquals(200, list.options.size());
        assertEquals("180", ((SelectOption) list.options.elementAt(list.chosenIndex)).text);
    }
}
