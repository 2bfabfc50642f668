/*
 * Holds one part of a transfer's bytes, the key of its request and whether it is the last part.
 */
package unnamed;

public final class ResourceEntry {


	public byte[] data;
	public String key;
	public boolean lastPart;

}
