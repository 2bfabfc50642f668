/*
 * Stand-in for the online bookmark service, which can't be had: the address Settings.bookmarkUrl
 * names (a bm.* host). Its page lists the online bookmarks: one for each page of the test site
 * (its title and address, read from the site folder at each request) and the one a user added
 * through the page's own form (parameters name and url of the request). Its "copy to the phone"
 * link (parameter import) answers the same list as bookmark data: the BookMarkList the client's
 * AccountScreen.parseBookmarks reads (tag 0, a list of structs with 0 id, 1 title, 2 address,
 * 3 position, 4 type: 0 for the folder entry that comes first, 1 for each bookmark), with the
 * content type TYPE, which the engine stand-in sends on as a part of code 4 instead of a page.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ByteStream;

final class BookmarkService {

    static final String TYPE = "application/x-bookmark-list";

    private BookmarkService() {
    }

    static TestSite.Result answer(File root, URI uri) throws IOException {
        String name = null;
        String url = null;
        boolean copy = false;
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8");
            if (key.equals("name")) {
                name = value;
            } else if (key.equals("url")) {
                url = value;
            } else if (key.equals("import")) {
                copy = true;
            }
        }
        List<String[]> marks = new ArrayList<>();
        File[] pages = root.listFiles();
        Arrays.sort(pages == null ? new File[0] : pages);
        Pattern title = Pattern.compile("<title>([^<]*)</title>");
        for (File f : pages == null ? new File[0] : pages) {
            if (f.getName().endsWith(".html")) {
                Matcher m = title.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                marks.add(new String[] {m.find() ? m.group(1) : f.getName(), "http://www.example.com/" + f.getName()});
            }
        }
        String added = "";
        if (name != null && name.length() > 0 && url != null && url.length() > 0) {
            marks.add(new String[] {name, url});
            added = "&name=" + URLEncoder.encode(name, "UTF-8") + "&url=" + URLEncoder.encode(url, "UTF-8");
        }
        if (copy) {
            Vector<Object> list = new Vector<>();
            list.addElement(new StandIn.Fields(1, "Online bookmarks", "", 0, 0));
            for (String[] b : marks) {
                list.addElement(new StandIn.Fields(list.size() + 1, b[0], b[1], 0, 1));
            }
            ByteStream s = new ByteStream();
            s.write(list, 0);
            return new TestSite.Result(200, TYPE, s.toByteArray());
        }
        StringBuilder html = new StringBuilder("<html><head><title>Online bookmarks</title></head><body><h2>Online bookmarks</h2><p>")
                .append(marks.size()).append(" bookmarks on the server:</p><ul>");
        for (String[] b : marks) {
            html.append("<li><a href=\"").append(TestSite.escape(b[1])).append("\">").append(TestSite.escape(b[0])).append("</a></li>");
        }
        return new TestSite.Result(200, "text/html; charset=utf-8", html.append("</ul><p><a href=\"").append(uri.getPath())
                .append("?import=1").append(TestSite.escape(added)).append("\">Copy these to the phone</a></p><form action=\"")
                .append(uri.getPath()).append("\" method=\"get\"><p>Name: <input type=\"text\" name=\"name\"></p>")
                .append("<p>Address: <input type=\"text\" name=\"url\" value=\"http://\"></p>")
                .append("<p><input type=\"submit\" value=\"Add\"></p></form></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
