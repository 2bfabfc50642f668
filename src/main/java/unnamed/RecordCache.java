/*
 * Keeps one persistent key-value cache in one MIDP record store, where each record holds a 4-byte
 * big-endian int key followed by the payload. getInstance opens the store and reads every record
 * once to rebuild recordIds, the in-memory map from key to platform record id, so later reads go
 * straight to getRecord. The typed put methods encode their value into bytes and pass them to
 * putBytes, which prepends the key. putBytes hands the record to writeRecord, which deletes any
 * old record for the key, adds the new one and reopens the store. The typed get methods read the
 * raw record and decode the bytes after the header. Static helpers open, close and delete stores
 * by name, and TypedRecordStore uses them as well.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Map-style persistent cache over an MIDP RecordStore. Records carry an int key (stored in the
 * first 4 bytes of the record) so lookups are O(1) against the in-memory id table and arbitrary
 * byte payloads (bytes, char arrays, booleans, ints, longs) can be stored.
 */
public final class RecordCache {
	// Fixed prefix size kept at the head of every record to hold the integer key.
    private static final int HEADER_SIZE = 4;
    private static final String VERSION_NAME = "rmsver";
    /**
     * Name of the store that getInstance opens; clearStores also lists it among the stores it
     * keeps.
     */
    private static final String DATABASE_NAME = "db3";
    /**
     * Store name last passed to open; ensureOpen opens the store again by this name after close.
     */
    private String name;
    /**
     * Null while closed; ensureOpen opens it lazily, and close and reopen set it back to null.
     */
    private RecordStore store;
    /** key-> record Id map */
	public Hashtable recordIds = new Hashtable(1);
    private static RecordCache instance;

    /**
     * Creates the one shared cache and loads its key table on the first call. It is synchronized
     * on the class, so two threads cannot both create and scan it.
     */
    public static synchronized RecordCache getInstance() {
        if (null == instance) {
            instance = new RecordCache();
            instance.open(DATABASE_NAME, true);
        }
        return instance;
    }

    /**
     * Rebuilds recordIds by reading the key header of every record in storeName. If any record
     * cannot be read, or holds fewer than four bytes, the whole store is deleted and recreated
     * empty. The cache then starts with no entries rather than a partial table.
     */
    private boolean open(String storeName, boolean create) {
        this.recordIds.clear();
        this.name = storeName;
        boolean success = true;
        RecordEnumeration enumer = null;
        if (!ensureOpen(true)) {
            return false;
        }
        try {
            enumer = this.store.enumerateRecords(null, null, false);
            while (enumer.hasNextElement()) {
                // The record id comes from the enumeration, while the key is read from the record
                // body, because the platform assigns ids independently of keys.
                Integer id = new Integer(enumer.nextRecordId());
                byte[] b=this.store.getRecord(id.intValue());
                DataInputStream input = ByteUtil.createInputStream(b);
                // readInt consumes the first four bytes, which putBytes writes as the key header.
                int key = input.readInt();
                this.recordIds.put(new Integer(key), id);
            }
        } catch (Exception e) {
            // in case database has problems, let's delete it and create a new one!
            this.recordIds = new Hashtable(16);
            // The store is closed before deleting because a record store can only be deleted while
            // no handle to it is open.
            close();
            deleteStore(this.name);
            ensureOpen(true);
            success = true;
        } finally {
            if (enumer != null) {
                // destroy sits in finally, so the enumeration is released on the recovery path
                // too.
                enumer.destroy();
            }
            enumer = null;
        }
        return success;
    }

    /**
     * Returns true when store is usable, opening it by name first if it is null. Any failure to
     * open is swallowed and reported as false, which callers turn into a null or false result.
     */
    private synchronized boolean ensureOpen(boolean create) {
        if (this.store != null) {
            return true;
        }
        try {
            this.store = openRecordStore(this.name, create);
        } catch (Exception e) {
        }
        if (this.store != null) {
            return true;
        }
        return false;
    }

