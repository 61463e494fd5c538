/*
 * Names the property keys and fixed values used by SMTP delivery requests, on top of the inherited
 * common keys. Each key is a name, a colon and a Java type, which matches the request storing a
 * Boolean under SMTP_ATTACHMENT_FIRST:Boolean.
 */
package oracle.xdo.delivery.smtp;

import oracle.xdo.delivery.CommonPropertyDefinitions;

public interface SMTPPropertyDefinitions extends CommonPropertyDefinitions
{
  public static final String SMTP_TO_RECIPIENTS =      "SMTP_TO_RECIPIENTS:String";
  public static final String SMTP_CC_RECIPIENTS =      "SMTP_CC_RECIPIENTS:String";
  public static final String SMTP_BCC_RECIPIENTS =     "SMTP_BCC_RECIPIENTS:String";
  public static final String SMTP_FROM =               "SMTP_FROM:String";   
  public static final String SMTP_REPLY_TO =           "SMTP_REPLY_TO:String";
  public static final String SMTP_SUBJECT =            "SMTP_SUBJECT:String";
  public static final String SMTP_ATTACHMENT =         "SMTP_ATTACHMENT:Attachment";
  public static final String SMTP_CONTENT_FILENAME =   "SMTP_CONTENT_FILENAME:String";
  public static final String SMTP_CONTENT_TYPE =       "SMTP_CONTENT_TYPE:String";
  public static final String SMTP_CONTENT_DISPOSITION = "SMTP_CONTENT_DISPOSITION:String";

  
  /**
   * These connection keys have no SMTP_ prefix in their string values, so the actual key is
   * HOST:String.
   */
  public static final String SMTP_HOST =               "HOST:String";
  public static final String SMTP_PORT =               "PORT:Integer";
  public static final String SMTP_USERNAME =           "USERNAME:String";
  public static final String SMTP_PASSWORD =           "PASSWORD:String";
  public static final String SMTP_ATTACHMENT_FIRST = "SMTP_ATTACHMENT_FIRST:Boolean";
  
  /**
   * SMTPDeliveryRequest defaults SMTP_CHARSET to UTF-8 and SMTP_ENCODING to B;
   * SMTP_CHARACTER_ENCODING is a separate key that is in neither of its property lists.
   */
  public static final String SMTP_CHARACTER_ENCODING = "SMTP_CHARACTER_ENCODING:String";
  public static final String SMTP_CHARSET = "SMTP_CHARSET:String";
  public static final String SMTP_ENCODING = "SMTP_ENCODING:String";
  
  public static final String SMTP_DIRECTORY_MAPPINGS = "SMTP_DIRECTORY_MAPPINGS:Hashtable";
  public static final String SMTP_CURRENT_DIRECTORY =  "SMTP_CURRENT_DIRECTORY:String";  
  
  /**
   * The constants after this key have no type suffix, because they are values for
   * SMTP_SECURE_CONNECTION, not keys.
   */
  public final static String SMTP_SECURE_CONNECTION = "SMTP_SECURE_CONNECTION:String";
  public final static String SMTP_SECURE_CONNECTION_NONE = "none";             
  @Deprecated
  public final static String SMTP_SECURE_CONNECTION_TLS = "tls";             
  public final static String SMTP_SECURE_CONNECTION_STARTTLS = "starttls"; 
  @Deprecated
  public final static String SMTP_SECURE_CONNECTION_TLS_REQUIRED = "tls_required";             
  public final static String SMTP_SECURE_CONNECTION_STARTTLS_REQUIRED = "starttls_required";  
  public final static String SMTP_SECURE_CONNECTION_SSL = "ssl";                   
  
  /**
   * None of the keys from here through the session log output stream appear in the request's
   * mandatory or optional lists.
   */
  public static final String SMTP_SENDER_PKCS12_FILE =  "SMTP_SENDER_PKCS12_FILE:String";
  public static final String SMTP_SENDER_PKCS12_PASSWORD = "SMTP_SENDER_PKCS12_PASSWORD:String";  
  public static final String SMTP_RECEIVER_CERTIFICATES_FILE = "SMTP_RECEIVER_CERTIFICATES_FILE:String";
  public static final String SMTP_SESSION_LOG_FILE =  "SMTP_SESSION_LOG_FILE:String";
  /**
   * Its value is an OutputStream rather than a file name, as its suffix shows.
   */
  public static final String SMTP_SESSION_LOG_OUTPUTSTREAM =  "SMTP_SESSION_LOG_OUTPUTSTREAM:OutputStream";
  
  // Require SMTP delivery status notifications
  public static final String SMTP_DELIVERY_STATUS_NOTIFICATION = "SMTP_DELIVERY_STATUS_NOTIFICATION:Boolean";
  
  // Require SMTP disposition notifications
  public static final String SMTP_DISPOSITION_NOTIFICATION = "SMTP_DISPOSITION_NOTIFICATION:Boolean";
  
  // HTTP proxy host
  public static final String SMTP_PROXY_HOST =  "PROXY_HOST:String";
  
  // HTTP proxy port
  public static final String SMTP_PROXY_PORT = "PROXY_PORT:Integer";  
}
