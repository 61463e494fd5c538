/*
 * Holds the path, etag and size in bytes given to the constructor for one element.
 */
package oracle.xdo.delivery.objectstorage;

public class LargeObjectElement {
	public String path;
	public String etag;
	public long size_bytes;
	
	public LargeObjectElement(String path, String etag, long size_bytes) {
		this.path = path;
		this.etag = etag;
		this.size_bytes = size_bytes;
	}
}
