/*
 * Collects the IPP numbers the handler uses: the protocol version, operation ids, delimiter tags
 * that start attribute groups, value tags that type each attribute, and the status codes and job
 * states it maps to request statuses.
 */
package oracle.xdo.delivery.ipp;

/**
 * Numbers of the Internet Printing Protocol (RFC 8010, 8011): versions,
 * operation ids, delimiter and value tags, status codes and job states.
 */
interface IPPConstants {
	/**
	 * The major version is in the high byte and the minor in the low, so 0x0101 is 1.1.
	 */
	public static final int IPP_VERSION_1_1 = 0x0101;

	public static final int OPERATION_PRINT_JOB = 0x0002;
	public static final int OPERATION_CANCEL_JOB = 0x0008;
	public static final int OPERATION_GET_JOB_ATTRIBUTES = 0x0009;

	public static final int TAG_OPERATION_ATTRIBUTES = 0x01;
	public static final int TAG_JOB_ATTRIBUTES = 0x02;
	public static final int TAG_END_OF_ATTRIBUTES = 0x03;
	public static final int TAG_PRINTER_ATTRIBUTES = 0x04;

	public static final int TAG_INTEGER = 0x21;
	public static final int TAG_BOOLEAN = 0x22;
	public static final int TAG_ENUM = 0x23;
	public static final int TAG_RANGE_OF_INTEGER = 0x33;
	public static final int TAG_NAME_WITHOUT_LANGUAGE = 0x42;
	public static final int TAG_KEYWORD = 0x44;
	public static final int TAG_URI = 0x45;
	public static final int TAG_CHARSET = 0x47;
	public static final int TAG_NATURAL_LANGUAGE = 0x48;
	public static final int TAG_MIME_MEDIA_TYPE = 0x49;

	/**
	 * Client-error statuses lie in 0x0400-0x04FF; the handler reports these three as authorization
	 * failures (status 17).
	 */
	public static final int STATUS_CLIENT_ERROR_FORBIDDEN = 0x0401;
	public static final int STATUS_CLIENT_ERROR_NOT_AUTHENTICATED = 0x0402;
	public static final int STATUS_CLIENT_ERROR_NOT_AUTHORIZED = 0x0403;

	/**
	 * The three final job states; any other value counts as still pending or printing.
	 */
	public static final int JOB_STATE_CANCELED = 7;
	public static final int JOB_STATE_ABORTED = 8;
	public static final int JOB_STATE_COMPLETED = 9;
}
