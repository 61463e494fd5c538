/*
 * Holds one object listing entry and renders the fields it has as comma-separated key/value pairs.
 */
package oracle.xdo.delivery.objectstorage;

public class Item {
	/**
	 * The value -1 marks the size as unknown; toString writes bytes only when it is zero or more.
	 */
	public long bytes = -1;
	public String content_type;
	public String hash;
	public String last_modified;
	public String name;	
	public String subdir;

	/**
	 * A comma goes before each pair after the first, so missing fields leave no stray separators;
	 * bytes is unquoted, and an entry with nothing set gives an empty string.
	 */
	public String toString() {
	    StringBuffer buf = new StringBuffer();
	    if (bytes >= 0) {
	        buf.append("\"bytes\" : " + bytes);
	    }
	    if (content_type != null) {
	        buf.append((buf.length() > 0 ? ", " : "") + "\"content_type\" : \"" + content_type + "\"");
	    }
	    if (hash != null) {
            buf.append((buf.length() > 0 ? ", " : "") + "\"hash\" : \"" + hash + "\"");
	    }
	    if (last_modified != null) {
            buf.append((buf.length() > 0 ? ", " : "") + "\"last_modified\" : \"" + last_modified + "\"");
	    }
	    if (name != null) {
            buf.append((buf.length() > 0 ? ", " : "") + "\"name\" : \"" + name + "\"");
	    }
	    if (subdir != null) {
            buf.append((buf.length() > 0 ? ", " : "") + "\"subdir\" : \"" + subdir + "\"");
	    }		
		return buf.toString();
	}	
}
