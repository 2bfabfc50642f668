/*
 * Static helpers shared by the whole program: bytes and strings (big-endian ints, UTF-8, streams
 * over arrays, length-prefixed arrays, splitting), rectangles on the screen (merging a dirty area,
 * overlap tests), text fitted to a pixel width or wrapped into lines, file names, extensions and
 * MIME types of downloads, random tokens, the server-corrected clock in seconds, memory checks, and
 * the usage log, which writes one line per event to the console while debug mode is on.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;

public final class ByteUtil {

    /** Usage log channels: the address box, the search form and the bookmark list. */
    public static final byte EVENT_ADDRESS = 3;
    public static final byte EVENT_SEARCH = 4;
    public static final byte EVENT_URL = 5;

    /** Where the user is and what was done last; every usage log line carries both. */
    public static int level;
    public static int lastAction;

    /** getFileType gives this for a file the phone installs (a MIDlet or a Symbian package). */
    private static final int TYPE_INSTALLABLE = 17;

    private static final String ELLIPSIS = "...";

    private static final String TOKEN_CHARS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** Known file extensions and their MIME types, by index. */
    private static final String[] EXTENSIONS = { "htm", "html", "wml", "txt", "jar", "jad", "sis",
            "jpg", "jpeg", "gif", "png", "bmp", "mp3", "amr", "mid", "wav", "3gp", "mp4", "zip",
            "rar", "pdf" };
    private static final String[] MIME_TYPES = { "text/html", "text/html", "text/vnd.wap.wml",
            "text/plain", "application/java-archive", "text/vnd.sun.j2me.app-descriptor",
            "application/vnd.symbian.install", "image/jpeg", "image/jpeg", "image/gif", "image/png",
            "image/bmp", "audio/mpeg", "audio/amr", "audio/midi", "audio/x-wav", "video/3gpp",
            "video/mp4", "application/zip", "application/x-rar-compressed", "application/pdf" };
    /** EXTENSIONS below this index are pages; the rest are files to download. */
    private static final int FIRST_FILE_TYPE = 3;
    /** EXTENSIONS from FIRST_INSTALLABLE to LAST_INSTALLABLE are installed by the phone. */
    private static final int FIRST_INSTALLABLE = 4;
    private static final int LAST_INSTALLABLE = 6;

    private static final Random random = new Random();

    private static int tokenCount;

    private ByteUtil() {
    }

    /** Index of value in arr, or -1. */
    public static int indexOf(int value, int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Big-endian int from four bytes at off. */
    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    /** The bytes as UTF-8 text; null gives "". */
    public static String decodeString(byte[] b) {
        if (b == null) {
            return "";
        }
        return decodeString(b, 0, b.length);
    }

    public static String decodeString(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (IOException e) {
            return new String(b, off, len);
        }
    }

    /** The text as UTF-8 bytes; null gives an empty array. */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            return s.getBytes();
        }
    }

    public static DataInputStream createInputStream(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /** Writes the length as an int, then the bytes; null is written as length -1. */
    public static void writeByteArray(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(b.length);
        out.write(b);
    }

    /** Reads what writeByteArray wrote; length -1 gives null. */
    public static byte[] readByteArray(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    /** A new Vector holding the same elements. */
    public static Vector copyVector(Vector v) {
        Vector copy = new Vector(v.size());
        for (int i = 0; i < v.size(); i++) {
            copy.addElement(v.elementAt(i));
        }
        return copy;
    }

    /**
     * Splits s at every occurrence of sep. Every piece is kept in order, empty ones too, so n
     * separators always give n + 1 pieces.
     */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** True when s starts with prefix, ignoring case. */
    public static boolean hasPrefix(String s, String prefix) {
        return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** True when the value holds digits only (a numeric field); "" passes, null does not. */
    public static boolean isNumeric(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the two rectangles share at least one pixel; a rectangle without width or height
     * overlaps nothing.
     */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0 && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2
                && y2 < y1 + h1;
    }

    /**
     * Adds add to the dirty area dirty, both cut to bounds (no bounds: no cut), and returns the
     * smallest rectangle holding both. A null rectangle, or one without width or height, is empty.
     * Null comes back only when both are empty, and the caller then keeps what it had.
     */
    public static Rect mergeRect(Rect dirty, Rect add, Rect bounds) {
        Rect a = cut(dirty, bounds);
        Rect b = cut(add, bounds);
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        int x = Math.min(a.x, b.x);
        int y = Math.min(a.y, b.y);
        int right = Math.max(a.x + a.width, b.x + b.width);
        int bottom = Math.max(a.y + a.height, b.y + b.height);
        return new Rect(x, y, right - x, bottom - y);
    }

    private static Rect cut(Rect r, Rect bounds) {
        if (r == null || r.width <= 0 || r.height <= 0) {
            return null;
        }
        if (bounds == null) {
            return new Rect(r);
        }
        int x = Math.max(r.x, bounds.x);
        int y = Math.max(r.y, bounds.y);
        int right = Math.min(r.x + r.width, bounds.x + bounds.width);
        int bottom = Math.min(r.y + r.height, bounds.y + bounds.height);
        if (right <= x || bottom <= y) {
            return null;
        }
        return new Rect(x, y, right - x, bottom - y);
    }

    /**
     * Returns text unchanged when it fits width pixels in font; otherwise its longest start that
     * fits together with "...", followed by "...", or "" when not even "..." fits. glyphWidth, the
     * width of a wide glyph, gives the first guess of how many characters fit. Null gives "".
     */
    public static String fitToWidth(String text, int width, Font font, byte glyphWidth) {
        if (text == null) {
            return "";
        }
        if (font.stringWidth(text) <= width) {
            return text;
        }
        int room = width - font.stringWidth(ELLIPSIS);
        if (room < 0) {
            return "";
        }
        int n = glyphWidth > 0 ? Math.min(room / glyphWidth, text.length()) : 0;
        while (n > 0 && font.substringWidth(text, 0, n) > room) {
            n--;
        }
        while (n < text.length() && font.substringWidth(text, 0, n + 1) <= room) {
            n++;
        }
        return text.substring(0, n) + ELLIPSIS;
    }

    /**
     * Breaks text into lines no wider than width pixels, as char arrays. A line ends at '\n', or
     * before the word that does not fit; a word wider than a whole line is broken between
     * characters, so text without spaces breaks anywhere. Spaces at a break and '\r' are dropped.
     * Each line holds at least one character, whatever the width. maxLines -1 means no limit;
     * otherwise the text after that many lines is left out. Null text gives no lines.
     */
    public static Vector wrapText(String text, Font font, int width, int maxLines) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        char[] chars = text.toCharArray();
        int n = chars.length;
        int pos = 0;
        while (pos < n && (maxLines < 0 || lines.size() < maxLines)) {
            int end = pos;
            int lineWidth = 0;
            int lastSpace = -1;
            while (end < n && chars[end] != '\n') {
                int w = font.charWidth(chars[end]);
                if (lineWidth + w > width && end > pos) {
                    break;
                }
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                lineWidth += w;
                end++;
            }
            boolean wrapped = end < n && chars[end] != '\n';
            int next = wrapped ? end : end + 1;
            if (wrapped && chars[end] != ' ' && lastSpace > pos) {
                end = lastSpace;
                next = lastSpace + 1;
            }
            int last = end;
            while (last > pos && (chars[last - 1] == ' ' || chars[last - 1] == '\r')) {
                last--;
            }
            char[] line = new char[last - pos];
            System.arraycopy(chars, pos, line, 0, line.length);
            lines.addElement(line);
            if (wrapped) {
                while (next < n && chars[next] == ' ') {
                    next++;
                }
            }
            pos = next;
        }
        return lines;
    }

    /** The address without its query or fragment, trimmed and in lower case; null gives "". */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        return stripQuery(url).trim().toLowerCase();
    }

    private static String stripQuery(String url) {
        int cut = url.indexOf('?');
        int hash = url.indexOf('#');
        if (hash >= 0 && (cut < 0 || hash < cut)) {
            cut = hash;
        }
        return cut >= 0 ? url.substring(0, cut) : url;
    }

    /** The index in EXTENSIONS of the extension of the last path part, or -1. */
    private static int extensionIndex(String url) {
        url = normalizeUrl(url);
        int slash = url.lastIndexOf('/');
        int dot = url.lastIndexOf('.');
        int scheme = url.indexOf("://");
        // Without a path after the host the dot belongs to the host name.
        if (dot <= slash || (scheme >= 0 && slash <= scheme + 2)) {
            return -1;
        }
        String ext = url.substring(dot + 1);
        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (EXTENSIONS[i].equals(ext)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The position of the '.' that starts the extension of a known downloadable file type in the
     * address or name (always above 0 for a name before it), or -1 when it names a page or an
     * unknown type.
     */
    public static int indexOfFileExtension(String url) {
        if (extensionIndex(url) < FIRST_FILE_TYPE) {
            return -1;
        }
        return normalizeUrl(url).lastIndexOf('.');
    }

    /** The MIME type for the file name's extension; application/octet-stream when unknown. */
    public static String mimeType(String fileName) {
        int i = extensionIndex(fileName);
        return i < 0 ? "application/octet-stream" : MIME_TYPES[i];
    }

    /** TYPE_INSTALLABLE for a file the phone installs, otherwise 0. */
    public static int getFileType(String name) {
        int i = extensionIndex(name);
        return (i >= FIRST_INSTALLABLE && i <= LAST_INSTALLABLE) ? TYPE_INSTALLABLE : 0;
    }

    /** The last part of the address path, without query or fragment; "" when there is none. */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        url = stripQuery(url);
        int scheme = url.indexOf("://");
        int slash = url.lastIndexOf('/');
        if (slash < 0 || (scheme >= 0 && slash <= scheme + 2)) {
            return "";
        }
        return url.substring(slash + 1);
    }

    /**
     * A file:/// folder address ending in '/' to save downloads in: the phone's photo folder, or
     * else its first file system root. Null without JSR-75 or without any root.
     */
    public static String getDefaultDirectory() {
        if (!AppConfig.checkFileSupport()) {
            return null;
        }
        String dir = System.getProperty("fileconn.dir.photos");
        if (dir == null) {
            try {
                Enumeration roots = FileSystemRegistry.listRoots();
                if (roots.hasMoreElements()) {
                    dir = "file:///" + roots.nextElement();
                }
            } catch (Throwable t) {
            }
        }
        if (dir != null && !dir.endsWith("/")) {
            dir += "/";
        }
        return dir;
    }

    /** A token not given out before in this run: the clock and a counter. */
    public static synchronized String newToken() {
        tokenCount++;
        return System.currentTimeMillis() + "-" + tokenCount;
    }

    /** len random letters and digits. */
    public static String randomToken(int len) {
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            sb.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        return sb.toString();
    }

    /** The server-corrected time in seconds since 1970 (AppConfig.getElapsedTime). */
    public static int nowSeconds() {
        return (int) (AppConfig.getElapsedTime() / 1000L);
    }

    /** True while at least a quarter of the heap is free. */
    public static boolean hasEnoughMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.freeMemory() * 4 >= rt.totalMemory();
    }

    /**
     * Run before each request: when the heap runs short, the garbage collector reclaims the
     * buffers of the requests before, so the new one can allocate its own.
     */
    public static void resetBuffers() {
        if (!hasEnoughMemory()) {
            System.gc();
        }
    }

    /** A feature is switched on by a true flag stored in RecordCache under its number. */
    public static boolean hasFeature(int id) {
        return RecordCache.getInstance().getBoolean(id);
    }

    /** Large images (the splash) are kept only where the heap is not low. */
    public static boolean canKeepLargeImages() {
        return !AppConfig.isLowMemory();
    }

    /** Pasting into every kind of text field is offered on a phone that names its platform. */
    public static boolean isSupported(String platform) {
        return platform != null && platform.length() > 0;
    }

    /**
     * Usage log: one event on a channel (EVENT_ADDRESS, EVENT_SEARCH, EVENT_URL, or the recent pages'
     * store id) with an action and its detail, usually the address opened.
     */
    public static void log(byte channel, byte action, String detail) {
        if (AppConfig.debugMode) {
            System.out.println("usage " + channel + "/" + action + " level " + level + " last "
                    + lastAction + ": " + detail);
        }
    }
}
