/*
 * One entry of a page's meta list: the name, value and key strings PageDecoder reads from
 * attributes 0x5F, 0x71 and 0x7F. TransferHandler reads the name and value as a response header.
 */
package unnamed;

public final class XMLParameter {
    public String name;
    public String value;
    public String key;

    public XMLParameter() {
    }
}
