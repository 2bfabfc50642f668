/*
 * The page view of one tab. It holds the page being shown and the state FormRenderer paints it
 * from (scroll, view size, focus, text selection, visited links, images, the select popup), and
 * answers the keys, pointer and commands its BrowserScreen passes on. load(String) sends a page
 * request through CacheListener under this view's window key and keeps a back/forward history of
 * HttpRequest entries, each with a snapshot of its form values; load(byte[]) decodes a page held
 * in memory. As the ResultListener of its keys it takes the decoded page (event 104), passes
 * progress, title and errors to its Callback, and writes file downloads as their data arrives.
 * kind is 101 while browsing, 102 while a select popup is open and 103 while a text field is
 * edited in place. Page coordinates plus scrollY (never above 0) give view coordinates.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageView implements ResultListener {
    private static int views;

    // What FormRenderer reads.
    public DataBlock page;
    public int scrollY;
    public int viewWidth;
    public int viewHeight;
    public Element focusedItem;
    /**
     * Text selection as block (index in page.elements), run (child index, 0 for a leaf) and
     * character offset; an item of -1 means unset, and only end is set while no anchor is fixed.
     */
    public int startItem = -1;
    public int startPos;
    public int startOffset;
    public int endItem = -1;
    public int endPos;
    public int endOffset;
    /**
     * Visited links, keyed by their Integer position in items.
     */
    public Hashtable markedItems = new Hashtable();
    public Hashtable imageCache = new Hashtable();
    public byte fontIndex;
    public int kind = 101;
    public boolean bufferDirty = true;
    /**
     * The page's focusable elements in document order.
     */
    public Vector items = new Vector();
    /**
     * True while timed refresh (startAutoRefresh) is on; the tab strip shows its icon.
     */
    public boolean autoRefresh;

    // What HttpRequest.applyResponse copies into the history entry that is left.
    public int resultCode;
    public int timeoutMs = -1;
    public Hashtable headers;
    public int sizeLimit = -1;
    public String url;
    public String originalUrl;
    /**
     * The address the loader reports having fetched (event 104's referrer); links resolve
     * against it.
     */
    public String redirectUrl;

    private Callback callback;
    /**
     * Window keys: pages load under key, downloads and transfers under fileKey. The view also
     * listens to the address of the last request it started (urlTag), since progress, 1004 and
     * 1005 are keyed by the request address.
     */
    private String key;
    private String fileKey;
    private String urlTag;
    private String title;
    private String charset;
    private boolean interactive;

    private Vector history = new Vector();
    private int current = -1;
    private HttpRequest pending;
    private int pendingIndex;
    private Hashtable restoreValues;

    private int laidOut;
    private int contentHeight;
    private boolean hasText;

    private Element pressedItem;
    private int downX;
    private int downY;
    private int lastY;
    private boolean dragged;

    private boolean selecting;
    private boolean anchored;
    private int[] cursor = { -1, 0, 0 };
    private int[] anchor = new int[3];

    private boolean promptLogin = true;
    private String[] pendingLogin;

    private Timer refreshTimer;
    private int downloadFd = -1;
    private DataOutputStream downloadOut;
    private String downloadName;
    private ByteArrayOutputStream transferReply;

    public PageView(Callback callback) {
        this.callback = callback;
        key = "page" + (++views);
        fileKey = key + "/file";
        CacheController controller = CacheController.getInstance();
        controller.addListener(key, this);
        controller.addListener(fileKey, this);
        fontIndex = AppConfig.fontIndex;
    }

    // === Size, paint and the renderer's hooks ===

    public void setSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public void resize(int w, int h) {
        setSize(w, h);
        bufferDirty = true;
        scrollTo(scrollY);
        repaint();
    }

    public void paint(Graphics g) {
        if (page == null) {
            // Nothing has arrived yet: an empty view.
            g.setColor(ScreenManager.getTheme().getBackgroundColor());
            g.fillRect(0, 0, viewWidth, viewHeight);
            return;
        }
        // The renderer and its buffer are shared by every view, so they take this view's size.
        FormRenderer renderer = ScreenManager.getRenderer();
        if (renderer.width != viewWidth || renderer.height != viewHeight) {
            renderer.setSize(viewWidth, viewHeight);
        }
        renderer.paintForm(g, this);
    }

    /**
     * Snapshot taken before a paint: scroll, page and element count. The loader thread may change
     * them while painting, and restoreState then asks for a full repaint.
     */
    public int[] saveState() {
        DataBlock block = page;
        return new int[] { scrollY, block == null ? 0 : block.hashCode(), block == null ? 0 : block.elements.size() };
    }

    public void restoreState(int[] state) {
        DataBlock block = page;
        if (state[0] != scrollY || state[1] != (block == null ? 0 : block.hashCode())
                || state[2] != (block == null ? 0 : block.elements.size())) {
            bufferDirty = true;
            repaint();
        }
    }

    /**
     * The layout itself comes with the page; this takes in elements decoded since the last call:
     * focusable ones join items, and the content height and text flag grow.
     */
    public synchronized void layout() {
        if (fontIndex != AppConfig.fontIndex) {
            fontIndex = AppConfig.fontIndex;
            bufferDirty = true;
        }
        if (page == null) {
            return;
        }
        int count = page.elements.size();
        int first = laidOut;
        for (; laidOut < count; laidOut++) {
            Element el = (Element) page.elements.elementAt(laidOut);
            Rect bounds = el.getBounds();
            if (bounds.y + bounds.height > contentHeight) {
                contentHeight = bounds.y + bounds.height;
            }
            if (bounds.width > 0 && bounds.height > 0 && el.isInteractive()) {
                items.addElement(el);
            }
            bufferDirty = true;
        }
        if (!hasText && laidOut > first) {
            hasText = nextRun(first, -1, 1) != null;
        }
        if (page.size > contentHeight) {
            contentHeight = page.size;
        }
    }

    public boolean isSelected(Element el) {
        return el == pressedItem;
    }

    /**
     * Called for images outside the painted area: one already in the image cache is kept in
     * memory so it shows as soon as it scrolls in.
     */
    public void requestImage(String src) {
        if (src != null && !imageCache.containsKey(src)) {
            Image image = CacheListener.getInstance().loadImage(src);
            if (image != null) {
                imageCache.put(src, image);
            }
        }
    }

    /**
     * Page position of a selection point: {x, y, height} of the character offset in the run.
     */
    public int[] positionOf(int item, int pos, int offset) {
        Element run = runElement(item, pos);
        String text = runText(item, pos);
        if (text == null) {
            text = "";
        }
        int end = Math.min(offset, text.length());
        return new int[] { run.left + font().stringWidth(text.substring(0, end)), run.top, run.height };
    }

    public void updateTheme(boolean relayout) {
        fontIndex = AppConfig.fontIndex;
        bufferDirty = true;
        // The engine lays pages out, so a new layout means asking for the page again.
        if (relayout) {
            refresh();
        }
        repaint();
    }

    public void onShow() {
        ScreenManager.setFocused(this);
        CacheController.getInstance().setCurrentUrl(key);
        bufferDirty = true;
        repaint();
    }

    public void onHide() {
        if (ScreenManager.getFocused() == this) {
            ScreenManager.setFocused(null);
        }
    }

    public void recycle() {
        imageCache.clear();
        bufferDirty = true;
    }

    public void release() {
        stop();
        stopTimer();
        CacheController controller = CacheController.getInstance();
        // Each call drops the most recently added of this view's tags.
        int tags = urlTag == null ? 2 : 3;
        while (tags-- > 0) {
            controller.removeListener(this);
        }
        controller.getStore().clearGroup(key);
        imageCache.clear();
        page = null;
        onHide();
    }

    // === Loading and history ===

    public void load(String address) {
        go(new HttpRequest(address, null, "", "GET"), -1, null);
    }

    /**
     * Shows a page held in memory (the home page), with no request and no history. Its title
     * goes out as event 513 from the CacheEntry, and 518 tells the tab the page is complete.
     */
    public void load(byte[] data) {
        DataBlock block = new DataBlock();
        CacheEntry entry = new CacheEntry();
        entry.key = key;
        entry.document = block;
        block.appendData(data);
        new PageDecoder(entry, block, false).parseRecords(block.bytes);
        showDocument(block);
        history.removeAllElements();
        current = -1;
        url = null;
        originalUrl = null;
        redirectUrl = null;
        title = block.name;
        layout();
        callback.onNetworkEvent(518, null);
        callback.refreshDisplay();
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Starts a request. index is the history entry it will show (-1: a new entry after the
     * current one), taken when its page arrives. message is one already prepared (an upload);
     * otherwise one is built from request.
     */
    private void go(HttpRequest request, int index, HttpMessage message) {
        if (current >= 0 && page != null) {
            HttpRequest left = (HttpRequest) history.elementAt(current);
            left.applyResponse(this);
            left.parseValues(page);
        }
        pending = request;
        pendingIndex = index;
        if (message == null) {
            message = new HttpMessage(55, request.url, null);
        }
        message.body = request.body;
        message.method = request.method;
        if (request.contentType != null && request.contentType.length() > 0) {
            message.setHeader("Content-Type", request.contentType);
        }
        if (request.headers != null) {
            Enumeration names = request.headers.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                message.setHeader(name, (String) request.headers.get(name));
            }
        }
        track(request.url);
        // The loader announces the request with 510 (connecting) under key.
        CacheListener.getInstance().load(key, message, true, true);
        if (ScreenManager.getFocused() == this) {
            CacheController.getInstance().setCurrentUrl(key);
        }
    }

    /**
     * Sends a download (kind 56) or transfer (kind 57) under fileKey; startEvent makes the tab's
     * gauge in place of the loader's 510.
     */
    private void transfer(HttpMessage message, int startEvent) {
        track(message.url);
        callback.onNetworkEvent(startEvent, null);
        CacheListener.getInstance().load(fileKey, message, true, false);
    }

    private void track(String address) {
        CacheController controller = CacheController.getInstance();
        if (urlTag != null) {
            // addListener puts a listener's newest tag first and removeListener removes the first.
            controller.removeListener(this);
        }
        urlTag = address;
        controller.addListener(address, this);
    }

    private Hashtable referer() {
        Hashtable table = new Hashtable();
        if (url != null) {
            table.put("Referer", url);
        }
        return table;
    }

    private String resolve(String href) {
        return UrlUtil.resolve(href, redirectUrl != null ? redirectUrl : url);
    }

    /**
     * Back. True when there was an earlier entry to go to.
     */
    public boolean goBack() {
        if (current <= 0) {
            return false;
        }
        go((HttpRequest) history.elementAt(current - 1), current - 1, null);
        return true;
    }

    public boolean canGoBack() {
        return current > 0;
    }

    public boolean hasBackEntry() {
        return canGoBack();
    }

    /**
     * Forward. True when there was a later entry to go to.
     */
    public boolean goForward() {
        if (current >= history.size() - 1) {
            return false;
        }
        go((HttpRequest) history.elementAt(current + 1), current + 1, null);
        return true;
    }

    public boolean canGoForward() {
        return current < history.size() - 1;
    }

    /**
     * Refresh: the current entry is requested again, keeping its form values.
     */
    public void refresh() {
        if (current >= 0) {
            go((HttpRequest) history.elementAt(current), current, null);
        }
    }

    /**
     * Called on the old tab after the focused link was opened in a new one: the link shows as
     * visited.
     */
    public void markFocusVisited() {
        markVisited(focusedItem);
        changed();
    }

    /**
     * Stop: the page load and any download are dropped.
     */
    public void stop() {
        pending = null;
        ResourceCache.instance.deleteEntry(key);
        ResourceCache.instance.deleteEntry(fileKey);
        closeDownload();
    }

    public void share(String text, String address, byte[] data) {
        HttpRequest request;
        if (data == null) {
            String form = "title=" + UrlUtil.encode(text, true) + "&url=" + UrlUtil.encode(address, true);
            request = new HttpRequest(Settings.shareUrl, form.getBytes(), "application/x-www-form-urlencoded", "POST");
        } else {
            request = new HttpRequest(Settings.uploadUrl + "&title=" + UrlUtil.encode(text, true) + "&url="
                    + UrlUtil.encode(address, true), data, "application/octet-stream", "POST");
        }
        go(request, -1, null);
    }

    public void sendRequest(HttpMessage request) {
        HttpMessage message = new HttpMessage(57, request.url, request.body);
        message.method = request.method;
        transfer(message, 710);
    }

    public void openFile(String address, String path) {
        closeDownload();
        downloadFd = FileManager.openFileWithMode(path, "", Connector.READ_WRITE);
        downloadOut = FileManager.openOutputStream(downloadFd);
        downloadName = path.substring(path.lastIndexOf('/') + 1);
        if (downloadOut == null) {
            finishDownload(2);
            return;
        }
        transfer(new HttpMessage(56, address, null), 600);
    }

    public void download(String address, String path) {
        openFile(address, path);
    }

    private void finishDownload(int result) {
        String name = downloadName;
        closeDownload();
        callback.showDownloadResult(result, name);
    }

    private void closeDownload() {
        if (downloadFd != -1) {
            FileManager.closeHandle(downloadFd);
        }
        downloadFd = -1;
        downloadOut = null;
    }

    // === Timed refresh ===

    public void startAutoRefresh(int seconds) {
        stopTimer();
        timeoutMs = seconds * 1000;
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            public void run() {
                refresh();
            }
        }, timeoutMs, timeoutMs);
        autoRefresh = true;
        callback.refreshDisplay();
    }

    public void stopAutoRefresh() {
        stopTimer();
        autoRefresh = false;
        timeoutMs = -1;
        callback.refreshDisplay();
    }

    private void stopTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    // === Events from the cache layer ===

    public void onStart(String address) {
        callback.onNetworkEvent(510, null);
    }

    public void onError(String address) {
        // The answer was a file, not a page: the current page stays and the tab offers a save; a
        // tab with no page yet is closed.
        pending = null;
        callback.offerDownload(address);
    }

    public void onDone(String pageTitle, String referrer) {
        callback.addRecent(pageTitle != null ? pageTitle : title, url);
    }

    public void onRequest(String requestKey, String address, String select) {
        load(address);
    }

    public void onEvent(int code, String value, Object section) {
        switch (code) {
            case 101:
                // An image arrived in the cache.
                bufferDirty = true;
                callback.requestDelayedRepaint();
                break;
            case 102:
                writeDownload((ResourceEntry) section);
                break;
            case 104:
                FormDescriptor descriptor = (FormDescriptor) section;
                if (descriptor.state == 4) {
                    // Bookmark data (an engine part of code 4), not a page: once complete it is
                    // imported, and the current page stays.
                    if (descriptor.stopped) {
                        pending = null;
                        callback.importBookmarks(descriptor.document.bytes);
                    }
                    break;
                }
                if (descriptor.document != page) {
                    accept(descriptor.uri);
                    showDocument(descriptor.document);
                }
                if (descriptor.title != null) {
                    title = descriptor.title;
                }
                redirectUrl = descriptor.referrer;
                resultCode = descriptor.state;
                charset = descriptor.charset;
                layout();
                sizeLimit = page.bytes == null ? 0 : page.bytes.length;
                if (descriptor.stopped && restoreValues != null) {
                    restore(restoreValues);
                    restoreValues = null;
                }
                callback.refreshDisplay();
                break;
            case 105:
                // The answer of a transfer (sendRequest); shown as text once complete.
                ResourceEntry part = (ResourceEntry) section;
                if (transferReply == null) {
                    transferReply = new ByteArrayOutputStream();
                }
                if (part.data != null) {
                    transferReply.write(part.data, 0, part.data.length);
                }
                if (part.lastPart) {
                    byte[] reply = transferReply.toByteArray();
                    transferReply = null;
                    try {
                        callback.showMessage(new String(reply, "UTF-8"));
                    } catch (IOException e) {
                        callback.showMessage(new String(reply));
                    }
                }
                break;
        }
    }

    public void onList(int code, Vector params) {
        if (code == 513 && params != null) {
            title = (String) params.elementAt(0);
        }
        callback.onNetworkEvent(code, params);
    }

    public void onMessage(int code, String value, String extra) {
        if (code == 5013 || code == 5014) {
            // The page load failed; the page shown stays.
            pending = null;
        } else if ((code == 5001 || code == 5002) && downloadOut != null) {
            // A network failure or time-out of the download.
            finishDownload(2);
        }
        callback.onDownloadResult(code, extra);
    }

    private void writeDownload(ResourceEntry part) {
        if (downloadOut == null) {
            return;
        }
        try {
            if (part.data != null) {
                downloadOut.write(part.data);
            }
            if (part.lastPart) {
                finishDownload(0);
            }
        } catch (IOException e) {
            int length = part.data == null ? 0 : part.data.length;
            finishDownload(FileManager.availableSize(downloadFd) < length ? 1 : 2);
        }
    }

    /**
     * A new document arrived: it takes the pending request's place in the history, or, when the
     * loader navigated by itself (a page timer), a new entry for its address.
     */
    private void accept(String address) {
        HttpRequest request = pending;
        int index = pendingIndex;
        pending = null;
        if (request == null) {
            request = new HttpRequest(address, null, "", "GET");
            index = -1;
        }
        if (index < 0) {
            history.setSize(current + 1);
            history.addElement(request);
            current = history.size() - 1;
        } else {
            current = index;
        }
        url = request.url;
        originalUrl = request.originalUrl;
        headers = request.headers;
        restoreValues = request.parsedValues;
    }

    private synchronized void showDocument(DataBlock block) {
        page = block;
        laidOut = 0;
        contentHeight = 0;
        hasText = false;
        items = new Vector();
        markedItems = new Hashtable();
        imageCache = new Hashtable();
        scrollY = 0;
        focusedItem = null;
        pressedItem = null;
        kind = 101;
        promptLogin = true;
        if (selecting) {
            callback.endSelection();
            stopSelectMode();
        }
        bufferDirty = true;
    }

    /**
     * Puts back the form values HttpRequest.parseValues took when the page was left.
     */
    private void restore(Hashtable values) {
        Enumeration keys = values.keys();
        while (keys.hasMoreElements()) {
            Integer index = (Integer) keys.nextElement();
            Object value = values.get(index);
            if (index.intValue() >= page.elements.size()) {
                continue;
            }
            Object el = page.elements.elementAt(index.intValue());
            if (el instanceof SelectField && value instanceof Integer) {
                SelectField select = (SelectField) el;
                select.chosenIndex = ((Integer) value).intValue();
            } else if (el instanceof FormField && value instanceof Boolean) {
                ((FormField) el).selected = ((Boolean) value).booleanValue();
            } else if (el instanceof FormField && value instanceof String) {
                ((FormField) el).value = (String) value;
            }
        }
        bufferDirty = true;
    }

    // === Page facts ===

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getOriginUrl() {
        return originalUrl;
    }

    public boolean hasContent() {
        return hasText;
    }

    /**
     * The page's text (copied by command 30).
     */
    public String getPageText() {
        int[] first = nextRun(-1, 0, 1);
        if (page == null || first == null) {
            return "";
        }
        int[] last = nextRun(page.elements.size(), 0, -1);
        return textBetween(new int[] { first[0], first[1], 0 }, new int[] { last[0], last[1], Integer.MAX_VALUE });
    }

    /**
     * The page's address (copied by command 31).
     */
    public String getAddress() {
        return url;
    }

    public PageEntry getCurrentEntry() {
        Element el = focusedItem;
        if (el == null || el instanceof SelectField) {
            return null;
        }
        PageEntry entry = new PageEntry();
        if (el instanceof FormField) {
            FormField field = (FormField) el;
            if (field.type == 0) {
                entry.type = 4;
            } else if (field.type == 1) {
                entry.type = 5;
            } else if (field.type == 12) {
                entry.type = 6;
            } else {
                return null;
            }
            entry.text = field.value;
        } else {
            String href = el.getString((short) 110);
            entry.linkUrl = href == null ? null : resolve(href);
            if (el.tag == 36) {
                entry.type = 2;
                entry.text = el.getString((short) 72);
                entry.imageUrl = el.getString((short) 148);
                entry.body = entry.imageUrl == null ? null : ScreenManager.readBytes(entry.imageUrl);
                entry.fileSize = entry.body == null ? 0 : entry.body.length;
            } else {
                entry.type = 1;
                entry.text = blockText(page.elements.indexOf(el));
            }
        }
        Rect bounds = el.getBounds();
        entry.x = bounds.x;
        entry.y = bounds.y + scrollY;
        entry.w = bounds.width;
        entry.h = bounds.height;
        return entry;
    }

    // === Focus and scrolling ===

    private Font font() {
        return AppConfig.getFontForIndex(fontIndex);
    }

    private int step() {
        return viewHeight / 3;
    }

    private boolean onScreen(Element el) {
        Rect bounds = el.getBounds();
        return bounds.y < -scrollY + viewHeight && bounds.y + bounds.height > -scrollY;
    }

    /**
     * The next focusable item from the focus in direction dir; without a focus, the first one
     * showing (dir 1) or the last one showing (dir -1). -1 when there is none.
     */
    private int nextItem(int dir) {
        int count = items.size();
        int index = focusedItem == null ? -1 : items.indexOf(focusedItem);
        if (index >= 0) {
            index += dir;
            return index >= 0 && index < count ? index : -1;
        }
        for (int i = dir > 0 ? 0 : count - 1; i >= 0 && i < count; i += dir) {
            Rect bounds = ((Element) items.elementAt(i)).getBounds();
            if (dir > 0 ? bounds.y + bounds.height > -scrollY : bounds.y < -scrollY + viewHeight) {
                return i;
            }
        }
        return -1;
    }

    private void focus(int index) {
        focusedItem = (Element) items.elementAt(index);
        scrollIntoView(focusedItem);
        repaint();
    }

    private void focusFirstVisible() {
        focusedItem = null;
        for (int i = 0; i < items.size(); i++) {
            if (onScreen((Element) items.elementAt(i))) {
                focusedItem = (Element) items.elementAt(i);
                break;
            }
        }
        repaint();
    }

    /**
     * Moves the view to y (clamped to the page); true when it moved.
     */
    private boolean scrollTo(int y) {
        int min = Math.min(0, viewHeight - contentHeight);
        if (y < min) {
            y = min;
        }
        if (y > 0) {
            y = 0;
        }
        if (y == scrollY) {
            return false;
        }
        // Only the view on screen owns the shared buffer, which shifts by the same amount.
        if (ScreenManager.getFocused() == this) {
            ScreenManager.getRenderer().scroll(scrollY - y);
        }
        scrollY = y;
        repaint();
        return true;
    }

    private void scrollIntoView(Element el) {
        Rect bounds = el.getBounds();
        if (bounds.y + scrollY < 0 || bounds.height > viewHeight) {
            scrollTo(-bounds.y);
        } else if (bounds.y + bounds.height + scrollY > viewHeight) {
            scrollTo(viewHeight - bounds.y - bounds.height);
        }
    }

    /**
     * Next link (command 26).
     */
    public int focusNext() {
        int index = nextItem(1);
        if (index >= 0) {
            focus(index);
        }
        return index;
    }

    /**
     * Previous link (command 25).
     */
    public int focusPrevious() {
        int index = nextItem(-1);
        if (index >= 0) {
            focus(index);
        }
        return index;
    }

    /**
     * Down: focus the next item if it is within a step below the view, else scroll a step.
     */
    public int stepDown() {
        int index = nextItem(1);
        if (index >= 0 && ((Element) items.elementAt(index)).getBounds().y < -scrollY + viewHeight + step()) {
            focus(index);
            return index;
        }
        if (scrollTo(scrollY - step())) {
            if (focusedItem != null && !onScreen(focusedItem)) {
                focusedItem = null;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Up: the counterpart of stepDown. At the top with nothing above, the tab strip takes the
     * keys (strip mode).
     */
    public int stepUp() {
        int index = nextItem(-1);
        if (index >= 0) {
            Rect bounds = ((Element) items.elementAt(index)).getBounds();
            if (bounds.y + bounds.height > -scrollY - step()) {
                focus(index);
                return index;
            }
        }
        if (scrollTo(scrollY + step())) {
            if (focusedItem != null && !onScreen(focusedItem)) {
                focusedItem = null;
            }
            return 0;
        }
        callback.enterStripMode();
        return -1;
    }

    /**
     * Page down (command 19).
     */
    public int pageDown() {
        if (scrollTo(scrollY - viewHeight + font().getHeight())) {
            focusFirstVisible();
            return 0;
        }
        return -1;
    }

    /**
     * Page up (command 20).
     */
    public int pageUp() {
        if (scrollTo(scrollY + viewHeight - font().getHeight())) {
            focusFirstVisible();
            return 0;
        }
        return -1;
    }

    /**
     * To the top of the page (command 22).
     */
    public void scrollToTop() {
        scrollTo(0);
        focusFirstVisible();
    }

    /**
     * To the bottom of the page (command 21).
     */
    public void scrollToBottom() {
        scrollTo(viewHeight - contentHeight);
        focusFirstVisible();
    }

    // === Activating elements ===

    /**
     * FIRE in browsing mode: acts on the focused element (follow, edit, toggle, open the popup,
     * submit). True when something was done.
     */
    public boolean activateFocus() {
        return focusedItem != null && activate(focusedItem, false);
    }

    private boolean activate(Element el, boolean touch) {
        if (el instanceof SelectField) {
            SelectField select = (SelectField) el;
            if (select.options.size() == 0) {
                return false;
            }
            select.highlightedIndex = select.chosenIndex;
            keepRowVisible(select);
            kind = 102;
            callback.refreshDisplay();
            return true;
        }
        if (!(el instanceof FormField)) {
            return follow(el);
        }
        FormField field = (FormField) el;
        switch (field.type) {
            case 0:
            case 1:
            case 12:
                edit(field, touch);
                return true;
            case 2:
                callback.showFileBrowser();
                return true;
            case 3:
                field.selected = !field.selected;
                changed();
                return true;
            case 4:
                if (field.form != null) {
                    field.form.selectField(field);
                } else {
                    field.selected = true;
                }
                changed();
                return true;
            case 5:
            case 6:
            case 7:
                return submit(field);
            case 8:
                if (field.form != null) {
                    field.form.applyDefaults();
                    changed();
                }
                return true;
            case 10:
                callback.showAddressInput();
                return true;
            case 11:
                callback.showAddressForm();
                return true;
        }
        return false;
    }

    /**
     * Links open in this view with a history entry; on the home view (setInteractive) they open in
     * a new tab. tel: and wtai call links go to the phone prompt; a link of any other scheme but
     * http and https (mailto:, sms:, ...) is offered to the phone's own applications.
     */
    private boolean follow(Element el) {
        String href = el.getString((short) 110);
        if (href == null || href.length() == 0) {
            return false;
        }
        String target = resolve(href);
        markVisited(el);
        changed();
        String lower = target.toLowerCase();
        if (lower.startsWith("tel:")) {
            callback.showPhonePrompt(target.substring(4));
            return true;
        }
        if (lower.startsWith("wtai://wp/mc;")) {
            callback.showPhonePrompt(target.substring(13));
            return true;
        }
        if (lower.indexOf(':') > 0 && !lower.startsWith("http:") && !lower.startsWith("https:")) {
            callback.showPlatformPrompt(target);
            return true;
        }
        if (interactive) {
            return callback.openInNewTab(target);
        }
        HttpRequest request = new HttpRequest(target, null, "", "GET");
        request.headers = referer();
        go(request, -1, null);
        return true;
    }

    private void markVisited(Element el) {
        int index = items.indexOf(el);
        if (index >= 0) {
            markedItems.put(new Integer(index), el);
        }
    }

    /**
     * GET forms (method 1) add the query to the action; others post a multipart body.
     * Submitting a login form may ask whether to keep the login as a profile.
     */
    private boolean submit(FormField field) {
        MultipartForm form = field.form;
        String action = form == null ? null : form.action == null ? url : resolve(form.action);
        if (action == null) {
            return false;
        }
        HttpRequest request;
        HttpMessage message = null;
        if (form.method == 1) {
            String query = form.toQueryString(field, form.charset != null ? form.charset : charset);
            request = new HttpRequest(action + (action.indexOf('?') < 0 ? "?" : "&") + query, null, "", "GET");
        } else {
            message = new HttpMessage(55, action, null);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (form.writeTo(message, body, field) != 1) {
                callback.showNotice("The file to upload cannot be read.");
                return true;
            }
            request = new HttpRequest(action, body.toByteArray(), "multipart/form-data; boundary=" + form.boundary.substring(2), "POST");
        }
        request.headers = referer();
        FormField[] login = findLogin();
        if (login != null && login[1].form == form && promptLogin && login[1].value != null
                && login[1].value.length() > 0 && callback.offerSaveLogin(login[0].value, login[1].value)) {
            pendingLogin = new String[] { login[0].value, login[1].value };
        }
        go(request, -1, message);
        return true;
    }

    // === Text fields ===

    private FormField editableFocus() {
        if (focusedItem instanceof FormField) {
            FormField field = (FormField) focusedItem;
            if (field.type == 0 || field.type == 1 || field.type == 12) {
                return field;
            }
        }
        return null;
    }

    /**
     * A login field first offers the stored profiles (when the tab shows that popup). Otherwise
     * a tap opens the native editor and FIRE edits in place (kind 103).
     */
    private void edit(FormField field, boolean touch) {
        FormField[] login = findLogin();
        if (login != null && (field == login[0] || field == login[1]) && callback.showProfileMenu()) {
            return;
        }
        if (touch) {
            showEditor(field);
            return;
        }
        kind = 103;
        field.editing = true;
        field.caret = field.value == null ? 0 : field.value.length();
        changed();
        callback.refreshDisplay();
    }

    private void showEditor(FormField field) {
        int max = 0;
        try {
            max = Integer.parseInt(field.getString((short) 123));
        } catch (Exception e) {
        }
        callback.showTextInput(field.label != null ? field.label : field.name, field.value, field.type == 1, field.pattern, max);
    }

    /**
     * From the profile popup: edit the focused field by hand after all.
     */
    public void editField() {
        FormField field = editableFocus();
        if (field != null) {
            showEditor(field);
        }
    }

    /**
     * Kind 103: a character key is typed at the caret, LEFT and RIGHT move the caret, any other
     * key opens the native editor.
     */
    public void handleKey(int keyCode, int gameAction) {
        FormField field = editableFocus();
        if (field == null) {
            endEdit();
            return;
        }
        String value = field.value == null ? "" : field.value;
        int caret = Math.min(field.caret, value.length());
        if (keyCode >= 32) {
            field.setValue(value.substring(0, caret) + (char) keyCode + value.substring(caret));
            if (field.value != null && field.value.length() > value.length()) {
                caret++;
            }
        } else if (gameAction == Canvas.LEFT) {
            caret = Math.max(0, caret - 1);
        } else if (gameAction == Canvas.RIGHT) {
            caret = Math.min(value.length(), caret + 1);
        } else {
            showEditor(field);
            return;
        }
        field.caret = caret;
        changed();
    }

    /**
     * Kind 103, Clear: deletes the character before the caret.
     */
    public void deleteChar() {
        FormField field = editableFocus();
        if (field != null && field.value != null && field.caret > 0) {
            int caret = Math.min(field.caret, field.value.length());
            field.value = field.value.substring(0, caret - 1) + field.value.substring(caret);
            field.caret = caret - 1;
            changed();
        }
    }

    /**
     * Kind 103, OK: editing ends.
     */
    public void endEdit() {
        FormField field = editableFocus();
        if (field != null) {
            field.editing = false;
        }
        kind = 101;
        changed();
        callback.refreshDisplay();
    }

    /**
     * The text from the native editor (or a paste) replaces the focused field's value.
     */
    public void insertText(String text) {
        FormField field = editableFocus();
        if (field == null) {
            return;
        }
        field.setValue(text);
        field.caret = field.value == null ? 0 : field.value.length();
        if (kind == 103) {
            endEdit();
        } else {
            changed();
        }
    }

    /**
     * The focused field's value, to which a paste appends the clipboard text; null without a field or clipboard.
     */
    public String getEditableText() {
        FormField field = editableFocus();
        if (field == null || !Capabilities.hasClipboard()) {
            return null;
        }
        return field.value == null ? "" : field.value;
    }

    /**
     * The file chosen in the file browser goes into the focused upload field.
     */
    public void setUploadFile(String fileUrl) {
        if (focusedItem instanceof FormField && ((FormField) focusedItem).type == 2) {
            ((FormField) focusedItem).value = fileUrl;
            changed();
        }
    }

    // === Select popup (kind 102) ===

    private SelectField popupField() {
        return focusedItem instanceof SelectField ? (SelectField) focusedItem : null;
    }

    private void keepRowVisible(SelectField select) {
        if (select.highlightedIndex < select.scrollTop) {
            select.scrollTop = select.highlightedIndex;
        } else if (select.highlightedIndex >= select.scrollTop + select.rowCount) {
            select.scrollTop = select.highlightedIndex - select.rowCount + 1;
        }
    }

    /**
     * UP and DOWN move the highlight over the options, passing group rows.
     */
    public void handlePopupKey(int gameAction) {
        SelectField select = popupField();
        int dir = gameAction == Canvas.UP ? -1 : gameAction == Canvas.DOWN ? 1 : 0;
        if (select == null || dir == 0) {
            return;
        }
        int i = select.highlightedIndex + dir;
        while (i >= 0 && i < select.options.size() && !(select.options.elementAt(i) instanceof SelectOption)) {
            i += dir;
        }
        if (i >= 0 && i < select.options.size()) {
            select.highlightedIndex = i;
            keepRowVisible(select);
            repaint();
        }
    }

    /**
     * Select: a single select takes the highlighted option and closes; a multiple one toggles it
     * and stays open.
     */
    public void selectOption() {
        SelectField select = popupField();
        if (select != null && select.highlightedIndex < select.options.size()
                && select.options.elementAt(select.highlightedIndex) instanceof SelectOption) {
            if (select.multiple) {
                SelectOption option = (SelectOption) select.options.elementAt(select.highlightedIndex);
                option.selected = !option.selected;
                changed();
                return;
            }
            select.chosenIndex = select.highlightedIndex;
        }
        closePopup();
    }

    /**
     * Cancel: the popup closes as it is.
     */
    public void closePopup() {
        kind = 101;
        changed();
        callback.refreshDisplay();
    }

    private void tapPopup(int x, int y) {
        SelectField select = popupField();
        Rect box = select == null ? null : select.listBounds;
        if (box != null && box.contains(x, y)) {
            // The rows as FormRenderer.paintDropdown lays them out.
            int rowHeight = font().getHeight() + ScreenManager.getTheme().getPadding();
            int rows = Math.min(select.options.size(), select.rowCount);
            int top = box.y + (box.height - rows * rowHeight) / 2;
            int row = y < top ? -1 : (y - top) / rowHeight;
            if (row >= 0 && row < rows && select.scrollTop + row < select.options.size()) {
                select.highlightedIndex = select.scrollTop + row;
                selectOption();
            }
            return;
        }
        closePopup();
    }

    // === Pointer ===

    private Element itemAt(int x, int y) {
        for (int i = 0; i < items.size(); i++) {
            Element el = (Element) items.elementAt(i);
            if (el.getBounds().contains(x, y)) {
                return el;
            }
        }
        return null;
    }

    public boolean onPointerDown(int x, int y) {
        downX = x;
        downY = y;
        lastY = y;
        dragged = false;
        if (kind == 102) {
            tapPopup(x, y - scrollY);
            return true;
        }
        if (kind == 103) {
            endEdit();
        }
        if (selecting) {
            int[] hit = runAt(x, y - scrollY);
            if (hit != null) {
                cursor = hit;
                updateSelection();
            }
            return true;
        }
        pressedItem = itemAt(x, y - scrollY);
        if (pressedItem != null) {
            focusedItem = pressedItem;
            changed();
        }
        return true;
    }

    /**
     * A drag scrolls the page; while selecting text it first fixes the start (the tab's capture
     * mode) and then moves the end.
     */
    public boolean onPointerDrag(int x, int y) {
        if (!dragged && Math.abs(x - downX) + Math.abs(y - downY) > 6) {
            dragged = true;
            if (pressedItem != null) {
                pressedItem = null;
                changed();
            }
        }
        if (!dragged || kind == 102) {
            return false;
        }
        if (selecting) {
            int[] hit = runAt(x, y - scrollY);
            if (hit != null) {
                if (!anchored) {
                    callback.startCapture();
                }
                cursor = hit;
                updateSelection();
            }
            return true;
        }
        scrollTo(scrollY + y - lastY);
        lastY = y;
        return true;
    }

    public boolean onPointerUp(int x, int y) {
        Element el = pressedItem;
        if (el == null) {
            return dragged || selecting;
        }
        pressedItem = null;
        changed();
        return itemAt(x, y - scrollY) == el && activate(el, true);
    }

    // === Text selection ===

    /**
     * Text runs are the texts of tag 3 and 49 blocks: their children's, or their own for a leaf.
     */
    private int runCount(int item) {
        if (page == null || item < 0 || item >= page.elements.size()) {
            return 0;
        }
        Element el = (Element) page.elements.elementAt(item);
        return el.children == null ? 1 : el.children.length;
    }

    private Element runElement(int item, int pos) {
        Element el = (Element) page.elements.elementAt(item);
        return el.children == null ? el : el.children[pos];
    }

    private String runText(int item, int pos) {
        if (pos < 0 || pos >= runCount(item)) {
            return null;
        }
        Element el = (Element) page.elements.elementAt(item);
        if (!el.isContainer() || el instanceof FormField) {
            return null;
        }
        return runElement(item, pos).getString((short) 155);
    }

    /**
     * The next run with text after (item, pos) in direction dir, as {item, pos}, or null.
     */
    private int[] nextRun(int item, int pos, int dir) {
        int count = page == null ? 0 : page.elements.size();
        for (;;) {
            pos += dir;
            if (pos < 0 || pos >= runCount(item)) {
                item += dir;
                if (item < 0 || item >= count) {
                    return null;
                }
                pos = dir > 0 ? 0 : runCount(item) - 1;
            }
            if (runText(item, pos) != null) {
                return new int[] { item, pos };
            }
        }
    }

    private int runLength(int[] point) {
        return runText(point[0], point[1]).length();
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Text from point start to point end (ordered); runs of one block are joined as they are,
     * blocks with a line break.
     */
    private String textBetween(int[] start, int[] end) {
        StringBuffer text = new StringBuffer();
        int[] run = { start[0], start[1] };
        for (;;) {
            String runString = runText(run[0], run[1]);
            boolean first = run[0] == start[0] && run[1] == start[1];
            boolean last = run[0] == end[0] && run[1] == end[1];
            int from = first ? Math.min(start[2], runString.length()) : 0;
            int to = last ? Math.min(end[2], runString.length()) : runString.length();
            if (from < to) {
                text.append(runString.substring(from, to));
            }
            int[] next = last ? null : nextRun(run[0], run[1], 1);
            if (next == null) {
                return text.toString();
            }
            if (next[0] != run[0]) {
                text.append('\n');
            }
            run = next;
        }
    }

    /**
     * All the text of one block, or null when it has none.
     */
    private String blockText(int item) {
        int[] first = nextRun(item, -1, 1);
        if (first == null || first[0] != item) {
            return null;
        }
        int[] last = nextRun(item, runCount(item), -1);
        return textBetween(new int[] { item, first[1], 0 }, new int[] { item, last[1], Integer.MAX_VALUE });
    }

    /**
     * The run and character offset under a page point, as {item, pos, offset}, or null.
     */
    private int[] runAt(int x, int y) {
        int[] run = nextRun(-1, 0, 1);
        while (run != null) {
            Element el = runElement(run[0], run[1]);
            if (new Rect(el.left, el.top, el.width, el.height).contains(x, y)) {
                String runString = runText(run[0], run[1]);
                int offset = 0;
                while (offset < runString.length() && el.left + font().stringWidth(runString.substring(0, offset + 1)) <= x) {
                    offset++;
                }
                return new int[] { run[0], run[1], offset };
            }
            run = nextRun(run[0], run[1], 1);
        }
        return null;
    }

    private void updateSelection() {
        startItem = -1;
        endItem = -1;
        if (selecting && cursor[0] >= 0) {
            int[] end = cursor;
            if (anchored) {
                int[] start = compare(anchor, cursor) <= 0 ? anchor : cursor;
                end = start == anchor ? cursor : anchor;
                startItem = start[0];
                startPos = start[1];
                startOffset = start[2];
            }
            endItem = end[0];
            endPos = end[1];
            endOffset = end[2];
            scrollIntoView(runElement(cursor[0], cursor[1]));
        }
        changed();
    }

    /**
     * Text selection begins with a cursor at the first text showing.
     */
    public void startRegionSelect() {
        selecting = true;
        anchored = false;
        cursor = new int[] { -1, 0, 0 };
        int[] run = nextRun(-1, 0, 1);
        while (run != null) {
            Element el = runElement(run[0], run[1]);
            if (el.top + el.height > -scrollY) {
                cursor = new int[] { run[0], run[1], 0 };
                break;
            }
            run = nextRun(run[0], run[1], 1);
        }
        updateSelection();
    }

    /**
     * The cursor becomes the fixed start; later moves extend the selection.
     */
    public void anchorSelection() {
        anchored = true;
        anchor = new int[] { cursor[0], cursor[1], cursor[2] };
        updateSelection();
    }

    public void stopSelectMode() {
        selecting = false;
        anchored = false;
        updateSelection();
    }

    public String getSelectedText() {
        if (startItem < 0 || endItem < 0) {
            return "";
        }
        return textBetween(new int[] { startItem, startPos, startOffset }, new int[] { endItem, endPos, endOffset });
    }

    /**
     * The selection end's box in view coordinates: {x, y, height}.
     */
    public int[] getSelectionBox() {
        if (endItem < 0) {
            return new int[3];
        }
        int[] box = positionOf(endItem, endPos, endOffset);
        box[1] += scrollY;
        return box;
    }

    private void moveCursor(int dir, boolean line) {
        if (!selecting || cursor[0] < 0) {
            return;
        }
        int length = runLength(cursor);
        if (!line && (dir < 0 ? cursor[2] > 0 : cursor[2] < length)) {
            cursor[2] += dir;
        } else {
            int[] run = nextRun(cursor[0], cursor[1], dir);
            if (run == null) {
                return;
            }
            int offset = line ? cursor[2] : dir < 0 ? Integer.MAX_VALUE : 0;
            cursor = new int[] { run[0], run[1], Math.min(offset, runLength(run)) };
        }
        updateSelection();
    }

    /**
     * Previous character (the LEFT key).
     */
    public void previousChar() {
        moveCursor(-1, false);
    }

    /**
     * Next character (the RIGHT key).
     */
    public void nextChar() {
        moveCursor(1, false);
    }

    /**
     * Previous line (the UP key).
     */
    public void previousLine() {
        moveCursor(-1, true);
    }

    /**
     * Next line (the DOWN key).
     */
    public void nextLine() {
        moveCursor(1, true);
    }

    // === Login forms and profiles ===

    /**
     * The page's login form as {user field, password field}: a password field and the text field
     * before it in the same form. null when there is none.
     */
    private FormField[] findLogin() {
        if (page == null) {
            return null;
        }
        for (int i = 0; i < page.forms.size(); i++) {
            Vector fields = ((MultipartForm) page.forms.elementAt(i)).fields;
            FormField user = null;
            for (int j = 0; j < fields.size(); j++) {
                if (fields.elementAt(j) instanceof FormField) {
                    FormField field = (FormField) fields.elementAt(j);
                    if (field.type == 0) {
                        user = field;
                    } else if (field.type == 1 && user != null) {
                        return new FormField[] { user, field };
                    }
                }
            }
        }
        return null;
    }

    public boolean hasLogin() {
        return findLogin() != null;
    }

    /**
     * {user, password}: the login waiting for the "save as profile?" answer, else what the login
     * form holds now.
     */
    public String[] getLogin() {
        if (pendingLogin != null) {
            return pendingLogin;
        }
        FormField[] login = findLogin();
        return login == null ? new String[2] : new String[] { login[0].value, login[1].value };
    }

    /**
     * Fills the login form with a profile; false when the page has none.
     */
    public boolean fillLogin(String user, String password) {
        FormField[] login = findLogin();
        if (login == null) {
            return false;
        }
        login[0].setValue(user);
        login[1].setValue(password);
        changed();
        return true;
    }

    /**
     * false once the profile question is answered: the pending login is dropped and this page
     * does not ask again.
     */
    public void setLoginPrompt(boolean enabled) {
        promptLogin = enabled;
        if (!enabled) {
            pendingLogin = null;
        }
    }

    // === Repaint ===

    private void repaint() {
        callback.repaintRegion(0, 0, viewWidth, viewHeight);
    }

    /**
     * Something drawn into the buffer changed, so all of it is drawn again.
     */
    private void changed() {
        bufferDirty = true;
        repaint();
    }
}
