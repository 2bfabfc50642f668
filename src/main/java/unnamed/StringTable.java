/*
 * Holds two unrelated things under one name.
 * The static part is the table of user interface texts: each text has a number, and all of them
 * come from the resource /texts.txt, read once when the class loads. Each line there is
 * "number=text" in UTF-8; the text is everything after the first '=', spaces included. Empty lines
 * and lines starting with '#' are skipped. A text may hold placeholders {0}, {1}, ... that
 * getText(int, String[]) fills in.
 * An instance is one task for TaskScheduler: a delay in milliseconds that is reloaded after each
 * firing, a repeat count, a level (only level 1 reaches its listener) and the listener itself, plus
 * the page fields the cache layer attaches to a refresh task.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class StringTable {

    private static Hashtable texts = load();

    /** The id given to the constructor. */
    public int id;
    public byte level;
    /** Delay reloaded into remaining each time the task fires. */
    public int interval;
    /** Milliseconds left until the task fires. */
    public int remaining;
    /** Firings left; -2147483647 repeats until the task is cancelled. */
    public int count;
    public TaskListener listener;
    /** Token of the cache entry that queued the task; TaskScheduler.cancelByKey matches it. */
    public String token;
    /** Key of the cache entry that queued the task; TaskScheduler.cancelByUrl matches it. */
    public String key;
    /** Absolute address to load when the task fires. */
    public String targetUrl;
    /** Address of the page that set the task, sent as the Referer. */
    public String referer;
    /** Set for a refresh that is due at once (an interval under 10). */
    public boolean immediate;

    public StringTable(int id, byte level, int intervalMs, int count, TaskListener listener) {
        this.id = id;
        this.level = level;
        this.interval = intervalMs;
        this.remaining = intervalMs;
        this.count = count;
        this.listener = listener;
    }

    public static String getText(int id) {
        return (String) texts.get(new Integer(id));
    }

    /**
     * Replaces each {n} with args[n]. A brace that does not open a number in range is copied as
     * it is.
     */
    public static String getText(int id, String[] args) {
        String text = getText(id);
        StringBuffer out = new StringBuffer(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int close = c == '{' ? text.indexOf('}', i) : -1;
            if (close > i + 1) {
                int n = -1;
                try {
                    n = Integer.parseInt(text.substring(i + 1, close));
                } catch (NumberFormatException e) {
                }
                if (n >= 0 && n < args.length) {
                    out.append(args[n]);
                    i = close + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static Hashtable load() {
        Hashtable table = new Hashtable();
        String all;
        try {
            InputStream in = StringTable.class.getResourceAsStream("/texts.txt");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            in.close();
            all = new String(buf.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return table;
        }
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            if (eq > 0 && line.charAt(0) != '#') {
                table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
            }
            start = end + 1;
        }
        return table;
    }
}
