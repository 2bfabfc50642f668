/*
 * Describes the element focused on a page, as PageView.getCurrentEntry builds it: type 1 link, 2
 * image, 4 text field, 5 password field, 6 text area. url is the element's text (link text, image
 * alt text, field value), altUrl the link address, fileName the image source key with its cached
 * bytes in body and their count in fileSize, and x, y, w, h its box relative to the view.
 */
package unnamed;

public final class PageEntry {
    public String url;
    public String altUrl;
    public String fileName;
    public long fileSize;
    public byte type;
    public byte[] body;
    public int x;
    public int y;
    public int w;
    public int h;
}
