/*
 * Caches UrlUtil entries in a Hashtable keyed by string and can move each entry's bytes into a
 * RecordStore, keeping only a record id in memory and reloading the bytes on access. An entry is
 * pending while its bytes live only in memory, and it is persisted once writeRecord gives it a
 * record id, after which its in-memory data is released. Each entry keeps a list of sources and is
 * dropped only when its last source goes. storeLock serializes record store calls, and a
 * CacheSyncThread waiting on writeMonitor checks free space whenever notifyWriter is called.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RecordBackedCache {
    private Hashtable entries = new Hashtable();
    private RecordStore recordStore;
    private CacheManager manager;
    private String storeName = "cache";
    /**
     * Space that writeRecord may use; it refuses to write when this is 0.
     */
    protected int size;
    private CacheSyncThread syncThread;
    Object writeMonitor = new Object();
    Object storeLock = new Object();
    private static boolean isOpen = false;

    /**
     * closeStore closes and deletes any store of this name first, so each instance starts with no
     * persisted records and recordStore set to null. The sync thread is started last, after the
     * fields it reads are set.
     */
    protected RecordBackedCache(String name, CacheManager cacheManager) {
        this.syncThread = new CacheSyncThread(this);
        this.storeName = name;
        this.manager = cacheManager;
        closeStore();
        this.lockStore();
        this.syncThread.start();
    }

    private static int indexOf(Vector v, String target) {
        int i = 0;
        boolean found = false;
        for (; i < v.size(); ++i) {
            String s = (String) v.elementAt(i);
            if (target.equals(s)) {
                found = true;
                break;
            }
        }
        return found ? i : -1;
    }

    /**
     * When a key is replaced, the new entry takes over the old one's source list and the old
     * record is deleted, so no record is left without an entry. Mode 2 entries are written at once
     * and their data released on success. Other modes, and failed writes, stay pending with their
     * data in memory. Always returns true.
     */
    private synchronized boolean putEntry(String newSource, String key, UrlUtil entry) {
        if (this.entries.containsKey(key)) {
            UrlUtil existing = (UrlUtil) this.entries.get(key);
            if (newSource != null && indexOf(existing.sources, newSource) < 0) {
                existing.sources.addElement(newSource);
            }

            entry.key = key;
            entry.lastAccess = System.currentTimeMillis();
            entry.sources = existing.sources;
            if (existing.recordId >= 0) {
                this.deleteRecord(existing);
            }
        } else {
            entry.sources.addElement(newSource);
            entry.key = key;
            entry.lastAccess = System.currentTimeMillis();
        }

        if (entry.mode == 2) {
            entry.recordId = this.writeRecord(entry);
            if (entry.recordId >= 0) {
                entry.pending = false;
                entry.releaseData();
            } else {
                entry.pending = true;
            }
        } else {
            entry.pending = true;
        }

        this.entries.put(key, entry);
        return true;
    }

    public final synchronized boolean addGroupKey(String source, String groupKey) {
        if (this.entries.containsKey(groupKey)) {
            UrlUtil entry = (UrlUtil) this.entries.get(groupKey);
            entry.lastAccess = System.currentTimeMillis();
            if (source != null) {
                entry.sources.addElement(source);
                return true;
            }
        }
        return false;
    }

    /**
     * Updates lastAccess on every hit. With load set, a persisted entry has its bytes read back
     * from the store and is returned only if that read succeeds. Pending entries need no load
     * because their data is still in memory.
     */
    private synchronized UrlUtil findEntry(String key, boolean load) {
        UrlUtil entry = null;
        if (this.entries.containsKey(key)) {
            entry = (UrlUtil) this.entries.get(key);
            entry.lastAccess = System.currentTimeMillis();
            if (!entry.pending && load && !this.readRecord(entry)) {
                entry = null;
            }
        }
        return entry;
    }

    /**
     * Entries are collected first and removed in a second pass, so the table is never changed
     * while it is being enumerated. With key null, every entry is checked for group as a source.
     */
    public final synchronized void removeEntries(String group, String key) {
        Vector toRemove = new Vector();
        if (key == null) {
            Enumeration enumeration = this.entries.elements();
            while (enumeration.hasMoreElements()) {
                this.collectRemovable(group, (UrlUtil) enumeration.nextElement(), toRemove);
            }
        } else {
            UrlUtil e;
            if ((e = (UrlUtil) this.entries.get(key)) != null) {
                this.collectRemovable(group, e, toRemove);
            }
        }

        int i = 0;
        while (true) {
            if (i >= toRemove.size()) {
                break;
            }
            UrlUtil r = (UrlUtil) toRemove.elementAt(i);
            this.entries.remove(r.key);
            this.deleteRecord(r);
            r.release();
            ++i;
        }
    }

    public final synchronized boolean contains(String key) {
        return this.entries.containsKey(key);
    }

    /**
     * Acts only on a pending entry that has no record; if the store has no room, the entry stays
     * pending and keeps its data.
     */
    public final synchronized void ensureRecordId(String key) {
        UrlUtil entry;
        if (this.entries.containsKey(key) && (entry = (UrlUtil) this.entries.get(key)).pending && entry.recordId < 0) {
            entry.recordId = this.writeRecord(entry);
            if (entry.recordId >= 0) {
                entry.pending = false;
                entry.releaseData();
            }
        }
    }

    /**
     * An entry with no sources is always collected. Otherwise the source is removed, and the entry
     * is collected only if that was its last source; for example, sources [g1, g2] losing g1
     * leaves [g2] and the entry stays.
     */
    private synchronized boolean collectRemovable(String source, UrlUtil entry, Vector removed) {
        if (source == null || entry == null) {
            return false;
        } else {
            Vector sources;
            if ((sources = entry.sources).size() > 0) {
                int idx;
                if ((idx = indexOf(sources, source)) >= 0) {
                    entry.sources.removeElementAt(idx);
                    if (entry.sources.size() <= 0) {
                        removed.addElement(entry);
                    }
                }
            } else {
                removed.addElement(entry);
            }
            return false;
        }
    }

    /**
     * Copied under the instance lock, so clearDataExcept can walk a fixed list while other threads
     * change the table.
     */
    private synchronized Vector snapshotEntries() {
        Vector snapshot = new Vector(this.entries.size());
        Enumeration enumeration = this.entries.elements();
        while (enumeration.hasMoreElements()) {
            snapshot.addElement(enumeration.nextElement());
        }
        return snapshot;
    }

    /**
     * Entries are released, the table is emptied, and the store is closed and deleted; only
     * cascade 2 also stops and drops the sync thread.
     */
    public final synchronized void clearEntries(int cascade) {
        Enumeration enumeration = this.entries.elements();
        while (enumeration.hasMoreElements()) {
            ((UrlUtil) enumeration.nextElement()).release();
        }
        this.entries.clear();
        this.closeStore();
        if (cascade == 2) {
            this.syncThread.stopThread();
            this.syncThread = null;
        }
    }

    // Waits until no other thread holds the store lock.
    private void lockStore() {
        synchronized (this.storeLock) {
        }
    }

    private int getTotalSize() {
        this.updateSize();
        return this.size;
    }

    /**
     * Returns the new record id, or -1 when no space is left beyond the reserve, when the store is
     * not open, or when the write throws. Type 1 entries store value and type 2 entries store
     * data, each as one byte array, and readRecord uses the same mapping to read them back.
     */
    private int writeRecord(UrlUtil entry) {
        this.lockStore();
        if (this.getTotalSize() <= 0) {
            return -1;
        } else {
            int id = -1;
            if (this.recordStore != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(buffer);
                try {
                    if (entry.type == 1) {
                        ByteUtil.writeByteArray(dataOut, entry.value);
                    } else if (entry.type == 2) {
                        ByteUtil.writeByteArray(dataOut, entry.data);
                    }
                    dataOut.flush();
                    byte[] data = buffer.toByteArray();
                    // Only the record store call holds storeLock, so serializing the bytes does
                    // not block other users of the store.
                    synchronized (this.storeLock) {
                        id = this.recordStore.addRecord(data, 0, data.length);
                    }
                    this.updateSize();
                } catch (Exception ex) {
                }
            }
            return id;
        }
    }

    private boolean readRecord(UrlUtil entry) {
        if (entry != null && entry.recordId >= 0) {
            this.lockStore();
            try {
                if (this.recordStore == null) {
                    return false;
                } else {
                    byte[] data;
                    synchronized (this.storeLock) {
                        data = this.recordStore.getRecord(entry.recordId);
                    }
                    DataInputStream in = ByteUtil.createInputStream(data);
                    if (entry.type == 1) {
                        entry.value = ByteUtil.readByteArray(in);
                    } else if (entry.type == 2) {
                        entry.data = ByteUtil.readByteArray(in);
                    }
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    private void deleteRecord(UrlUtil entry) {
        try {
            if (entry == null || entry.recordId < 0) {
                return;
            }
            this.lockStore();
            if (this.recordStore != null) {
                synchronized (this.storeLock) {
                    this.recordStore.deleteRecord(entry.recordId);
                }
                this.updateSize();
            }
        } catch (Exception e) {
        }
    }

    // Free store space, keeping 51200 bytes in reserve.
    private void updateSize() {
        try {
            synchronized (this.storeLock) {
                if (this.recordStore != null) {
                    // With 60000 bytes available this gives 8800; with 40000 it gives 0.
                    this.size = Math.max(0, this.recordStore.getSizeAvailable() - 51200);
                }
            }
        } catch (Exception e) {
            this.size = 0;
        }
    }

    private void closeStore() {
        synchronized (this.storeLock) {
            RecordCache.closeStore(this.recordStore);
            this.recordStore = null;
            RecordCache.deleteStore(this.storeName);
        }
    }

    /**
     * The first lookup only checks that the entry exists, and the second loads its bytes. For a
     * persisted entry the bytes are released after decoding, so only the returned Image stays in
     * memory. Bytes that fail to decode give null.
     */
    public final Image getImage(String key) {
        Image image = null;
        if (this.findEntry(key, false) != null) {
            UrlUtil entry;
            if ((entry = this.findEntry(key, true)) == null) {
                return null;
            }
            byte[] data;
            try {
                if ((data = entry.data) != null && data.length > 0) {
                    image = Image.createImage(data, 0, data.length);
                }
            } catch (Throwable thr) {
            }
            if (!entry.pending && entry.recordId >= 0) {
                entry.releaseData();
            }
        }
        return image;
    }

    public final long getLength(String key) {
        long len = 0L;
        UrlUtil entry;
        if ((entry = this.findEntry(key, true)) != null && entry.data != null) {
            len = entry.data.length;
        }
        return len;
    }

    /**
     * Unlike getImage, this leaves the loaded bytes attached to the entry after the call.
     */
    public final byte[] getBytes(String key) {
        UrlUtil entry;
        if ((entry = this.findEntry(key, true)) != null && entry.data != null) {
            return entry.data;
        }
        return null;
    }

    /**
     * Type 2 entries in mode 2 are written to the store at once by putEntry, so their bytes leave
     * memory when the write succeeds.
     */
    public final UrlUtil createEntry(String source, String key, short checksum, byte[] data) {
        UrlUtil entry = new UrlUtil((byte) 2);
        entry.key = key;
        entry.data = data;
        entry.tag = checksum;
        entry.mode = 2;
        this.putEntry(source, key, entry);
        return entry;
    }

    /**
     * Persists each entry first, then drops the data of every persisted entry unless its sources
     * include keepSource; with null, all persisted entries lose their data. Pending entries keep
     * their data, since it exists nowhere else.
     */
    public final void clearDataExcept(String keepSource) {
        Vector all = this.snapshotEntries();
        int i = 0;
        while (true) {
            if (i >= all.size()) {
                break;
            }
            UrlUtil entry = (UrlUtil) all.elementAt(i);
            this.ensureRecordId(entry.key);
            if (!entry.pending && entry.recordId >= 0) {
                if (keepSource != null) {
                    int j = 0;
                    while (true) {
                        if (j >= entry.sources.size()) {
                            // j is reused as a flag: 0 when keepSource is not among the sources
                            // and 1 when it is. For example, sources [a, b] with keepSource b
                            // gives 1, and the data is kept.
                            j = 0;
                            break;
                        }
                        String s;
                        if ((s = (String) entry.sources.elementAt(j)) != null && s.equals(keepSource)) {
                            j = 1;
                            break;
                        }
                        ++j;
                    }
                    if (j != 0) {
                        ++i;
                        continue;
                    }
                }
                entry.data = null;
            }
            ++i;
        }
    }

    public final void notifyWriter() {
        synchronized (this.writeMonitor) {
            this.writeMonitor.notifyAll();
        }
    }

    public final Enumeration getEntries() {
        return this.entries.elements();
    }

    /**
     * Looking up the entry also registers it with the manager, which moves it to the front of its
     * group and may trigger an eviction. A persisted entry yields a detached type 1 copy with its
     * own source list, after which the cached bytes are released. A pending entry is returned as
     * is.
     */
    public final UrlUtil copyEntry(String key) {
        UrlUtil result = null;
        UrlUtil entry;
        if ((entry = this.findEntry(key, true)) != null) {
            if (this.manager != null) {
                this.manager.put(entry.group, entry);
            }

            if (!entry.pending && entry.recordId >= 0) {
                UrlUtil copy = new UrlUtil((byte) 1);
                copy.key = entry.key;
                copy.recordId = entry.recordId;
                copy.lastAccess = entry.lastAccess;
                if (entry.sources != null) {
                    copy.sources = ByteUtil.copyVector(entry.sources);
                } else {
                    copy.sources = null;
                }
                copy.group = entry.group;
                copy.name = entry.name;
                copy.value = entry.value;
                copy.extra = entry.extra;
                result = copy;
                entry.releaseData();
            } else {
                result = entry;
            }
        }
        return result;
    }

    /**
     * Mode 1 keeps the entry pending in memory instead of writing it at once, and the entry's
     * group is used as its source.
     */
    public final void putPermanent(UrlUtil entry) {
        entry.mode = 1;
        this.putEntry(entry.group, entry.key, entry);
        if (this.manager != null) {
            this.manager.put(entry.group, entry);
        }
    }

    /**
     * These static accessors let CacheSyncThread read and replace the store, refresh its size and
     * read its name.
     */
    static RecordStore getRecordStore(RecordBackedCache cache) {
        return cache.recordStore;
    }

    static void refreshSize(RecordBackedCache cache) {
        cache.updateSize();
    }

    static RecordStore setRecordStore(RecordBackedCache cache, RecordStore store) {
        return cache.recordStore = store;
    }

    static String getStoreName(RecordBackedCache cache) {
        return cache.storeName;
    }
}
