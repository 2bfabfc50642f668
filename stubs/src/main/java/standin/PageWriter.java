/*
 * Stand-in for the page engine's transcoder, which can't be had: turns one HTML page into the page
 * records the client's PageDecoder reads (GUIDE section 6, shared/gaps/D-page.md section 0), laid
 * out for the canvas width the request gave. The layout is a simple flow: block elements start new
 * lines, words are wrapped into lines of text runs (tag 3, kind p) and link runs (tag 3, kind 2,
 * href 0x6E), and images and form controls are boxes placed in the same flow. Every URL written is
 * absolute. Images found on the test site are kept in images for the engine to send as cached
 * parts. A page larger than the page size the request gave is cut at line boundaries into parts
 * of at most that size, each laid out from the top and ending with the part numbers, the other
 * parts as links to the page's address with "part=N" added.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

final class PageWriter {

    private static final int LEFT = 4;
    private static final int LINE = 18;
    /** Estimated width of one character of the phone's font. */
    private static final int CHAR = 7;
    private static final List<String> BLOCKS = Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul",
            "ol", "li", "table", "tr", "blockquote", "pre", "center", "dl", "dt", "dd", "fieldset", "body");

    /** Image URL to the image fetched from the test site, in page order. */
    final Map<String, TestSite.Result> images = new LinkedHashMap<>();

    private final TestSite site;
    private final String baseUrl;
    private final int right;
    private final List<Rec> records = new ArrayList<>();
    private int x = LEFT;
    private int y = 4;
    private int lineHeight = LINE;
    private String href;
    private final StringBuilder run = new StringBuilder();
    private int runX;
    private String runHref;
    private int forms;
    private int form;

    PageWriter(TestSite site, String baseUrl, int width) {
        this.site = site;
        this.baseUrl = baseUrl;
        this.right = width - LEFT;
    }

    /** The whole page: a 6-byte preamble, the header record (0x21), then the records. */
    byte[] write(byte[] html) throws IOException {
        return write(html, 1, 0);
    }

    /**
     * Part number part (the last when there are fewer) of the page cut into parts of at most
     * limit bytes; a limit of 0 or a page within it gives the whole page.
     */
    byte[] write(byte[] html, int part, int limit) throws IOException {
        Document doc = Jsoup.parse(new String(html, StandardCharsets.UTF_8), baseUrl);
        node(doc.body());
        newLine();
        Attrs head = new Attrs();
        if (doc.title().length() > 0) {
            head.str(0x9B, doc.title());
        }
        head.fixed(0x08, 0x00FFFFFF).kind(0x0E, 3);
        List<Element> metas = doc.select("meta[http-equiv]");
        if (!metas.isEmpty()) {
            head.kind(0x0C, 58);
            for (Element meta : metas) {
                String name = meta.attr("http-equiv");
                head.str(0x5F, name).str(0x71, name.equalsIgnoreCase("Refresh") ? refresh(meta.attr("content")) : meta.attr("content"));
            }
        }
        byte[] whole = page(head, records, 0, y + 4);
        if (limit <= 0 || whole.length <= limit) {
            return whole;
        }
        List<List<Rec>> parts = new ArrayList<>();
        for (int n = 1; parts.size() != n;) {
            n = Math.max(n, parts.size());
            parts = cut(limit - page(head, pager(n, 0, 1 << 20), 0, 1 << 20).length);
        }
        part = Math.min(part, parts.size());
        List<Rec> recs = parts.get(part - 1);
        int shift = recs.get(0).top - 4;
        int bottom = 0;
        for (Rec r : recs) {
            bottom = Math.max(bottom, r.top + r.h);
        }
        List<Rec> all = new ArrayList<>(recs);
        all.addAll(pager(parts.size(), part, bottom + 8));
        return page(head, all, shift, all.get(all.size() - 1).top - shift + LINE + 4);
    }

    /** The records in parts of lines (records of one top) that fit in budget bytes each. */
    private List<List<Rec>> cut(int budget) {
        List<List<Rec>> parts = new ArrayList<>();
        List<Rec> part = new ArrayList<>();
        int size = 0;
        for (int i = 0; i < records.size();) {
            int end = i;
            int lineSize = 0;
            for (; end < records.size() && records.get(end).top == records.get(i).top; end++) {
                lineSize += records.get(end).bytes(0).length;
            }
            if (size + lineSize > budget && !part.isEmpty()) {
                parts.add(part);
                part = new ArrayList<>();
                size = 0;
            }
            part.addAll(records.subList(i, end));
            size += lineSize;
            i = end;
        }
        parts.add(part);
        return parts;
    }

    /** The numbers 1 to n from top down, each but the current one a link to that part. */
    private List<Rec> pager(int n, int current, int top) {
        List<Rec> recs = new ArrayList<>();
        String sep = baseUrl.indexOf('?') < 0 ? "?" : "&";
        for (int i = 1, left = LEFT; i <= n; i++) {
            String text = String.valueOf(i);
            if (left > LEFT && left + text.length() * CHAR > right) {
                left = LEFT;
                top += LINE;
            }
            Attrs a = i == current ? new Attrs().kind(0x0C, 0x41) : new Attrs().kind(0x0C, 0x02);
            a.str(0x9B, text).str(0x6E, i == current ? null : baseUrl + sep + "part=" + i);
            recs.add(new Rec(0x03, left, top, text.length() * CHAR, LINE - 2, a));
            left += (text.length() + 1) * CHAR;
        }
        return recs;
    }

    /** Preamble, the header record for a page of that height, then the records moved up by shift. */
    private static byte[] page(Attrs head, List<Rec> recs, int shift, int height) throws IOException {
        Attrs header = new Attrs().num(0).num(0).num(0).num(height);
        head.out.writeTo(header.out);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'P', 'G', 0, 1, 0, 0});
        out.write(0x21);
        vi(out, header.out.size());
        header.out.writeTo(out);
        for (Rec r : recs) {
            out.write(r.bytes(shift));
        }
        return out.toByteArray();
    }

    /** "5; url=next.html" with the URL made absolute. */
    private String refresh(String content) {
        int at = content.toLowerCase().indexOf("url=");
        return at < 0 ? content : content.substring(0, at + 4) + resolve(content.substring(at + 4).trim());
    }

    private void node(Node n) throws IOException {
        if (n instanceof TextNode) {
            for (String word : ((TextNode) n).text().trim().split("\\s+")) {
                if (word.length() > 0) {
                    word(word);
                }
            }
            return;
        }
        if (!(n instanceof Element)) {
            return;
        }
        Element e = (Element) n;
        String tag = e.tagName();
        switch (tag) {
            case "script":
            case "style":
                return;
            case "br":
                flush();
                newLine();
                return;
            case "hr":
                newLine();
                record(0x0F, LEFT, y + 4, right - LEFT, 1, new Attrs().kind(0x0C, 43));
                y += 10;
                return;
            case "img":
                image(e);
                return;
            case "input":
                input(e);
                return;
            case "button":
                box(0x15, e.text().length() * CHAR + 16, 20, new Attrs().kind(0x0C, 0x30).type(7)
                        .str(0x7F, e.attr("name")).str(0xA0, e.text()).formIndex(form));
                return;
            case "select":
                select(e);
                return;
            case "textarea":
                int rows = Math.max(1, parse(e.attr("rows"), 3));
                box(0x1E, right - x, rows * 16 + 4, new Attrs().kind(0x0C, 0x53).num(0x8A, rows)
                        .str(0x7F, e.attr("name")).str(0xA0, e.wholeText()).formIndex(form));
                return;
            case "form":
                newLine();
                int outer = form;
                form = ++forms;
                String method = e.attr("method").length() > 0 ? e.attr("method").toLowerCase() : "get";
                record(0x08, 0, 0, 0, 0, new Attrs().kind(0x0C, 0x21).str(0x6E, resolve(e.attr("action")))
                        .str(0x7D, method).str(0x67, "utf-8").num(0xC9, form));
                children(e);
                form = outer;
                newLine();
                return;
            case "a":
                String outerHref = href;
                href = e.hasAttr("href") ? resolve(e.attr("href")) : href;
                children(e);
                flush();
                href = outerHref;
                return;
            default:
                boolean block = BLOCKS.contains(tag);
                if (block) {
                    newLine();
                }
                if (tag.equals("li")) {
                    word("-");
                }
                children(e);
                if (block) {
                    newLine();
                    if (tag.equals("p") || tag.startsWith("h")) {
                        y += 4;
                    }
                }
        }
    }

    private void children(Element e) throws IOException {
        for (Node child : e.childNodes()) {
            node(child);
        }
    }

    private void input(Element e) throws IOException {
        String type = e.attr("type").toLowerCase();
        String value = e.attr("value");
        Attrs a = new Attrs().kind(0x0C, 0x30);
        int tag = 0x1E;
        int w = Math.min(right - LEFT, 150);
        int h = 20;
        switch (type) {
            case "hidden":
                record(0x1E, x, y, 0, 0, a.type(9).str(0x7F, e.attr("name")).str(0xA0, value).formIndex(form));
                return;
            case "password":
                a.type(1);
                break;
            case "checkbox":
            case "radio":
                a.type(type.equals("checkbox") ? 3 : 4);
                value = e.hasAttr("value") ? value : "on";
                if (e.hasAttr("checked")) {
                    a.str(0x53, "checked");
                }
                w = 16;
                h = 16;
                break;
            case "submit":
            case "image":
            case "reset":
            case "button":
                tag = 0x15;
                value = value.length() > 0 ? value : type.equals("reset") ? "Reset" : "Submit";
                a.type(type.equals("reset") || type.equals("button") ? 8 : 7);
                w = value.length() * CHAR + 16;
                break;
            case "file":
                tag = 0x13;
                w = Math.min(right - LEFT, 180);
                break;
            case "url":
            case "search":
                // The portal's address bar and search box become the fixed buttons (types 10
                // and 11) that open the phone's URL box and search form.
                a.type(type.equals("url") ? 10 : 11);
                break;
            default:
                a.type(0);
        }
        if (e.hasAttr("disabled")) {
            a.str(0x66, "disabled");
        }
        if (e.hasAttr("readonly")) {
            a.str(0x87, "readonly");
        }
        if (e.hasAttr("maxlength")) {
            a.str(0x7B, e.attr("maxlength"));
        }
        box(tag, w, h, a.str(0x7F, e.attr("name")).str(0xA0, value).formIndex(form));
    }

    /** The select's own kind first, then its attributes, then options (0x40) and groups (0x3F). */
    private void select(Element e) throws IOException {
        Attrs a = new Attrs().kind(0x0C, 0x48).str(0x7F, e.attr("name")).formIndex(form);
        if (e.hasAttr("multiple")) {
            a.str(0x7E, "multiple");
        }
        int longest = 4;
        for (Element o : e.select("option, optgroup")) {
            if (o.tagName().equals("optgroup")) {
                a.kind(0x0C, 0x3F).str(0x74, o.attr("label"));
                continue;
            }
            a.kind(0x0C, 0x40).str(0x9B, o.text()).str(0xA0, o.hasAttr("value") ? o.attr("value") : o.text());
            if (o.hasAttr("selected")) {
                a.str(0x90, "selected");
            }
            longest = Math.max(longest, o.text().length());
        }
        box(0x16, Math.min(right - LEFT, longest * CHAR + 24), 18, a);
    }

    private void image(Element e) throws IOException {
        String src = resolve(e.attr("src"));
        TestSite.Result img = site.fetch("GET", src, null, null);
        int w = parse(e.attr("width"), 0);
        int h = parse(e.attr("height"), 0);
        if (img.status == 200 && img.type.startsWith("image/")) {
            images.put(src, img);
            if (img.type.equals("image/png") && img.body.length > 24 && (w == 0 || h == 0)) {
                w = StandIn.readInt(img.body, 16);
                h = StandIn.readInt(img.body, 20);
            }
        }
        w = w > 0 ? w : 32;
        h = h > 0 ? h : 32;
        if (w > right - LEFT) {
            h = h * (right - LEFT) / w;
            w = right - LEFT;
        }
        box(0x24, w, h, new Attrs().kind(0x0C, 0x2F).str(0x94, src).str(0x48, e.attr("alt")));
    }

    /**
     * Adds a word to the current run; a new link or a full line ends the run. A word longer than
     * a line is cut.
     */
    private void word(String word) throws IOException {
        int most = (right - LEFT) / CHAR;
        if (word.length() > most) {
            word(word.substring(0, most));
            word = word.substring(most);
        }
        int w = word.length() * CHAR;
        if (run.length() > 0 && (runHref == null ? href != null : !runHref.equals(href))) {
            flush();
        }
        if (x > LEFT && x + w > right) {
            flush();
            newLine();
        }
        if (run.length() == 0) {
            runX = x;
            runHref = href;
        } else {
            run.append(' ');
        }
        run.append(word);
        x += w + CHAR;
    }

    private void flush() throws IOException {
        if (run.length() > 0) {
            Attrs a = runHref == null ? new Attrs().kind(0x0C, 0x41) : new Attrs().kind(0x0C, 0x02);
            a.str(0x9B, run.toString());
            if (runHref != null) {
                a.str(0x6E, runHref);
            }
            record(0x03, runX, y, run.length() * CHAR, LINE - 2, a);
            run.setLength(0);
        }
    }

    /** Places a box of w x h in the flow, on a new line when it does not fit. */
    private void box(int tag, int w, int h, Attrs a) throws IOException {
        flush();
        if (x > LEFT && x + w > right) {
            newLine();
        }
        record(tag, x, y, w, h, a);
        x += w + CHAR;
        lineHeight = Math.max(lineHeight, h + 2);
    }

    private void newLine() throws IOException {
        flush();
        if (x > LEFT) {
            y += lineHeight;
        }
        x = LEFT;
        lineHeight = LINE;
    }

    /** A record at the current place in the page; tag 0x08 has no geometry. */
    private void record(int tag, int left, int top, int w, int h, Attrs a) {
        records.add(new Rec(tag, left, tag == 0x08 ? y : top, w, h, a));
    }

    private String resolve(String link) {
        try {
            return java.net.URI.create(baseUrl).resolve(link.trim().replace(" ", "%20")).toString();
        } catch (IllegalArgumentException e) {
            return link;
        }
    }

    private static int parse(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** One record as laid out: tag, geometry and attribute bytes. */
    private static final class Rec {
        final int tag, left, top, w, h;
        final Attrs a;

        Rec(int tag, int left, int top, int w, int h, Attrs a) {
            this.tag = tag;
            this.left = left;
            this.top = top;
            this.w = w;
            this.h = h;
            this.a = a;
        }

        /** Tag, length, then the geometry with top moved up by shift (not for 0x08) and the attributes. */
        byte[] bytes(int shift) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (tag != 0x08) {
                vi(body, left);
                vi(body, top - shift);
                vi(body, w);
                vi(body, h);
            }
            body.write(a.out.toByteArray(), 0, a.out.size());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            vi(out, body.size());
            out.write(body.toByteArray(), 0, body.size());
            return out.toByteArray();
        }
    }

    /** Unsigned base-128, most significant group first, the high bit on all but the last byte. */
    static void vi(ByteArrayOutputStream out, int v) {
        for (int shift = 28; shift > 0; shift -= 7) {
            if (v >>> shift != 0) {
                out.write(0x80 | (v >>> shift) & 0x7F);
            }
        }
        out.write(v & 0x7F);
    }

    /** Attribute bytes: an id, then a value laid out as AttributeReader.attributeType says. */
    private static final class Attrs {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /** One-byte value (ids 0x0C, 0x0E). */
        Attrs kind(int id, int value) {
            out.write(id);
            out.write(value);
            return this;
        }

        /** A bare number (geometry, header values). */
        Attrs num(int value) {
            vi(out, value);
            return this;
        }

        /** A number held in the length field (ids 0x8A, 0xC9). */
        Attrs num(int id, int value) {
            out.write(id);
            vi(out, value);
            return this;
        }

        Attrs fixed(int id, int value) {
            out.write(id);
            out.write(value >>> 24);
            out.write(value >>> 16);
            out.write(value >>> 8);
            out.write(value);
            return this;
        }

        /** A string; an empty one is left out. */
        Attrs str(int id, String s) {
            if (s != null && s.length() > 0) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                out.write(id);
                vi(out, b.length);
                out.write(b, 0, b.length);
            }
            return this;
        }

        /** FormField type override (0x9D): a one-byte string. */
        Attrs type(int type) {
            out.write(0x9D);
            out.write(1);
            out.write(type);
            return this;
        }

        Attrs formIndex(int form) {
            return form > 0 ? num(0xC9, form) : this;
        }
    }
}
