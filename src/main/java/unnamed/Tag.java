/*
 * One page event found by CacheEntry.parseEvents: kind 1 ontimer, 2 onenterforward (3
 * onenterbackward and 4 any other name are dropped there), flags 1 when the event is bound to a
 * form, and url, the address of that form, which the event loads.
 */
package unnamed;

public final class Tag {
    public int kind;
    public int flags;
    public String url;
}
