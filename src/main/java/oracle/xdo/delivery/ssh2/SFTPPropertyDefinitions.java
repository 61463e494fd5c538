package oracle.xdo.delivery.ssh2;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * Constants for SFTP property names.
 */
public interface SFTPPropertyDefinitions extends CommonPropertyDefinitions
{
  /**
   * Hostname/IP Address of the SFTP server.
   */
  public static final String SFTP_HOST = "SFTP_HOST:String";

  /**
   * Port on which SFTP server is listening.
   */
  public static final String SFTP_PORT = "SFTP_PORT:Integer";


  /**
   * Username to login to SFTP server.
   */
  public static final String SFTP_USERNAME = "SSH_USERNAME:String";

  /**
   * Password to login to SFTP server.
   */
  public static final String SFTP_PASSWORD = "SFTP_PASSWORD:String";


  /**
   * Directory on SFTP server where target file need to
   * be placed or where source file is to be picked up from.
   */
  public static final String SFTP_REMOTE_DIRECTORY = "SFTP_REMOTE_DIRECTORY:String";


  /**
   * Name of the target file or source file on SFTP server.
   */
  public static final String SFTP_REMOTE_FILENAME = "SFTP_REMOTE_FILENAME:String";


  /**
   * Permission for file to be delivered.
   * User is controlled by ftp server.
   * Some servers do not allow this configuration
   */
  public static final String SFTP_FILE_PERMISSION = "SFTP_FILE_PERMISSION:Integer";


  /**
   * Authentication Type.
   * 1. Public Key
   * 2. Password
   * 3. Host based
   */
  public static final String SFTP_AUTH_TYPE = "SFTP_AUTH_TYPE:Integer";
  /**
   * Stored as strings, while SFTP_AUTH_TYPE is read as an Integer, so these constants have to be
   * converted before they are compared with it.
   */
  public static final String SFTP_AUTH_TYPE_PASSWORD = "2";
  public static final String SFTP_AUTH_TYPE_PUBLIC_KEY = "1";

  /**
   * Private Key File
   */
  public static final String SFTP_PRIVATE_KEY_FILE = "SSH_PRIVATEKEY_FILE:String";

  /**
   * Private Key Password
   */
  public static final String SFTP_PRIVATE_KEY_PASSWORD = "SSH_PRIVATEKEY_PASSWORD:String";


  /**
   * Delivery method. GET or PUT
   */
  public static final String SFTP_METHOD = "SFTP_METHOD:String";

  /**
   * Read with getBooleanProperty even though the name carries the ":String" suffix.
   */
  public static final String SFTP_ADD_PARTEXT_IN_TRANSFER = "ADD_PARTEXT_IN_TRANSFER:String";

  public static final String SFTP_PROXY_HOST = "PROXY_HOST:String";
  public static final String SFTP_PROXY_PORT = "PROXY_PORT:Integer";
  public static final String SFTP_PROXY_AUTHTYPE = "PROXY_AUTHTYPE:String";
  public static final String SFTP_PROXY_USERNAME = "PROXY_USERNAME:String";
  public static final String SFTP_PROXY_PASSWORD = "PROXY_PASSWORD:String";

  /**
   * When set, this name replaces the remote file name during the upload, and the file is renamed
   * to the remote file name afterwards.
   */
  public static final String SFTP_TEMPORARY_FILENAME = "TEMPORARY_FILENAME:String";

  /**
   * Filled in by the handler after each successful connection and checked on the next one.
   */
  public static final String SFTP_HOSTKEY_FINGERPRINT  = "SFTP_HOSTKEY_FINGERPRINT:String";

}
