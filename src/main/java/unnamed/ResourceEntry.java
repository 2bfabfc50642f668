/*
 * Holds a resource's bytes, its MIME type and whether the bytes are compressed.
 */
package unnamed;

public final class ResourceEntry {


	public byte[] data;
	public String mimeType;
	public boolean compressed;

}
