/*
 * Holds one container's listing fields and renders them as comma-separated quoted key/value pairs
 * with no enclosing braces.
 */
package oracle.xdo.delivery.objectstorage;

public class Container {
    /**
     * Non-static inner wrapper for an int, so creating one needs an enclosing Container; its
     * toString is the plain decimal value.
     */
    public class id {
        public int id;
        public String toString() {
            return Integer.toString(id);
        }
    }
    
	public String name;
	public int count;
	public long bytes;
	public id accountId;
	public double deleteTimestamp;
	public id containerId;

	/**
	 * A null name or id is left out, while count, bytes and deleteTimestamp are always written,
	 * quoted; for example, name a and count 2 begin the text as "name" : "a", "count" : "2".
	 */
	public String toString() {
	    StringBuffer buf = new StringBuffer();
	    if (name != null) {
	        buf.append((buf.length() > 0 ? ", " : "") + "\"name\" : \"" + name + "\"");
	    }
	    buf.append((buf.length() > 0 ? ", " : "") + "\"count\" : \"" + count + "\"");
	    buf.append((buf.length() > 0 ? ", " : "") + "\"bytes\" : \"" + bytes + "\"");
	    if (accountId != null) {
	        buf.append((buf.length() > 0 ? ", " : "") + "\"accountId\" : \"" + accountId + "\"");
	    }
	    buf.append((buf.length() > 0 ? ", " : "") + "\"deleteTimestamp\" : \"" + deleteTimestamp + "\"");
	    if (containerId != null) {
	        buf.append((buf.length() > 0 ? ", " : "") + "\"containerId\" : \"" + containerId + "\"");
	    }
		return buf.toString();
	}
}
