/*
 * Stand-in for the web sites the page engine would fetch pages from, which can't be had: a local
 * test site. Any host maps onto the files under the site folder by path (a news.* host's front
 * page is news.html, a path ending in / gives its index.html); /result is made from the request
 * and lists the form fields and uploaded files it received, from the query string or from a
 * urlencoded or multipart body. A path that isn't there gives a 404 HTML page.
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
        if (path.equals("/") && uri.getHost() != null && uri.getHost().startsWith("news.")) {
            path = "/news.html";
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
