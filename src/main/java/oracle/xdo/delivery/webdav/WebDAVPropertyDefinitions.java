package oracle.xdo.delivery.webdav;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * Property definitions for the WebDAV communication requests
 *
 * extends CommonPropertyDefinitions.
 *
 */

public interface WebDAVPropertyDefinitions extends CommonPropertyDefinitions {

  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/webdav/WebDAVPropertyDefinitions.java /main/7 2010/09/29 11:22:47 jsmith Exp $";

  /**
   * Keys carry a ":Type" suffix naming the value type stored under them, e.g. "PORT:Integer" holds
   * an Integer.
   */
  public static final String WEBDAV_CONTENT_TYPE = "CONTENT_TYPE:String";

  public static final String WEBDAV_HOST     = "HOST:String";
  public static final String WEBDAV_PORT     = "PORT:Integer";


  /**
   * User can choose to store the files under the remote working directory or the full URL 
   * of the WEBDAV server.
   */
  //working directory
  public static final String WEBDAV_REMOTE_DIRECTORY = "WEBDAV_REMOTE_DIRECTORY:String";

  //filename: should include full path and slash
  public static final String WEBDAV_REMOTE_FILENAME = "WEBDAV_REMOTE_FILENAME:String";

  //account 
  public static final String WEBDAV_AUTHTYPE                   = "AUTHTYPE:String";
  /**
   * Accepted values for WEBDAV_AUTHTYPE; WEBDAV_PROXY_AUTHTYPE is declared without its own value
   * set.
   */
  public static final String WEBDAV_AUTHTYPE_NONE              = "none";
  public static final String WEBDAV_AUTHTYPE_BASIC             = "basic";
  public static final String WEBDAV_AUTHTYPE_DIGEST             = "digest";

  public static final String WEBDAV_USERNAME = "USERNAME:String";
  public static final String WEBDAV_PASSWORD = "PASSWORD:String";

  //proxy setting
  public static final String WEBDAV_PROXY_HOST = "PROXY_HOST:String";
  /**
   * Proxy keys mirror the direct-connection keys with a "PROXY_" prefix on the same key text.
   */
  public static final String WEBDAV_PROXY_PORT = "PROXY_PORT:Integer";
  public static final String WEBDAV_PROXY_AUTHTYPE             = "PROXY_AUTHTYPE:String";

  public static final String WEBDAV_PROXY_USERNAME = "PROXY_USERNAME:String";
  public static final String WEBDAV_PROXY_PASSWORD = "PROXY_PASSWORD:String";

  //SSL setting
  public static final String WEBDAV_ENCTYPE = "ENCTYPE:String"; //SSL
  /**
   * Accepted values for WEBDAV_ENCTYPE.
   */
  public static final String WEBDAV_ENCTYPE_NONE = "none";
  public static final String WEBDAV_ENCTYPE_SSL = "ssl";



  /**
   * Only this key and the two WEBDAV_REMOTE_ keys carry a "WEBDAV_" prefix inside the key text;
   * the others share plain names such as "HOST:String".
   */
  public static final String WEBDAV_TARGET_URL = "WEBDAV_TARGET_URL:String";

  public static final String WEBDAV_TIMEOUT = "TIMEOUT:Integer";
  /**
   * Typed as String rather than Boolean, so callers pass the flag as text.
   */
  public static final String WEBDAV_USE_FULL_URL = "WEBDAV_USE_FULL_URL:String";
  public static final String WEBDAV_USE_CHUNKED_BODY = "WEBDAV_USE_CHUNKED_BODY:String";
  public static final String WEBDAV_URL_CHARACTER_ENCODING = "URL_CHARACTER_ENCODING:String";

  //set it only when the request is HTTPRequest 
  public static final String WEBDAV_HTTP_REQUEST = "WEBDAV_HTTP_REQUEST:HTTPRequest";
}
