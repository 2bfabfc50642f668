/*
 * Keeps at most one record per entry type in one record store, each laid out as a type byte, an
 * int payload length and the payload. getInstance calls load once, which scans the store and
 * builds entries, a map from the type's decimal string to a StoreEntry holding its record id.
 * storeStrings encodes rows of strings, encrypting login rows, and passes them through
 * writeEntries to writeEntry, which replaces the type's record and closes the store. loadStrings
 * reads rows back through readEntries and readPayload. Damaged records are deleted, and other read
 * errors wipe the whole store through reset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Persistent store that keeps typed byte payloads (one record per StoreEntry type) inside a single
 * RecordStore.
 */
public final class TypedRecordStore {
	/**
	 * This name is listed among RecordCache's persistent stores, so clearStores(false) keeps this
	 * store.
	 */
	static final String STORE_NAME = "D1";
	/**
	 * Set by load and cleared by close, so load scans the store only once until close is called.
	 */
	private boolean opened;
	private RecordStore store;
	/**
	 * Keyed by String.valueOf(type); type 5, for example, is stored under "5".
	 */
	private Hashtable entries = new Hashtable(3);
	private static TypedRecordStore instance;

	public static synchronized TypedRecordStore getInstance() {
		if (TypedRecordStore.instance == null) {
			TypedRecordStore.instance = new TypedRecordStore();
			TypedRecordStore.instance.load();
		}
		return TypedRecordStore.instance;
	}

	/**
	 * Reads a record and interprets its layout: a single byte carrying the entry type followed by
	 * an int length prefix and the data. In case of a problem, the returned StoreEntry
	 * gets the problem status set.
	 * 
	 * @param recordId
	 *            id of the record in the store
	 * @param loadData
	 *            whether to load the data or not, this is more efficient when data
	 *            is not required, for example on startup
	 * @return the parsed store entry, the status of which indicates STATUS_SUCCESS
	 *         when everything is fine or an error code otherwise
	 */
	private StoreEntry readEntry(int recordId, boolean loadData) {
		StoreEntry entry;
		byte recordType = 0;
		byte[] recordData = null;
		DataInputStream input = null;
		try {
			recordData = this.store.getRecord(recordId);
			if (recordData != null) {
				input = ByteUtil.createInputStream(recordData);
				recordType = input.readByte();
				int dataLength = input.readInt();
				// The length prefix must cover the rest of the record exactly: a 12-byte record
				// needs a prefix of 7, that is 12 minus the type byte and the four length bytes.
				if (dataLength != recordData.length - 1 - 4) {
					entry = new StoreEntry(recordType, StoreEntry.STATUS_INVALID_LENGTH);
				} else {
					byte[] data = null;
					if (loadData) {
						data = new byte[dataLength];
						input.read(data);
					}
					// With loadData false, data stays null, but the entry still carries its record
					// id and the success status.
					entry = new StoreEntry(recordType, recordId, data);
				}
			} else {
				// record is not used / empty
				entry = new StoreEntry((byte) 0, StoreEntry.STATUS_EMPTY);
			}

		} catch (InvalidRecordIDException e) {
			entry = new StoreEntry(recordType, StoreEntry.STATUS_INVALID_ID);
		} catch (Exception e) {
			entry = new StoreEntry(recordType, StoreEntry.STATUS_UNKNOWN_ERROR);
		}
		return entry;
	}

