/*
 * Stand-in for the web sites the page engine would fetch pages from, which can't be had: a local
 * test site. Any host maps onto the files under the site folder by path (a host named after a page,
 * news.html for news.example.com, gets that page for its front page and any path that isn't there;
 * a path ending in / gives its index.html); /result is made from the request
 * and lists the form fields and uploaded files it received, from the query string or from a
 * urlencoded or multipart body. A search.* host answers any path with a result page made from its
 * q parameter. A bm.* host is the online bookmark service (BookmarkService). /status/N answers
 * with HTTP status N (a failing server). A path that isn't there gives a 404 HTML page.
 * It also stands in for the share service (Settings.shareUrl and uploadUrl, hosts *.share.example):
 * its page lists what was shared, from the fields of the query and of a urlencoded body, or the size
 * of the bytes posted.
 * It also stands in for the offline-download service (Settings.fetchActionUrl, path /u with
 * action=fetch): the answer, in plain text since the client shows it as a message, names the file
 * and address it queued, from the fields of the POST it received.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class TestSite {

    /** A fetched resource: HTTP status, content type and bytes. */
    static final class Result {
        final int status;
        final String type;
        final byte[] body;

        Result(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final File root;

    TestSite(File root) {
        this.root = root;
    }

    Result fetch(String method, String url, String contentType, byte[] body) throws IOException {
        URI uri = URI.create(url.replace(" ", "%20"));
        String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
        if (path.equals("/result")) {
            return html(200, result(method, uri.getRawQuery(), contentType, body));
        }
        if (path.startsWith("/status/")) {
            int status = Integer.parseInt(path.substring(8));
            return html(status, "<html><head><title>Status " + status + "</title></head><body><p>The server answered status "
                    + status + ".</p></body></html>");
        }
        if (path.equals("/u") && "action=fetch".equals(uri.getRawQuery())) {
            java.util.Map<String, String> f = new java.util.HashMap<>();
            for (String pair : new String(body == null ? new byte[0] : body, StandardCharsets.ISO_8859_1).split("&")) {
                f.put(pair.substring(0, Math.max(pair.indexOf('='), 0)), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
            return new Result(200, "text/plain; charset=utf-8", ("Queued for offline download: " + f.get("qfilename")
                    + " from " + f.get("qfileurl")).getBytes(StandardCharsets.UTF_8));
        }
        if (uri.getHost() != null && uri.getHost().startsWith("search.")) {
            return html(200, search(path, uri.getRawQuery()));
        }
        if (uri.getHost() != null && uri.getHost().startsWith("bm.")) {
            return BookmarkService.answer(root, uri);
        }
        if (uri.getHost() != null && uri.getHost().endsWith(".share.example")) {
            return html(200, shared(uri.getRawQuery(), contentType, body));
        }
        String named = uri.getHost() == null ? null : "/" + uri.getHost().substring(0, uri.getHost().indexOf('.') + 1) + "html";
        if (named != null && new File(root, named).isFile() && (path.equals("/") || !new File(root, path).isFile())) {
            path = named;
        }
        if (path.endsWith("/")) {
            path += "index.html";
        }
        File f = new File(root, path);
        if (path.contains("..") || !f.isFile()) {
            return html(404, "<html><head><title>Not found</title></head><body><h1>Not found</h1><p>There is no page at "
                    + escape(url) + " on the test site.</p><p><a href=\"/\">Home page</a></p></body></html>");
        }
        return new Result(200, typeOf(path), Files.readAllBytes(f.toPath()));
    }

    static String typeOf(String path) {
        String p = path.toLowerCase();
        String[][] types = {{".html", "text/html; charset=utf-8"}, {".htm", "text/html; charset=utf-8"},
            {".png", "image/png"}, {".gif", "image/gif"}, {".jpg", "image/jpeg"}, {".txt", "text/plain"},
            {".zip", "application/zip"}, {".jar", "application/java-archive"}};
        for (String[] t : types) {
            if (p.endsWith(t[0])) {
                return t[1];
            }
        }
        return "application/octet-stream";
    }

    private static Result html(int status, String text) {
        return new Result(status, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The result page: the method, then one line per field received; files show name and size. */
    private static String result(String method, String query, String contentType, byte[] body) throws IOException {
        StringBuilder list = new StringBuilder();
        if (query != null) {
            urlencoded(query, list);
        }
        if (body != null && body.length > 0) {
            if (contentType != null && contentType.contains("multipart") || body.length > 1 && body[0] == '-' && body[1] == '-') {
                multipart(body, list);
            } else {
                urlencoded(new String(body, StandardCharsets.ISO_8859_1), list);
            }
        }
        return "<html><head><title>Form result</title></head><body><h1>Form result</h1><p>Method: " + method
                + "</p><p>Fields received:</p><ul>" + (list.length() == 0 ? "<li>none</li>" : list.toString())
                + "</ul><p><a href=\"/form.html\">Back to the form</a></p><p><a href=\"/\">Home page</a></p></body></html>";
    }

    /**
     * A search engine's result page: the query (parameter q) and the kind of search (the path),
     * then a link to each page of the site whose text holds every word of the query.
     */
    private String search(String path, String query) throws IOException {
        String q = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("q=")) {
                q = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
        }
        StringBuilder hits = new StringBuilder();
        File[] pages = root.listFiles();
        java.util.Arrays.sort(pages == null ? new File[0] : pages);
        for (File f : pages == null ? new File[0] : pages) {
            String text = f.getName().endsWith(".html") ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                    .replaceAll("<[^>]*>", " ").toLowerCase() : "";
            boolean all = text.length() > 0 && q.trim().length() > 0;
            for (String word : q.toLowerCase().trim().split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) {
                hits.append("<li><a href=\"http://www.example.com/").append(f.getName()).append("\">").append(f.getName()).append("</a></li>");
            }
        }
        return "<html><head><title>Search: " + escape(q) + "</title></head><body><h2>" + (path.startsWith("/img") ? "Images" : "Web")
                + " results for: " + escape(q) + "</h2><ul>" + (hits.length() == 0 ? "<li>No pages found.</li>" : hits.toString())
                + "</ul><p><a href=\"http://www.example.com/\">Home page</a></p></body></html>";
    }

    /** The share service's page: the fields of the query and of a urlencoded body, or the size of posted bytes. */
    private static String shared(String query, String contentType, byte[] body) throws IOException {
        StringBuilder list = new StringBuilder();
        if (query != null) {
            urlencoded(query, list);
        }
        if (body != null && body.length > 0) {
            if (contentType != null && contentType.contains("urlencoded")) {
                urlencoded(new String(body, StandardCharsets.ISO_8859_1), list);
            } else {
                list.append("<li>").append(body.length).append(" bytes of ").append(escape(String.valueOf(contentType))).append("</li>");
            }
        }
        return "<html><head><title>Shared</title></head><body><h1>Shared</h1><p>The share service received:</p><ul>"
                + list + "</ul><p><a href=\"http://www.example.com/\">Home page</a></p></body></html>";
    }

    private static void urlencoded(String text, StringBuilder list) throws IOException {
        for (String pair : text.split("&")) {
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                list.append("<li>").append(escape(name)).append(" = ").append(escape(value)).append("</li>");
            }
        }
    }

    /** Parts begin at each CRLF + delimiter line (the body's first line); delimiter + "--" ends. */
    private static void multipart(byte[] body, StringBuilder list) {
        int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (eol < 0) {
            return;
        }
        byte[] delimiter = ("\r\n" + new String(body, 0, eol, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = eol + 2;
        int end;
        while ((end = indexOf(body, delimiter, pos)) >= 0) {
            int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (split >= 0 && split < end) {
                String headers = new String(body, pos, split - pos, StandardCharsets.UTF_8);
                String name = param(headers, "name");
                String file = param(headers, "filename");
                String value = new String(body, split + 4, end - split - 4, StandardCharsets.UTF_8);
                list.append("<li>").append(escape(name)).append(" = ").append(file == null ? escape(value)
                        : "file " + escape(file) + " (" + (end - split - 4) + " bytes)").append("</li>");
            }
            pos = end + delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            pos += 2;
        }
    }

    /**
     * The multipart body of an upload with the file part put back in before the closing
     * delimiter: the client sends the other fields in the body and the file's bytes after the
     * packet.
     */
    static byte[] addFilePart(byte[] body, String boundary, String part, String fileName, String mime, byte[] file) throws IOException {
        byte[] closing = (boundary + "--").getBytes(StandardCharsets.ISO_8859_1);
        int at = body == null ? -1 : indexOf(body, closing, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (at >= 0) {
            out.write(body, 0, at);
        }
        out.write((boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(file);
        out.write(("\r\n" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    private static String param(String headers, String name) {
        int i = headers.indexOf("; " + name + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
