/*
 * A mutable name and value pair; the constructor does nothing with its builder argument.
 */
package unnamed;

final class NameHolder {

    public String name = null;
    public String value;

    NameHolder(final RequestBuilder builder) {
    }
}
