/*
 * Holds the state of one cached document: its parsed document, title, referrer and key, plus the
 * actions and image-cache keys tied to it. parseEvents walks the document's elements to fill
 * actions and interval, and sets the title if none is set yet. setTitle then announces the title
 * through the controller's dispatcher. linkCachedImages links image-cache entries whose URLs match
 * a request to the group key key#referrer, and unlinkUnusedImages later drops the ones the
 * document no longer references. close cancels every request in requests and releases all linked
 * keys. Most methods assume document has been set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CacheEntry {
    public byte state;
    public Hashtable requests;
    public String token;
    public boolean busy;
    String charset;
    public boolean pending;
    public boolean loaded;
    public DataBlock document;
    public boolean closed;
    public boolean finished;
    public String uri;
    public String referrer;
    public String key;
    public Vector actions;
    /**
     * Set at construction, and again by renew, to the current time plus Constants.ENTRY_LIFETIME
     * milliseconds.
     */
    protected long expiryTime;
    public boolean stopped;
    /**
     * Keys of image-cache entries that linkCachedImages linked to this entry's group key; emptied
     * by releaseKeys and unlinkUnusedImages.
     */
    private Vector linkedKeys;
    public String content;
    public int interval;
    public int count;
    public String title;
    /**
     * Absolute address of the next-page link the decoder found; the loader submits it once the
     * entry has stopped.
     */
    public String nextPageUrl;

    public CacheEntry() {
        // state starts at -1, and token gets a fresh value from ByteUtil.newToken that setTitle
        // sends with every title message.
        this.state = -1;
        this.requests = new Hashtable(8);
        this.linkedKeys = new Vector();
        this.actions = new Vector();
        this.token = ByteUtil.newToken();
        this.expiryTime = System.currentTimeMillis() + Constants.ENTRY_LIFETIME;
    }

    public final boolean getStopped() {
        return this.stopped;
    }

    /**
     * Only the first call has any effect: it sets stopped and finished together, so once stopped
     * is set, finished has been set too.
     */
    public final void stop(boolean value) {
        if (!this.stopped) {
            this.stopped = true;
            if (this.stopped) {
                this.finished = true;
            }

        }
    }

    public final void setTitle(String text) {
        // Null or empty text is ignored, but a string of only spaces passes this check and is
        // stored as an empty title after trimming; document must be non-null here.
        if (text != null && text.length() != 0) {
            text = text.trim();
            this.document.name = text;
            this.title = text;
            Vector args = new Vector(2);
            args.addElement(text);
            args.addElement(this.referrer);
            // Posts message 513 with this entry's key and token, carrying the trimmed title and
            // then the referrer.
            CacheController.getInstance().dispatcher.postMessage(513, this.key, this.token, args, 5);
        }
    }

    /**
     * Pushes the expiry back by a full Constants.ENTRY_LIFETIME from now, as when a transfer
     * finishes.
     */
    public final void renew() {
        this.expiryTime = System.currentTimeMillis() + Constants.ENTRY_LIFETIME;
    }

    public final void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public final void close() {
        this.closed = true;
        // Cancels every request held in requests before dropping actions and releasing the linked
        // cache keys.
        if (this.requests != null) {
            Enumeration elements = this.requests.elements();

            while(elements.hasMoreElements()) {
                ((HttpMessage)elements.nextElement()).cancel();
            }
        }

        if (this.actions != null) {
            this.actions.removeAllElements();
        }

        this.releaseKeys();
    }

    public final void parseEvents() {
        // Does nothing until document and its elements are set. Elements are read in order, so a
        // later type 103 element overwrites interval, and the first type 95 element with a
        // non-empty attribute 156 sets the title unless one is already set.
        if (this.document != null && this.document.elements != null) {
            for(int index = 0; index < this.document.elements.size(); ++index) {
                String value = null;
                Element element = (Element)this.document.elements.get(index);
                int type = element.getInt((short)12);
                // Only tag 8 elements are handled, and attribute 12 selects the case: 100 is an
                // event, 95 a link and 103 sets interval.
                switch(element.tag) {
                    case 8:
                        if (type == 100) {
                            if ((value = element.getString((short)157)) != null) {
                                Tag event = new Tag();
                                // Event names match case-insensitively after trimming, so "OnTimer
                                // " gives kind 1.
                                if ((value = value.trim()).equalsIgnoreCase("ontimer")) {
                                    event.kind = 1;
                                } else if (value.equalsIgnoreCase("onenterforward")) {
                                    event.kind = 2;
                                } else if (value.equalsIgnoreCase("onenterbackward")) {
                                    event.kind = 3;
                                    // break leaves the switch, not the loop, so a kind 3 or kind 4
                                    // event is dropped without being added to actions; for
                                    // example, "onenterbackward" never reaches the task lookup.
                                    break;
                                } else {
                                    event.kind = 4;
                                    break;
                                }

                                // only timer and forward events are bound to a task
                                int taskIndex;
                                // Integer.MIN_VALUE from attribute 201 means no task index. The
                                // event is kept only when a form in document.forms has that index and a
                                // non-null action, and the search stops at the first index match
                                // even if that form's action is null.
                                if ((taskIndex = element.getInt((short)201)) != Integer.MIN_VALUE && this.document.forms != null) {
                                    for(int i = 0; i < this.document.forms.size(); ++i) {
                                        MultipartForm form;
                                        if (taskIndex == (form = (MultipartForm)this.document.forms.get(i)).index) {
                                            event.flags = 1;
                                            if (form.action != null) {
                                                event.url = form.action;
                                                this.actions.addElement(event);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (type == 95) {
                            HtmlLink link = new HtmlLink();
                            String linkTitle = element.getString((short)156);
                            if (this.title == null || this.title.length() == 0) {
                                this.setTitle(linkTitle);
                            }

                            link.title = element.getString((short)184);
                            link.href = element.getString((short)198);
                            link.target = element.getString((short)197);
                            element.getBoolean((short)170);
                            element.getBoolean((short)174);
                            this.actions.addElement(link);
                        } else if (type == 103) {
                            String text = element.getString((short)160).trim();
                            // Attribute 160 is trimmed and parsed as a decimal int; a non-numeric
                            // value throws NumberFormatException out of parseEvents, and the
                            // remaining elements are not read.
                            this.interval = Integer.parseInt(text);
                        }
                }
            }

        }
    }

    /**
     * Removes each linked key from the image cache under the group key key#referrer, then forgets
     * them all; linkCachedImages calls this first, so only the newest request's matches stay
     * linked.
     */
    private void releaseKeys() {
        CacheController controller = CacheController.getInstance();
        RecordBackedCache cache = controller.store.imageCache;

        for(int i = 0; i < this.linkedKeys.size(); ++i) {
            cache.removeEntries(buildKey(this.key, this.referrer, null), (String)this.linkedKeys.elementAt(i));
        }

        this.linkedKeys.removeAllElements();
    }

    public final synchronized void linkCachedImages(HttpMessage request) {
        CacheController controller = CacheController.getInstance();
        RecordBackedCache cache = controller.store.imageCache;
        // URLs are compared after UrlUtil.normalize and without regard to case, so two spellings
        // that normalize alike will match.
        String url = UrlUtil.normalize(request.url);
        this.releaseKeys();
        // Each matched entry's checksum is appended to the request's own extraValues in cache
        // enumeration order, so that vector must be non-null whenever a match occurs.
        Vector checksums = request.extraValues;
        Enumeration entries;
        if ((entries = cache.getEntries()) != null) {
            while(entries.hasMoreElements()) {
                UrlUtil entry;
                if ((entry = (UrlUtil)entries.nextElement()).urls != null) {
                    for(int i = 0; i < entry.urls.size(); ++i) {
                        String candidate;
                        if ((candidate = UrlUtil.normalize((String)entry.urls.elementAt(i))) != null && candidate.equalsIgnoreCase(url)) {
                            this.linkedKeys.addElement(entry.key);
                            cache.addGroupKey(buildKey(this.key, this.referrer, null), entry.key);
                            checksums.addElement(new Short(entry.tag));
                            // An entry is linked at most once, even if several of its URLs match.
                            break;
                        }
                    }
                }
            }
        }
    }

    public final synchronized void unlinkUnusedImages() {
        if (this.linkedKeys != null && this.linkedKeys.size() > 0) {
            // referenced[i] marks linkedKeys[i] as still used by a tag 36 element whose attribute
            // 148 equals that key; if a key appears twice, indexOf marks only its first copy.
            boolean[] referenced = new boolean[this.linkedKeys.size()];

            int i;
            Element element;
            String value;
            for(i = 0; i < this.document.elements.size(); ++i) {
                if ((element = (Element)this.document.elements.get(i)).tag == 36 && (value = element.getString((short)148)) != null && value.length() > 0 && this.linkedKeys.contains(value)) {
                    referenced[this.linkedKeys.indexOf(value)] = true;
                }
            }

            String groupKey = buildKey(this.key, this.referrer, null);
            RecordBackedCache cache = CacheController.getInstance().store.imageCache;

            for(i = 0; i < this.linkedKeys.size(); ++i) {
                if (!referenced[i]) {
                    cache.removeEntries(groupKey, (String)this.linkedKeys.elementAt(i));
                }
            }

            // All keys are forgotten, including referenced ones, which stay in the cache but will
            // not be removed by a later releaseKeys.
            this.linkedKeys.removeAllElements();
        }

    }

    /**
     * Joins base and suffix with '#', adding the hash code of the bytes' string form when data is
     * non-empty; a null base becomes empty and a null suffix is written as "null". For example,
     * buildKey("k", "r", null) gives "k#r" and buildKey(null, null, null) gives "#null".
     */
    public static String buildKey(String base, String suffix, byte[] data) {
        if (base == null) {
            base = "";
        }

        StringBuffer buffer = new StringBuffer(200);
        if (data != null && data.length > 0) {
            int hash = ByteUtil.decodeString(data).hashCode();
            buffer.append(String.valueOf(base)).append('#').append(suffix).append('#').append(hash);
        } else {
            buffer.append(String.valueOf(base)).append('#').append(suffix);
        }

        return buffer.toString();
    }
}