	/** Scans the whole store, indexing all entries by their type and cleaning up damaged records. */
	public final synchronized void load() {
		if (this.opened) {
			// already opened:
			return;
		}
		// opened is set before the scan, so a failed scan is not retried until close resets it.
		this.opened = true;
		int recordId = 0;
		RecordEnumeration enumeration = null;
		try {
			openStore();
			this.entries.clear();
			enumeration = this.store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				recordId = enumeration.nextRecordId();
				StoreEntry entry = readEntry(recordId, false);
				short status = entry.status;
				if (status == StoreEntry.STATUS_SUCCESS) {
					String typeKey = String.valueOf(entry.type);
					entry.data = null;
					this.entries.put(typeKey, entry);
				} else if (status == StoreEntry.STATUS_INVALID_LENGTH) {
					// A record whose length prefix does not match is deleted and left out of the
					// index.
					this.store.deleteRecord(recordId);
				} else if (status != StoreEntry.STATUS_EMPTY) {
					// Any other error wipes the index and the store and stops the scan, which
					// leaves entries empty.
					reset();
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			if (enumeration != null) {
				enumeration.destroy();
			}
		}
	}

	/**
	 * Writes one entry to the database and indexes it by its type.
	 * Returns 0 on success or an error code otherwise:
	 * - STATUS_FULL When the database is full
	 * - STATUS_UNKNOWN_ERROR When the data is null or any other error occurs
	 */
	private synchronized short writeEntry(byte type, byte[] data) {
		if (data == null) {
			closeStore();
			return StoreEntry.STATUS_UNKNOWN_ERROR;
		}
		short status;
		try {
			openStore();
			// write to memory instead of directly to the recordstore:
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(type);
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			byte[] recordData = bos.toByteArray();
			StoreEntry entry;
			String typeKey = String.valueOf(type);
			// Deleting the old record of an existing type before adding the new one keeps one
			// record per type; a failed delete is ignored.
			if (this.entries.containsKey(typeKey)) {
				entry = (StoreEntry) this.entries.get(typeKey);
				if (entry.recordId >= 0) {
					// delete old entry:
					try {
						this.store.deleteRecord(entry.recordId);
					} catch (Exception e) {
					}
				}
			} else {
				// A new type gets recordId -1 until addRecord assigns the real id below.
				entry = new StoreEntry(type, -1, null);
				this.entries.put(typeKey, entry);
			}
			entry.recordId = this.store.addRecord(recordData, 0, recordData.length);
			status = StoreEntry.STATUS_SUCCESS;
		} catch (RecordStoreFullException e) {
			status = StoreEntry.STATUS_FULL;
		} catch (Exception e) {
			status = StoreEntry.STATUS_UNKNOWN_ERROR;
		} finally {
			// The store is closed after every write, whether it succeeded or not; the next
			// openStore opens it again.
			closeStore();
		}

		return status;
	}
	
	/**
	 * Serializes a list of opaque byte blobs into a single payload written via writeEntry. Each
	 * blob is prefixed with its length; passing null or an empty list stores a zero length list.
	 */
	private short writeEntries(byte type, Vector dataEntries) {
		ByteArrayOutputStream streamByteArray = null;
		DataOutputStream streamData = null;
		try {
			streamByteArray = new ByteArrayOutputStream();
			streamData = new DataOutputStream(streamByteArray);
			if (dataEntries == null || dataEntries.size() == 0) {
				streamData.writeInt(0);
			} else {
				// Two blobs of 3 and 1 bytes become 00 00 00 02, then 00 00 00 03 and the first
				// blob, then 00 00 00 01 and the second blob: 16 bytes in all.
				streamData.writeInt(dataEntries.size());
				for (int i = 0; i < dataEntries.size(); i++) {
					byte[] data = (byte[]) dataEntries.elementAt(i);
					streamData.writeInt(data.length);
					streamData.write(data);
				}
			}
			streamData.flush();
			return writeEntry(type, streamByteArray.toByteArray());
		} catch (Exception e) {
			return StoreEntry.STATUS_UNKNOWN_ERROR;
		}
	}

	/** Returns the raw payload byte array of this type, or null when the type is missing or invalid. */
	private synchronized byte[] readPayload(byte type) {
		// Returns null when the type was never indexed or when any step throws; on a throw the
		// store is also closed.
		byte[] data = null;
		try {
			openStore();
			
			String typeKey = String.valueOf(type);
			if (!this.entries.containsKey(typeKey)) {
				return null;
			}
			StoreEntry entryInfo = (StoreEntry) this.entries.get(typeKey);
			// Reads the record again with its data, using the record id kept in the index.
			StoreEntry entry = readEntry(entryInfo.recordId, true);
			short status = entry.status;
			// A length mismatch deletes the record and its index entry, while any other error
			// wipes the whole store through reset.
			if (status != StoreEntry.STATUS_SUCCESS && status != StoreEntry.STATUS_EMPTY) {
				if (status == StoreEntry.STATUS_INVALID_LENGTH) {
					this.store.deleteRecord(entryInfo.recordId);
					this.entries.remove(typeKey);
				} else {
					reset();
				}
			}
			data = entry.data;
			return data;
		} catch (Exception e) {
			// close the store on failure:
			closeStore();
			return null;
		}
	}

	/**
	 * Decodes the count-prefixed blob list written by writeEntries. Login blobs are decrypted with
	 * AppConfig.getSecretKey(), and one Cipher is reused for all of them. An error returns the
	 * blobs decoded so far, and a missing payload returns an empty vector.
	 */
	private Vector readEntries(byte type) {
		Vector result = new Vector(0);
		try {
			byte[] data = readPayload(type);
			if (data != null) {
				DataInputStream in = ByteUtil.createInputStream(data);
				int count = in.readInt();
				if (count > 0) {
					Cipher cipher = null;
					for (int i = 0; i < count; i++) {
						byte[] entry = new byte[ in.readInt() ];
						in.read(entry);
						if (type==StoreEntry.TYPE_LOGIN_ENTRIES) {
							// login data needs to get decrypted:
							if (null == cipher) {
								cipher = new Cipher();
							}
							entry = cipher.decrypt(entry, AppConfig.getSecretKey());
						}
						result.addElement(entry);
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/** Closes the record store and discards the indexed entries. */
	public final synchronized void close() {
		this.opened = false;
		closeStore();
		if (this.entries != null) {
			this.entries.clear();
		}

	}

	/**
	 * Opens the store lazily; RecordCache.openRecordStore deletes and recreates the store if the
	 * first open fails.
	 */
	private void openStore() throws RecordStoreException {
		if (this.store == null) {
			this.store = RecordCache.openRecordStore(STORE_NAME, true);
		}

	}

	private void closeStore() {
		RecordCache.closeStore(this.store);
		this.store = null;
	}

	/**
	 * Drops the index, closes the store and deletes it; the next openStore creates it again,
	 * empty.
	 */
	private void reset() {
		this.entries.clear();
		closeStore();
		RecordCache.deleteStore(STORE_NAME);
	}
	
	/** Stores an array of string rows. Login entries are additionally encrypted with the application secret key. */
	public final short storeStrings(final Vector keys, byte allEntriesType) {
		// put all entries into memory:
		short result;
		DataOutputStream dos;
		ByteArrayOutputStream bos;
		int size = keys.size();
		byte[] content;
		try {
			Cipher cipher = null;
			Vector entries = new Vector();
			for (int i = 0; i < size; i++) {
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				// write data:
				String[] entry = (String[]) keys.elementAt(i);
				
				// Each cell is written with writeUTF as a two-byte length followed by the text, so
				// a row holding "ab" and null takes 4 + 2 bytes.
				for(int charIndex = 0; charIndex < entry.length; charIndex++) {
					if(null == entry[charIndex]) {
						// a null value is written as empty string:
						dos.writeUTF("");  
					} else {
						dos.writeUTF(entry[charIndex]);
					}
				}
				// copy to memory:
				bos.flush();
				dos.close();
				bos.close();
				// add to records to be stored later on:
				content = bos.toByteArray();
				if (allEntriesType==StoreEntry.TYPE_LOGIN_ENTRIES) {
					// login data needs to be encrypted:
					if (null == cipher) {
						cipher = new Cipher();
					}
					// Each row is encrypted on its own, which matches readEntries decrypting each
					// blob separately.
					content = cipher.encrypt(content, AppConfig.getSecretKey());
				}
				entries.addElement(content);
			}
			// write into database:
			result = writeEntries(allEntriesType, entries);
		} catch (Exception e) {
			result = StoreEntry.STATUS_UNKNOWN_ERROR;
		}
		return result;
	}
	
	/** Loads all entries of the given type as String[] rows, decrypting login entries transparently. */
	public final Vector loadStrings(byte allEntriesType) {
		final Vector entries = new Vector();
		final Vector rawEntries = readEntries(allEntriesType);
		if (rawEntries.size() > 0) {
			DataInputStream dis;
			int entrySize;
			try {
				String[] data;
				for (int i = 0; i < rawEntries.size(); i++) {
					final byte[] rawData = (byte[]) rawEntries.elementAt(i);
					dis = ByteUtil.createInputStream(rawData);
					// Rows are read back at a fixed width: three strings for login entries and two
					// for any other type. Any extra strings in a stored row are skipped.
					entrySize = allEntriesType == StoreEntry.TYPE_LOGIN_ENTRIES ? 3 : 2;
					data = new String[entrySize];
					for (int j = 0; j < entrySize; j++) {
						// readUTF throws when a row holds fewer strings than expected, and the
						// catch then returns the rows collected so far.
						data[j] = dis.readUTF();
					}
					entries.addElement(data);
					dis.close();
				}
			} catch (Exception e) {
			}
		}
		return entries;
	}

	
}
