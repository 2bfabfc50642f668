/*
 * What the phone offers the screens: the clip of a Graphics taken as a Rect and put back, the
 * clock text of the status bar, the platform name, and the clipboard. MIDP has no system
 * clipboard, so the clipboard is one string held in memory for as long as the program runs:
 * copying replaces it, and pasting inserts it at the caret of a native text box or field.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class Capabilities {

    private static String clipboard;

    private Capabilities() {
    }

    /** The current clip of g. */
    public static Rect getClip(Graphics g) {
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /** Sets the clip of g back to r, as getClip gave it. */
    public static void restoreClip(Rect r, Graphics g) {
        g.setClip(r.x, r.y, r.width, r.height);
    }

    /** The local time of day of the moment millis (since 1970) as "HH:MM". */
    public static String formatTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
    }

    /** The platform the phone names (microedition.platform), or null. */
    public static String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    public static void copyText(String text) {
        clipboard = text;
    }

    /** True while the clipboard holds text to paste. */
    public static boolean hasClipboard() {
        return clipboard != null && clipboard.length() > 0;
    }

    /** The clipboard text, or "" when it is empty. */
    public static String getClipboardText() {
        return clipboard == null ? "" : clipboard;
    }

    /** The clipboard text cut to room characters, or null when there is nothing to paste. */
    private static String pasteText(int room) {
        if (!hasClipboard() || room <= 0) {
            return null;
        }
        return clipboard.length() > room ? clipboard.substring(0, room) : clipboard;
    }

    /**
     * Pastes the clipboard at the caret, cut to the room left in the box, and returns the number
     * of characters inserted; -1 when the clipboard is empty, the box is full or the box refuses
     * the text (its constraints).
     */
    public static int paste(TextBox box) {
        String text = pasteText(box.getMaxSize() - box.size());
        if (text == null) {
            return -1;
        }
        try {
            box.insert(text, box.getCaretPosition());
        } catch (IllegalArgumentException e) {
            return -1;
        }
        return text.length();
    }

    /** The same as paste(TextBox) for a text field of a form. */
    public static int paste(TextField field) {
        String text = pasteText(field.getMaxSize() - field.size());
        if (text == null) {
            return -1;
        }
        try {
            field.insert(text, field.getCaretPosition());
        } catch (IllegalArgumentException e) {
            return -1;
        }
        return text.length();
    }
}
