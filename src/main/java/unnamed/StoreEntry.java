/*
 * Holds one typed record's type byte, record id, optional payload and the status code that
 * readEntry and writeEntry report; because STATUS_SUCCESS is 0, the record-id constructor yields a
 * success entry.
 */
package unnamed;

final class StoreEntry {
	public static final short STATUS_SUCCESS = 0;
	public static final short STATUS_EMPTY = 1;
	public static final short STATUS_INVALID_LENGTH = 2;
	public static final short STATUS_FULL = 3;
	public static final short STATUS_INVALID_ID = 4;
	public static final short STATUS_UNKNOWN_ERROR = 5;

	public static final byte TYPE_LOGIN_ENTRIES = 5;

	byte type = 0;
	int recordId = 0;
	byte[] data = null;
	short status = 0;

	public StoreEntry(byte type, int recordId, byte[] data) {
		this.type = type;
		this.recordId = recordId;
		this.data = data;
	}
	
	public StoreEntry(byte type, short status) {
		this.type = type;
		this.status = status;
	}
}
