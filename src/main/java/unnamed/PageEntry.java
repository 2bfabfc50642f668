/*
 * Describes the element focused on a page, as PageView.getCurrentEntry builds it: type 1 link, 2
 * image, 4 text field, 5 password field, 6 text area. text is the element's text (link text, image
 * alt text, field value), linkUrl the link address, imageUrl the image source key with its cached
 * bytes in body and their count in fileSize, and x, y, w, h its box relative to the view.
 */
package unnamed;

public final class PageEntry {
    public String text;
    public String linkUrl;
    public String imageUrl;
    public long fileSize;
    public byte type;
    public byte[] body;
    public int x;
    public int y;
    public int w;
    public int h;
}
