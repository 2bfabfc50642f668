/*
 * Text helpers for decoded pages. parseCount reads the number a link's text holds, such as the
 * "2" of a page-number link, so the decoder can find the next page.
 */
package unnamed;

public final class TextUtil {

    /**
     * The number made by the digits of text, surrounding blanks ignored; 0 for null, empty text,
     * any other character, or a number too large for an int.
     */
    public static int parseCount(String text) {
        if (text == null) {
            return 0;
        }
        text = text.trim();
        if (text.length() == 0) {
            return 0;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return 0;
            }
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
