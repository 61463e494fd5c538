/*
 * Shared constants for HTTP method names, authentication modes and header names. HTTPRequest
 * implements this interface so it can use them without qualification, and the delivery handler
 * uses the method names when it sets the request method.
 */
package oracle.xdo.delivery.http;

/**
 * This interface holds common HTTP constants.
 *
 */
public interface HTTPConstants {

  public static final String HTTP_REQUEST_OPTIONS       = "OPTIONS";
  public static final String HTTP_REQUEST_GET           = "GET";
  public static final String HTTP_REQUEST_HEAD          = "HEAD";
  public static final String HTTP_REQUEST_POST          = "POST";
  public static final String HTTP_REQUEST_PUT           = "PUT";
  public static final String HTTP_REQUEST_DELETE        = "DELETE";
  public static final String HTTP_REQUEST_TRACE         = "TRACE";
  public static final String HTTP_REQUEST_CONNECT       = "CONNECT";

  /**
   * Authentication mode codes held in HTTPRequest's auth-method fields for both server and proxy;
   * HTTP_AUTH_NONE (0) is their initial value.
   */
  public static final int HTTP_AUTH_NONE                = 0;
  public static final int HTTP_AUTH_BASIC               = 1;
  public static final int HTTP_AUTH_DIGEST              = 2;
  
  public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
  public static final String HTTP_HEADER_CONNECTION     = "Connection";
  public static final String HTTP_HEADER_CONTENT_TYPE   = "Content-Type";
  public static final String HTTP_HEADER_AUTHENTICATE   = "www-authenticate";
  public static final String HTTP_HEADER_AUTHORIZATION  = "Authorization";
  public static final String HTTP_HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";

}
