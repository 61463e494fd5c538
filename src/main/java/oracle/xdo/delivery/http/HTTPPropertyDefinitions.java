/*
 * Property keys and their fixed values for HTTP delivery requests; it extends
 * CommonPropertyDefinitions, so implementers also see the shared keys. Each key carries its value
 * type after a colon, e.g. "PORT:Integer" is read with getIntegerProperty. The plain values such
 * as "POST", "basic" or "ssl" are what the handler compares property values against. It compares
 * method names exactly, and authentication and encryption types without regard to case.
 */
package oracle.xdo.delivery.http;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * HTTPPropertyDefinitions class
 *
 */
public interface HTTPPropertyDefinitions extends CommonPropertyDefinitions {
  
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/http/HTTPPropertyDefinitions.java /main/8 2010/09/29 11:22:47 jdoe Exp $";


  /**
   * Defaults to POST in HTTPDeliveryRequest.
   */
  public static final String HTTP_METHOD                = "HTTP_METHOD:String";
  public static final String HTTP_METHOD_POST               = "POST";
  public static final String HTTP_METHOD_PUT                = "PUT";
  public static final String HTTP_METHOD_GET                = "GET";
  public static final String HTTP_USE_CHUNKED_BODY      = "HTTP_CHUNKED:Boolean";
  public static final String HTTP_VERSION               = "HTTP_VERSION:String";
  public static final String HTTP_BUFFERED              = "HTTP_BUFFERED:Boolean";
  public static final String HTTP_CONTENT_TYPE          = "HTTP_CONTENT_TYPE:String";
  public static final String HTTP_USE_FULL_URL          = "HTTP_USE_FULL_URL:Boolean";
  public static final String HTTP_HOST                  = "HOST:String";
  public static final String HTTP_PORT                  = "PORT:Integer";
  public static final String HTTP_REMOTE_DIRECTORY      = "HTTP_REMOTE_DIRECTORY:String";
  public static final String HTTP_REMOTE_FILENAME       = "HTTP_REMOTE_FILENAME:String";
  //Begin>> Basic/Digest authentication types 
  public static final String HTTP_AUTHTYPE              = "AUTHTYPE:String";
  /**
   * The handler never checks for none; any value other than basic or digest means no
   * authentication.
   */
  public static final String HTTP_AUTHTYPE_NONE             = "none";
  public static final String HTTP_AUTHTYPE_BASIC            = "basic";
  public static final String HTTP_AUTHTYPE_DIGEST           = "digest";
  public static final String HTTP_USERNAME              = "USERNAME:String";
  public static final String HTTP_PASSWORD              = "PASSWORD:String";
  public static final String HTTP_PROXY_HOST            = "PROXY_HOST:String";
  public static final String HTTP_PROXY_PORT            = "PROXY_PORT:Integer";
  public static final String HTTP_PROXY_AUTHTYPE        = "PROXY_AUTHTYPE:String";
  public static final String HTTP_PROXY_USERNAME        = "PROXY_USERNAME:String";
  public static final String HTTP_PROXY_PASSWORD        = "PROXY_PASSWORD:String";
  //<<End Basic/Digest authentication types

  public static final String HTTP_ENCTYPE               = "ENCTYPE:String";
  /**
   * Only ssl changes behaviour; none or any other value gives a plain http URL.
   */
  public static final String HTTP_ENCTYPE_NONE              = "none";
  public static final String HTTP_ENCTYPE_SSL               = "ssl";

  public static final String HTTP_URI                   = "URI:String";

  /**
   * Written by the handler with the URL it built, not meant to be set beforehand.
   */
  public static final String HTTP_TARGET_URI            = "HTTP_TARGET_URI:String";
  /**
   * Milliseconds, passed to HTTPRequest.setTimeout only when present.
   */
  public static final String HTTP_TIMEOUT = "TIMEOUT:Integer";
  public static final String HTTP_URL_CHARACTER_ENCODING = "URL_CHARACTER_ENCODING:String";
}
