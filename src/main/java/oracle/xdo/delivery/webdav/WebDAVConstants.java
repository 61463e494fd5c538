/*
 * Defines the request method names, both the WebDAV-specific ones and the plain HTTP ones,
 * together with the status codes that WebDAV adds to HTTP. Implementing classes can use them
 * without qualification. The WebDAV handler itself sends only PUT, and its success test lists 200,
 * 201, 202 and 204 as literal numbers rather than these constants.
 */
package oracle.xdo.delivery.webdav;

/**
 * Various constants used by WebDAV protocol.
 * This interface also enables classes implementing it to see all these constants.
 *  
 */
public interface WebDAVConstants
{
    public final static String WEBDAV_REQUEST_PROPFIND = "PROPFIND";
    public final static String WEBDAV_REQUEST_PROPPATCH = "PROPPATCH";
    public final static String WEBDAV_REQUEST_MKCOL = "MKCOL";
	public final static String WEBDAV_REQUEST_GET = "GET";
	public final static String WEBDAV_REQUEST_HEAD = "HEAD";
	public final static String WEBDAV_REQUEST_POST = "POST";
	public final static String WEBDAV_REQUEST_DELETE = "DELETE";
	public final static String WEBDAV_REQUEST_PUT = "PUT";
	public final static String WEBDAV_REQUEST_COPY = "COPY";
	public final static String WEBDAV_REQUEST_MOVE = "MOVE";
	public final static String WEBDAV_REQUEST_LOCK = "LOCK";
	public final static String WEBDAV_REQUEST_UNLOCK = "UNLOCK";

	// WebDAV response status codes
	public final static int WEBDAV_RESPONSE_PROCESSING = 102;
	/**
	 * A 207 reply is not among the codes the handler counts as success, and its 400 and 500 range
	 * checks do not apply either, so it leaves the request status as it was when set at the start.
	 */
	public final static int WEBDAV_RESPONSE_MULTI_STATUS = 207;
	public final static int WEBDAV_RESPONSE_UNPROCESSABLE_ENTITY = 422;
	public final static int WEBDAV_RESPONSE_LOCKED = 423;
	public final static int WEBDAV_RESPONSE_FAILED_DEPENDENCY = 424;
	public final static int WEBDAV_RESPONSE_INSUFFICIENT_STORAGE = 507;
}
