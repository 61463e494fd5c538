/*
 * Declares the keys of the FTP delivery properties. Each key is a property name followed by a
 * colon and the type of its value, e.g. String or Integer.
 */
package oracle.xdo.delivery.ftp;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * Property keys of the FTP delivery channel.
 */
public interface FTPPropertyDefinitions extends CommonPropertyDefinitions
{
  public static final String FTP_HOST = "HOST:String";
  public static final String FTP_PORT = "PORT:Integer";
  public static final String FTP_USERNAME = "USERNAME:String";
  public static final String FTP_PASSWORD = "PASSWORD:String";
  public static final String FTP_REMOTE_DIRECTORY = "FTP_REMOTE_DIRECTORY:String";
  // may hold date patterns, formatted with the time of delivery
  public static final String FTP_REMOTE_FILENAME = "FTP_REMOTE_FILENAME:String";
  public static final String FTP_BINARY_MODE = "FTP_BINARY_MODE:String";
  public static final String FTP_PASSIVE_MODE = "FTP_PASSIVE_MODE:String";
  /**
   * The key string has no FTP_ prefix, although the constant name does.
   */
  public static final String FTP_ADD_PARTEXT_IN_TRANSFER = "ADD_PARTEXT_IN_TRANSFER:String";
  public static final String FTP_TEMPORARY_FILENAME = "TEMPORARY_FILENAME:String";
  /**
   * The PROXY_ keys set the HTTP proxy that FTPClient passes to both the control and the data
   * connections.
   */
  public static final String FTP_PROXY_HOST = "PROXY_HOST:String";
  public static final String FTP_PROXY_PORT = "PROXY_PORT:Integer";
  public static final String FTP_PROXY_AUTHTYPE = "PROXY_AUTHTYPE:String";
  public static final String FTP_PROXY_USERNAME = "PROXY_USERNAME:String";
  public static final String FTP_PROXY_PASSWORD = "PROXY_PASSWORD:String";
}
