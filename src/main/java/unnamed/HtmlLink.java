/*
 * One card of a page as CacheEntry.parseEvents reads it: href is the address a refresh task loads
 * (attribute 198), title and target the card's attributes 184 and 197, and primaryUrl and
 * secondaryUrl the addresses TransferHandler loads at once, before and after the entry has loaded.
 */
package unnamed;

public final class HtmlLink {
    public String title;
    public String href;
    public String target;
    public String primaryUrl;
    public String secondaryUrl;
}
