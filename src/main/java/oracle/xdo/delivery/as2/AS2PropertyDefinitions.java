/*
 * Names the keys under which the properties of an AS2 delivery request are kept. Each key is the
 * property name, a colon and a type name: String, Integer or Boolean. The interface extends the
 * common definitions, so a class that implements it sees both sets of keys as plain constants. The
 * keys cover the asynchronous receipt and its mailbox, HTTP transfer options, message protection
 * (compression, signature, encryption, certificates and the PKCS#12 key) and the AS2 addressing
 * headers.
 */
package oracle.xdo.delivery.as2;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * Property keys of the AS2 delivery channel.
 */
public interface AS2PropertyDefinitions extends CommonPropertyDefinitions
{
  /**
   * Keys for an asynchronous receipt: the address it goes to, and the email server, port, login,
   * SSL flag and folder that come with it.
   */
  public static final String AS2_ASYNC_ADDRESS = "AS2_ASYNC_ADDRESS:String";
  public static final String AS2_ASYNC_EMAIL_SERVER_FOLDER_NAME = "AS2_ASYNC_EMAIL_SERVER_FOLDER_NAME:String";
  public static final String AS2_ASYNC_EMAIL_SERVER_HOST = "AS2_ASYNC_EMAIL_SERVER_HOST:String";
  public static final String AS2_ASYNC_EMAIL_SERVER_PASSWORD = "AS2_ASYNC_EMAIL_SERVER_PASSWORD:String";
  public static final String AS2_ASYNC_EMAIL_SERVER_PORT = "AS2_ASYNC_EMAIL_SERVER_PORT:Integer";
  public static final String AS2_ASYNC_EMAIL_SERVER_USERNAME = "AS2_ASYNC_EMAIL_SERVER_USERNAME:String";
  public static final String AS2_ASYNC_EMAIL_SERVER_USE_SSL = "AS2_ASYNC_EMAIL_SERVER_USE_SSL:Boolean";
  public static final String AS2_AUTH_TYPE = "AS2_AUTH_TYPE:Integer";
  public static final String AS2_CONTENT_TYPE = "AS2_CONTENT_TYPE:String";
  public static final String AS2_ENC_ALGO = "AS2_ENC_ALGO:Integer";
  public static final String AS2_FROM = "AS2_FROM:String";
  public static final String AS2_HTTP_METHOD = "AS2_HTTP_METHOD:String";
  public static final String AS2_HTTP_REMOTE_DIRECTORY = "AS2_HTTP_REMOTE_DIRECTORY:String";
  public static final String AS2_HTTP_REMOTE_FILENAME = "AS2_HTTP_REMOTE_FILENAME:String";
  public static final String AS2_HTTP_USE_CHUNKED_BODY = "AS2_HTTP_USE_CHUNKED_BODY:Boolean";
  public static final String AS2_HTTP_USE_FULL_URL = "AS2_HTTP_USE_FULL_URL:Boolean";
  public static final String AS2_MESSAGE_COMPRESSION = "AS2_MESSAGE_COMPRESSION:Boolean";
  public static final String AS2_MESSAGE_ENCRYPTION = "AS2_MESSAGE_ENCRYPTION:Boolean";
  public static final String AS2_MESSAGE_SIGNATURE = "AS2_MESSAGE_SIGNATURE:Boolean";
  public static final String AS2_RECEIPT_TYPE = "AS2_RECEIPT_TYPE:Integer";
  /**
   * Keys naming the receiver's certificate file and the sender's PKCS#12 file with its password.
   */
  public static final String AS2_RECEIVER_CERTIFICATES_FILE = "AS2_RECEIVER_CERTIFICATES_FILE:String";
  public static final String AS2_REQUIRE_RECEIPT = "AS2_REQUIRE_RECEIPT:Boolean";
  public static final String AS2_SENDER_PKCS12_FILE = "AS2_SENDER_PKCS12_FILE:String";
  public static final String AS2_SENDER_PKCS12_PASSWORD = "AS2_SENDER_PKCS12_PASSWORD:String";
  public static final String AS2_SUBJECT = "AS2_SUBJECT:String";
  public static final String AS2_TO = "AS2_TO:String";
}
