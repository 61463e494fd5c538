package oracle.xdo.delivery.ipp;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * Property keys of the IPP printer and fax channels.
 */
public interface IPPPropertyDefinitions extends CommonPropertyDefinitions
{
  /**
   * Each key is the property name, a colon and the value's type.
   */
  public static final String IPP_HOST = "HOST:String";
  public static final String IPP_PORT = "PORT:Integer";
  // queue name; the printer URI is then http(s)://HOST:PORT/printers/IPP_PRINTER_NAME
  public static final String IPP_PRINTER_NAME = "IPP_PRINTER_NAME:String";
  // full printer URI (ipp, ipps, http or https); takes precedence over HOST and IPP_PRINTER_NAME
  public static final String IPP_URI = "URI:String";
  /**
   * Takes one of the IPP_AUTHTYPE_* values below.
   */
  public static final String IPP_AUTHTYPE = "AUTHTYPE:String";
  public static final String IPP_AUTHTYPE_NONE = "none";
  public static final String IPP_AUTHTYPE_BASIC = "basic";
  public static final String IPP_AUTHTYPE_DIGEST = "digest";
  /**
   * USERNAME, PASSWORD, TIMEOUT and URI are the same key strings the document cloud channel uses.
   */
  public static final String IPP_USERNAME = "USERNAME:String";
  public static final String IPP_PASSWORD = "PASSWORD:String";
  /**
   * Takes one of the IPP_ENCTYPE_* values below.
   */
  public static final String IPP_ENCTYPE = "ENCTYPE:String";
  public static final String IPP_ENCTYPE_NONE = "none";
  public static final String IPP_ENCTYPE_SSL = "ssl";
  public static final String IPP_PROXY_HOST = "PROXY_HOST:String";
  public static final String IPP_PROXY_PORT = "PROXY_PORT:Integer";
  public static final String IPP_PROXY_AUTHTYPE = "PROXY_AUTHTYPE:String";
  public static final String IPP_PROXY_USERNAME = "PROXY_USERNAME:String";
  public static final String IPP_PROXY_PASSWORD = "PROXY_PASSWORD:String";
  public static final String IPP_TIMEOUT = "TIMEOUT:Integer";

  // document-format of the job; FILTER_OUTPUT_CONTENT_TYPE wins when a filter ran
  public static final String IPP_DOCUMENT_FORMAT = "CONTENT_TYPE:String";
  public static final String IPP_JOB_NAME = "IPP_JOB_NAME:String";
  public static final String IPP_COPIES = "COPIES:Integer";
  public static final String IPP_SIDES = "SIDES:String";
  public static final String IPP_ORIENTATIONS = "ORIENTATIONS:String";
  public static final String IPP_MEDIA = "MEDIA:String";
  public static final String IPP_PAGE_RANGES = "PAGE_RANGES:String";
  // fax number of an ipp_fax request
  public static final String IPP_PHONE_NUMBER = "IPP_PHONE_NUMBER:String";

  // set by the handler: id of the job the printer created
  public static final String IPP_JOB_ID = "IPP_JOB_ID:Integer";
}
