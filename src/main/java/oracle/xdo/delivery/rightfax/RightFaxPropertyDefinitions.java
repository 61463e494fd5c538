/*
 * Defines the property keys, and a few fixed values, for faxing a document through a RightFax
 * server over HTTP. It extends the common delivery definitions, so implementers see both sets.
 * Each key string ends with a colon and a type name such as String, Integer or Boolean.
 * RightFaxSubmitRequest reads the sender, recipient, cover and document-type keys from its
 * property table and casts each value to String.
 */
package oracle.xdo.delivery.rightfax;

import oracle.xdo.delivery.CommonPropertyDefinitions;

public interface RightFaxPropertyDefinitions extends CommonPropertyDefinitions
{
  // use full url instead of "host:port"
  public static final String RIGHTFAX_HTTP_USE_FULL_URL = "RIGHTFAX_HTTP_USE_FULL_URL:Boolean";

  /**
   * Several connection keys, this one included, use key strings without the RIGHTFAX_ prefix that
   * their constant names carry.
   */
  public static final String RIGHTFAX_HTTP_HOST = "HOST:String";
  public static final String RIGHTFAX_HTTP_PORT = "PORT:Integer";
  public static final String RIGHTFAX_HTTP_REMOTE_DIRECTORY = "RIGHTFAX_HTTP_REMOTE_DIRECTORY:String";
  public static final String RIGHTFAX_HTTP_REMOTE_FILENAME = "RIGHTFAX_HTTP_REMOTE_FILENAME:String";

  public static final String RIGHTFAX_HTTP_AUTHTYPE = "AUTHTYPE:String";
  /**
   * Allowed values for the AUTHTYPE key and, by the note below, also for PROXY_AUTHTYPE.
   */
  public static final String RIGHTFAX_HTTP_AUTHTYPE_NONE = "none";
  public static final String RIGHTFAX_HTTP_AUTHTYPE_BASIC = "basic";
  public static final String RIGHTFAX_HTTP_AUTHTYPE_DIGEST = "digest";
  public static final String RIGHTFAX_HTTP_USERNAME = "USERNAME:String";
  public static final String RIGHTFAX_HTTP_PASSWORD = "PASSWORD:String";

  public static final String RIGHTFAX_HTTP_PROXY_HOST = "PROXY_HOST:String";
  public static final String RIGHTFAX_HTTP_PROXY_PORT = "PROXY_PORT:Integer";
  // proxy authentication uses the same values as the regular authentication
  public static final String RIGHTFAX_HTTP_PROXY_AUTHTYPE = "PROXY_AUTHTYPE:String";
  public static final String RIGHTFAX_HTTP_PROXY_USERNAME = "PROXY_USERNAME:String";
  public static final String RIGHTFAX_HTTP_PROXY_PASSWORD = "PROXY_PASSWORD:String";

  public static final String RIGHTFAX_HTTP_ENCTYPE = "ENCTYPE:String";
  /**
   * Allowed values for the ENCTYPE key.
   */
  public static final String RIGHTFAX_HTTP_ENCTYPE_NONE = "none";
  public static final String RIGHTFAX_HTTP_ENCTYPE_SSL = "ssl";

  public static final String RIGHTFAX_HTTP_URI = "URI:String";        // e.g. /xmlFaxLite


  // --------------------------------------------

  public static final String RIGHTFAX_SENDER_FROM_NAME = "RIGHTFAX_SENDER_FROM_NAME:String";
  /**
   * Each sender key becomes an optional child element of SENDER in the submit request, added only
   * when the key maps to a non-null value.
   */
  public static final String RIGHTFAX_SENDER_EMPID = "RIGHTFAX_SENDER_EMPID:String";
  public static final String RIGHTFAX_SENDER_FROM_COMPANY = "RIGHTFAX_SENDER_FROM_COMPANY:String";
  public static final String RIGHTFAX_SENDER_FROM_DEPARTMENT = "RIGHTFAX_SENDER_FROM_DEPARTMENT:String";
  public static final String RIGHTFAX_SENDER_FROM_PHONE = "RIGHTFAX_SENDER_FROM_PHONE:String";

  public static final String RIGHTFAX_SENDER_BILLINFO1 = "RIGHTFAX_SENDER_BILLINFO1:String";
  public static final String RIGHTFAX_SENDER_BILLINFO2 = "RIGHTFAX_SENDER_BILLINFO2:String";
  public static final String RIGHTFAX_SENDER_RETURN_EMAIL = "RIGHTFAX_SENDER_RETURN_EMAIL:String";
  /**
   * Unlike the other sender keys, this one is required: the submit request throws a
   * DeliveryException when it is absent.
   */
  public static final String RIGHTFAX_SENDER_RFUSER = "RIGHTFAX_SENDER_RFUSER:String";

  // --------------------------------------------

  public static final String RIGHTFAX_FAX_TO_NUMBER = "RIGHTFAX_FAX_TO_NUMBER:String";
  /**
   * Name, company, alternate and contact numbers are optional children of FAX; the to-number key
   * above is required and becomes the first child.
   */
  public static final String RIGHTFAX_FAX_TO_NAME = "RIGHTFAX_FAX_TO_NAME:String";
  public static final String RIGHTFAX_FAX_TO_COMPANY = "RIGHTFAX_FAX_TO_COMPANY:String";
  public static final String RIGHTFAX_FAX_TO_ALTNUMBER = "RIGHTFAX_FAX_TO_ALTNUMBER:String";
  public static final String RIGHTFAX_FAX_TO_CONTACTNUMBER = "RIGHTFAX_FAX_TO_CONTACTNUMBER:String";

  public static final String RIGHTFAX_FAX_COVERSHEET = "RIGHTFAX_FAX_COVERSHEET:String";
  /**
   * Cover text becomes a COVER_TEXT element; its type and encoding keys are used as attributes
   * only when the cover text itself is set.
   */
  public static final String RIGHTFAX_COVERTEXT = "RIGHTFAX_COVERTEXT:String";
  public static final String RIGHTFAX_COVERTEXT_TYPE = "RIGHTFAX_COVERTEXT_TYPE:String";
  public static final String RIGHTFAX_COVERTEXT_ENCODING = "RIGHTFAX_COVERTEXT_ENCODING:String";

  // --------------------------------------------
  public static final String RIGHTFAX_CONTENT_TYPE = "CONTENT_TYPE:String";
  /**
   * Sets the type attribute of the DATA element when the submit request carries a document stream.
   */
  public static final String RIGHTFAX_DOCTYPE = "RIGHTFAX_DOCTYPE:String";
  public static final String RIGHTFAX_URL_CHARACTER_ENCODING = "URL_CHARACTER_ENCODING:String";

  public static final String RIGHTFAX_HTTP_TIMEOUT = "TIMEOUT:Integer";

  public static final String RIGHTFAX_HTTP_RESPONSE_CHECK_INTERVAL = "RIGHTFAX_HTTP_RESPONSE_CHECK_INTERVAL:Integer";

  public static final String RIGHTFAX_REQUEST_UNIQUE_ID = "RIGHTFAX_REQUEST_UNIQUE_ID:String";
}