    public final synchronized void close() {
        closeStore(this.store);
        this.store = null;
    }
    
    /**
     * Closes the store and opens it again under the same name; writeRecord, remove and removeAll
     * call this after each change.
     */
    public final void reopen() {
    	close();
    	ensureOpen(true);
    }

    /**
     * Looks the key up in recordIds and returns the whole record, including the 4-byte key header.
     * It returns null when the key is unknown, the store cannot be opened, or getRecord throws.
     */
    private synchronized byte[] readRecordBytes(int key) {
        byte[] data = null;
        try {
            Integer id = (Integer) this.recordIds.get(new Integer(key));
            if (null == id) {
                return null;
            }
            if (!ensureOpen(true)) {
                return null;
            }
            data = this.store.getRecord(id.intValue());
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Returns a fresh copy of the payload that follows the header; for example, a 10-byte record
     * gives a 6-byte array. A record of four bytes or fewer gives null.
     */
    public final byte[] getBytes(int key) {
    	// first four bytes just contain key
        byte[] data = readRecordBytes(key);

        if (null != data && data.length > HEADER_SIZE) {
            byte[] outdata = new byte[data.length - HEADER_SIZE];
            System.arraycopy(data, HEADER_SIZE, outdata, 0, data.length - HEADER_SIZE);
            return outdata;
        }
        return null;
    }
    
    /**
     * Reconstructs a char array from the raw record bytes by pairing each two bytes into one char.
     * Returns null when the record is missing or its payload length is not a whole number of chars.
     */
    public final char[] getCharArray(int key) {
    	byte[] data = readRecordBytes(key);
    	// The record and the payload have the same parity because the header is four bytes; a
    	// 9-byte record has a 5-byte payload and is rejected.
    	if (null == data || data.length <= HEADER_SIZE || (data.length & 0x0001) > 0) {
    		return null;
    	}
    	char[] chars = new char[(data.length - HEADER_SIZE) >> 1];
    	for (int i=0; i < chars.length; i++) {
    		// Char i is built from payload byte 2i as the high byte and byte 2i+1 as the low byte,
    		// so 0x00 0x41 gives 'A'.
    		chars[i] = (char) (((int)(data[HEADER_SIZE + (i<<1)] & 0xFF) << 8) | ((int)(data[HEADER_SIZE + (i<<1) + 1] & 0xFF)));
    	}
    	return chars;
    }
        
    /** Stores each char as two big-endian bytes; a null array is not stored. */
    public final boolean putCharArray(int key, char[] value) {
    	byte[] valueArray = null;
    	if (null != value) {
    		// Each char takes two bytes. An empty array gives an empty byte array, which putBytes
    		// rejects, so nothing is written.
    		valueArray = new byte[ value.length << 1 ];
    		for (int i = 0; i < value.length; i++) {
    			valueArray[ (i << 1) ] = (byte) (value[i] >> 8 & 0xFF);
		    	valueArray[ (i << 1) + 1] = (byte) value[i];
    		}
    	}
    	return putBytes(key, valueArray, true);
    }
    
    /**
     * The first payload byte reads as true only if it is positive as a signed byte. A missing
     * record, zero or a negative byte all read as false, so a missing key and a stored false
     * cannot be told apart.
     */
    public final boolean getBoolean(int key) {
    	// first four bytes just contain key
    	// store boolean as single byte
        byte[] data = readRecordBytes(key);
        if (null != data && data.length > HEADER_SIZE) {
            boolean value = (data[HEADER_SIZE] > 0);
            return value;
        }
        return false;
    }
    
    public final boolean putBoolean(int key, boolean value) {
        // The value is stored as a single byte, 1 or 0.
        byte[] valueArray = new byte[]{(byte) 1};
        byte[] falseArray = new byte[]{(byte) 0};
        return putBytes(key, value ? valueArray : falseArray, true);
    }

    /**
     * Only a record of exactly 8 bytes (the header plus four payload bytes) is decoded,
     * big-endian. Any other size, or a missing record, gives 0, so a stored 0 and a missing key
     * look the same.
     */
    public final int getInt(int key) {
    	// first four bytes just contain key
        byte[] data = readRecordBytes(key);
        if (null != data && data.length == (HEADER_SIZE + 4)) {
        	// Masking each byte with 0xff stops sign extension before the shift; bytes 0x00 0x00
        	// 0x01 0x02 decode to 258.
        	int value = ((data[HEADER_SIZE] & 0xff) << 24) | ((data[HEADER_SIZE + 1] & 0xff) << 16) | ((data[HEADER_SIZE + 2] & 0xff) << 8) | (data[HEADER_SIZE + 3] & 0xff);
            return value;
        }
        return 0;
    }
    
    public final boolean putInt(int key, int value) {
    	byte[] valueArray = new byte[4];
    	// Big-endian order: 258 is written as 0x00, 0x00, 0x01, 0x02, which is the layout getInt
    	// expects.
    	valueArray[ 0 ] = (byte) (value >> 24);
    	valueArray[ 1 ] = (byte) ((value >> 16) & 0xFF);
    	valueArray[ 2 ] = (byte) ((value >> 8) & 0xFF);
    	valueArray[ 3 ] = (byte) value;
        return putBytes(key, valueArray, true);
    }

    /**
     * Works like getInt but needs a record of exactly 12 bytes; any other size gives 0.
     */
    public final long getLong(int key) {
    	// first four bytes just contain key
        byte[] data = readRecordBytes(key);
        if (null != data && data.length == (HEADER_SIZE + 8)) {
            // Each byte is widened with the long mask 0xFFL, so shifts of 32 bits and more act on
            // all 64 bits.
            long value = ((data[HEADER_SIZE] & 0xFFL) << 56L) | ((data[HEADER_SIZE + 1] & 0xFFL) << 48L)
            		| ((data[HEADER_SIZE + 2] & 0xFFL) << 40L) | ((data[HEADER_SIZE + 3] & 0xFFL) << 32L)
            		| ((data[HEADER_SIZE + 4] & 0xFFL) << 24L) | ((data[HEADER_SIZE + 5] & 0xFFL) << 16L)
            		| ((data[HEADER_SIZE + 6] & 0xFFL) << 8L) | (data[HEADER_SIZE + 7] & 0xFFL);
            return value;
        }
        return 0;
    }
    
    public final boolean putLong(int key, long value) {
    	byte[] valueArray = new byte[8];
    	// Byte 0 is the most significant byte; the narrowing cast keeps only the low eight bits of
    	// each shifted value, so sign extension of the top byte does no harm.
    	valueArray[ 0 ] = (byte) ((value &  0xFF00000000000000L) >> 56);
    	valueArray[ 1 ] = (byte) ((value &  0x00FF000000000000L) >> 48);
    	valueArray[ 2 ] = (byte) ((value &  0x0000FF0000000000L) >> 40);
    	valueArray[ 3 ] = (byte) ((value &  0x000000FF00000000L) >> 32);
    	valueArray[ 4 ] = (byte) ((value &  0x00000000FF000000L) >> 24);
    	valueArray[ 5 ] = (byte) ((value &  0x0000000000FF0000L) >> 16);
    	valueArray[ 6 ] = (byte) ((value &  0x000000000000FF00L) >> 8);
    	valueArray[ 7 ] = (byte) (value &  0x00000000000000FFL);
        return putBytes(key, valueArray, true);
    }

    /**
     * Replaces the record for a key by deleting the old record first and then adding the new one,
     * and stores the new platform id in recordIds. A failed delete is ignored and the add still
     * runs. With replace false, an existing key is left as it is and false is returned. The result
     * is true only when addRecord succeeded.
     */
    private synchronized boolean writeRecord(int key, byte[] data, boolean replace) {
        Integer id = (Integer) this.recordIds.get(new Integer(key));
        if (data == null || data.length <= 0 || (!replace && null != id)) {
            return false;
        }
        if (!ensureOpen(true)) {
            return false;
        }
        boolean success = false;
        if (null != data) {
            // insert
            try {
            	if (null != id) {
            		// remove old entry:
            		this.store.deleteRecord(id.intValue());
            	}
            } catch (Exception e) {
            }
            try {
            	// add new entry: 
                int recordId = this.store.addRecord(data, 0, data.length);
                this.recordIds.put(new Integer(key), new Integer(recordId));
                reopen();
                success = true;
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Builds the record as writeInt(key) followed by data, so key 7 with payload {1, 2} becomes 00
     * 00 00 07 01 02, the layout that open and the getters rely on. Null or empty data is refused
     * with false.
     */
    public final boolean putBytes(int key, byte[] data, boolean replace) {
        if (null == data || data.length <= 0) {
            return false;
        }
        DataOutputStream output = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            output = new DataOutputStream(baos);
            output.writeInt(key);
            output.write(data);
            byte[] b = baos.toByteArray();
            // close streams:
            output.close();
            baos.close();
            // write to database:
            return writeRecord(key, b, replace);
            
        } catch (IOException e) {
            return false;
        }  
    }

    /**
     * Deletes the record and the map entry for a key, and does nothing for an unknown key. If
     * deleteRecord throws, the map entry is kept, and the store is reopened in either case.
     */
    public final synchronized void remove(int key) {
        Integer id = (Integer) this.recordIds.get(new Integer(key));
        if (null == id) {
            return;
        }
        if (ensureOpen(true)) {
            try {
                this.store.deleteRecord(id.intValue());
                this.recordIds.remove(new Integer(key));
            } catch (Exception e) {
            }
            reopen();
        }
        
    }

    /**
     * Removes each key in turn through remove, which reopens the store after every key, then
     * reopens once more at the end. An empty vector does nothing.
     */
    private synchronized void removeAll(Vector keys) {
        // delete all records with the corresponding Ids:
        if (keys.size() > 0 && ensureOpen(true)) {
            Enumeration elements = keys.elements();
            while (elements.hasMoreElements()) {
                Integer key = (Integer) elements.nextElement();
                remove(key.intValue());
            }
            reopen();
        } 
    }
    
    /**
     * Returns the number of bytes still free in the open store, as reported by getSizeAvailable,
     * or -1 when the store is closed.
     */
    public final int getAvailableSize() {
    	 try {
    		 if(null == this.store) {
    			 return -1;
    		 }
			return this.store.getSizeAvailable();
		} catch (RecordStoreNotOpenException e) {
			return -1;
		}
    }

    /**
     * Deletes a store only if listRecordStores holds a name equal to it when case is ignored; the
     * deletion itself uses the given name. It returns false only when the platform throws, so a
     * null or absent name returns true.
     */
    public static boolean deleteStore(String name) {
        try {
            boolean exists;
            if (name != null) {
                // listRecordStores returns null when the MIDlet suite owns no stores, which the
                // null check below covers.
                String[] list = RecordStore.listRecordStores();
                exists = false;
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        if (name.equalsIgnoreCase(list[i])) {
                            exists = true;
                            break;
                        }
                    }
                }
            } else {
                // identifier is not set:
                exists = false;
            }
            if(exists) {
	            RecordStore.deleteRecordStore(name);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** Closes a record store, ignoring any error. */
    public static void closeStore(RecordStore aStore) {
        try {
            if (aStore != null) {
                aStore.closeRecordStore();
            }
        } catch (Exception e) {
        }    
    }


    /**
     * Opens the named RecordStore; returns null for a null or empty name.
     * If opening fails, the existing record store is deleted and opening is tried once more.
     */
    public static RecordStore openRecordStore(String store, boolean create) throws RecordStoreException {
        RecordStore result = null;
        if (null != store && store.length() > 0) {
            try {
                // open existing record store:
                result = RecordStore.openRecordStore(store, create);
            } catch (RecordStoreException e) {
                closeStore(null);
                // The second open attempt is not guarded, so a repeated failure reaches the caller
                // as a RecordStoreException.
                deleteStore(store);
                // try again after deleting the store
                result = RecordStore.openRecordStore(store, create);
            }
        }
        return result;
    }

    /**
     * Reads the first and only record in the database
     * @param storeName name of the db
     * @param version unused
     * @return null when the database is empty or cannot be read
     */
    public static synchronized byte[] readFirstRecord(String storeName, int version) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = openRecordStore(storeName, true);
            if (null == store || store.getNumRecords() == 0) {
                return null;
            }
            // Record id 1 is the first id assigned in a fresh store, and writeFirstRecord keeps
            // overwriting that same id.
            data = store.getRecord(1);
        } catch (Exception e) {
        } finally {
            // The store is closed on every path, including the early return for an empty store.
            closeStore(store);
        }
        return data;
    }

    /**
     * Writes the first record of the store
     * @param data
     * @return recordID or -1 when storing fails or 1 when overwritten
     */
    public static synchronized int writeFirstRecord(byte[] data, String storeName, int expectedVersion) {
        RecordStore store = null;
        try {
            store = openRecordStore(storeName, true);
            int numEntries = store.getNumRecords();
            if (numEntries <= 0) {
            	// For an empty store, the result is the id that addRecord assigns.
            	return store.addRecord(data, 0, data.length);
            } else {
            	// Otherwise record 1 is overwritten in place. If record 1 no longer exists,
            	// setRecord throws a RecordStoreException and -1 is returned.
            	store.setRecord(1, data, 0, data.length);
            	return 1;
            }
        } catch (RecordStoreException e) {
            return -1;
        } finally {
            closeStore(store);
        }    
    }
    
    
    // A list of stores that should not be deleted:
    private static final String[] PERSISTENT_STORES_LIST = new String[] { VERSION_NAME, TypedRecordStore.STORE_NAME, "guid_db", RecordCache.DATABASE_NAME, "C1" };
    
    /**
     * Deletes all record stores (except the persistent ones unless complete is set) and all
     * cache entries whose key has bit 0x80000 set.
     */
    public static boolean clearStores(boolean complete) {
    	// Store names are compared with PERSISTENT_STORES_LIST ignoring case, and complete skips
    	// that check entirely.
    	String[] list = RecordStore.listRecordStores();
        String name;
        if (null != list) {
            for (int i = 0; i < list.length; i++) {
                name = list[i];
                if (!complete) {
                	boolean isPersistentStore=false;
                	
                	for(int iter = 0; iter < PERSISTENT_STORES_LIST.length; iter++) {
                		if(name.equalsIgnoreCase(PERSISTENT_STORES_LIST[iter])) {
                			isPersistentStore=true;
                			break;      
                		}
                	}
                	
                	if(isPersistentStore) {
                		continue;
                	}
                }
                deleteStore(name);
            }
        }
        
        // remove all cache entries whose key has bit 0x80000 set:
        RecordCache cache = getInstance();
        
        // The mask tests a single bit, so keys 0x80000 and 0xC0001 are removed while 0x7FFFF is
        // kept.
        int keyMask = 0x80000;
        // Keys are collected first and removed afterwards, because remove changes recordIds and
        // would disturb the running enumeration.
        Vector unwantedKeys = new Vector(16);
        Enumeration allKeys = cache.recordIds.keys();
        while (allKeys.hasMoreElements()) {
            Integer keyToCheck = (Integer)allKeys.nextElement();
            
            if (0 != (keyToCheck.intValue() & keyMask) ) {
                unwantedKeys.addElement(keyToCheck);
            }
        }
        // Cache entries are removed even when complete is true, and always after the other stores
        // have been deleted.
        cache.removeAll(unwantedKeys);
        return true;
    }
    
    
}
