/*
 * Keeps one shared index of cached entries grouped by a string key, each group a Vector with the
 * most recent entry first. It mirrors removals into two RecordBackedCache stores, one for images and
 * one for pages. put moves or inserts an entry at the front of its group, and it evicts when the
 * count beyond each group's first entry exceeds maxSize. After removals, flushStores wakes both
 * stores' writer threads.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CacheManager {
    /**
     * Maps a group name to a Vector of UrlUtil, where index 0 holds the entry put most recently.
     */
    private Hashtable entriesByKey = new Hashtable();
    private String currentKey;
    private int entryCount;
    public int maxSize = Settings.pageCacheCapacity;
    public RecordBackedCache imageCache = new RecordBackedCache("IC1", this);
    public RecordBackedCache pageCache = new RecordBackedCache("PC1", this);
    public CacheListener listener;
    /**
     * Maps a group name to the Referer its latest page was requested with.
     */
    private Hashtable referrers = new Hashtable();
    private static CacheManager instance;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Returns false when, after the optional eager eviction, memory is short and entries exist,
     * even if the trimming that follows recovers enough. Evictions are capped at two in total, so
     * aggressive mode leaves room for only one more. Any Throwable, including running out of
     * memory, is swallowed and the result so far is returned.
     */
    public final boolean tryFreeMemory(int minFree, boolean aggressive) {
        boolean freed = true;
        try {
            int evictions = 0;
            if (aggressive) {
                evictLeastRecent();
                ++evictions;
                System.gc();
            }
            if (!ByteUtil.hasEnoughMemory() && this.entryCount > 0) {
                freed = false;
                this.trimExtraEntries();
                boolean evict = true;
                while (evict && !ByteUtil.hasEnoughMemory() && evictions < 2) {
                    evict = this.evictLeastRecent();
                    ++evictions;
                }
            }
        } catch (Throwable ignored) {
        }
        return freed;
    }

    public final synchronized void remove(String group, String name) {
        UrlUtil match = null;
        Vector entries;
        if ((entries = (Vector) this.entriesByKey.get(group)) == null) {
            return;
        }
        for (int i = 0; i < entries.size(); ++i) {
            UrlUtil e;
            // Only the first entry whose name matches is removed, and the group's Vector stays in
            // the table even if it becomes empty.
            if ((e = (UrlUtil) entries.elementAt(i)).name != null && e.name.equals(name)) {
                match = e;
                entries.removeElementAt(i);
                break;
            }
        }
        if (match == null) {
            return;
        }
        this.removeEntry(match);
        flushStores();
    }

    private synchronized void trimExtraEntries() {
        UrlUtil current = null;
        Vector stale = new Vector(1, 1);
        Vector group;
        if ((group = (Vector) this.entriesByKey.get(this.currentKey)) != null && group.size() > 0) {
            current = (UrlUtil) group.elementAt(0);
        }
        Enumeration enumeration = this.entriesByKey.elements();
        while (enumeration.hasMoreElements()) {
            Vector vector;
            // Entries at position Settings.schemaVersion and beyond in each group are gathered;
            // with a value of 2, a group of five contributes its last three.
            if ((vector = (Vector) enumeration.nextElement()).size() > Settings.schemaVersion) {
                for (int j = Settings.schemaVersion; j < vector.size(); ++j) {
                    stale.addElement(vector.elementAt(j));
                }
            }
        }
        int i = 0;
        while (true) {
            if (i >= stale.size()) {
                break;
            }
            UrlUtil entry = (UrlUtil) stale.elementAt(i);
            // Persists the page for each gathered entry if it is still pending, so that
            // ensureRecordId can release its in-memory data.
            this.pageCache.ensureRecordId(entry.key);
            ++i;
        }
        String keepKey = null;
        if (current != null) {
            keepKey = CacheEntry.buildKey(current.group, current.name, null);
        }
        this.imageCache.clearDataExcept(keepKey);
        flushStores();
    }

    private synchronized boolean evictLeastRecent() {
        Vector tails = new Vector(1, 1);
        Enumeration enumeration = this.entriesByKey.elements();
        while (enumeration.hasMoreElements()) {
            Vector v;
            // Groups with a single entry are skipped, so a group's newest entry always survives
            // eviction. The candidate from each other group is its tail, which is the entry put
            // least recently.
            if ((v = (Vector) enumeration.nextElement()).size() > 1) {
                tails.addElement(v.elementAt(v.size() - 1));
            }
        }
        UrlUtil evict = null;
        for (int i = 0; i < tails.size(); ++i) {
            UrlUtil e = (UrlUtil) tails.elementAt(i);
            if (evict == null) {
                evict = e;
            } else if (evict.lastAccess > e.lastAccess) {
                evict = e;
            }
        }
        if (evict != null) {
            if (this.listener != null) {
                this.listener.onEntryEvicted(evict.group, evict.name);
            }

            this.remove(evict.group, evict.name);
        }
        return evict != null;
    }

    public final synchronized void clearGroup(String group) {
        if (group == null) {
            return;
        }
        Vector vec;
        if ((vec = (Vector) this.entriesByKey.get(group)) == null) {
            return;
        }
        int size = vec.size();
        for (int i = 0; i < size; ++i) {
            this.removeEntry((UrlUtil) vec.elementAt(i));
        }
        vec.removeAllElements();
        this.entriesByKey.remove(group);
        // When the last group goes, both stores are cleared with cascade 1, which leaves their
        // writer threads running. Otherwise the stores are flushed only if something was removed.
        if (this.entriesByKey.size() == 0) {
            this.clearAll(1);
        } else if (size > 0) {
            flushStores();
        }
    }

    public final synchronized void setCurrentKey(String key) {
        this.currentKey = key;
    }

    /**
     * Records the Referer of the page being stored for group; a null referer clears the record.
     */
    public final synchronized void setReferrerUrl(String group, String referer) {
        if (referer == null) {
            this.referrers.remove(group);
        } else {
            this.referrers.put(group, referer);
        }
    }

    public final synchronized void put(String group, UrlUtil entry) {
        if (entry == null) {
            return;
        }
        if (this.entriesByKey.containsKey(group)) {
            Vector v = (Vector) this.entriesByKey.get(group);
            boolean newEntry = true;
            for (int i = 0; i < v.size(); ++i) {
                UrlUtil e = (UrlUtil) v.elementAt(i);
                if (entry.name.equals(e.name)) {
                    v.removeElementAt(i);
                    newEntry = false;
                    break;
                }
            }
            if (newEntry) {
                ++this.entryCount;
            }
            v.insertElementAt(entry, 0);
        } else {
            Vector v = new Vector(1, 1);
            v.addElement(entry);
            this.entriesByKey.put(group, v);
            ++this.entryCount;
        }
        // entryCount minus the number of groups counts entries beyond each group's first. With 3
        // groups, maxSize 10 and 15 entries, 15 - 3 - 1 = 11 exceeds 10, so one entry is evicted.
        if (this.entryCount - this.entriesByKey.size() - 1 > this.maxSize) {
            this.evictLeastRecent();
        }
    }

    /**
     * The image store drops this built key as a source from every entry. The page store only looks
     * at the entry stored under entry.key and drops the group as its source.
     */
    private void removeEntry(UrlUtil entry) {
        String key = CacheEntry.buildKey(entry.group, entry.name, null);
        this.imageCache.removeEntries(key, null);
        this.pageCache.removeEntries(entry.group, entry.key);
        --this.entryCount;
    }

    public final void flushStores() {
        this.pageCache.notifyWriter();
        this.imageCache.notifyWriter();
    }

    public final void clearAll(int cascade) {
        if (this.imageCache != null) {
            this.imageCache.clearEntries(cascade);
        }
        if (this.pageCache != null) {
            this.pageCache.clearEntries(cascade);
        }
        // Cascade 1 keeps the caches in use, so their emptied stores are opened again.
        if (cascade == 1 && this.listener != null) {
            this.listener.open();
        }
        this.entryCount = 0;
    }
}
