package oracle.xdo.delivery.ssh2;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * Constants for SSH property names.
 */
public interface SSHPropertyDefinitions extends CommonPropertyDefinitions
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
   */
  public static final String SFTP_AUTH_TYPE = "SFTP_AUTH_TYPE:Integer";

  /**
   * Private Key File
   */
  public static final String SFTP_PRIVATE_KEY_FILE = "SSH_PRIVATEKEY_FILE:String";

  /**
   * Private Key Password
   */
  public static final String SFTP_PRIVATE_KEY_PASSWORD = "SSH_PRIVATEKEY_PASSWORD:String";

  /**
   * Local File Name.
   */
  public static final String SFTP_LOCAL_FILE = "SSH_LOCAL_FILE:String";


  /**
   * Delivery method. GET or PUT
   */
  public static final String SFTP_METHOD = "SFTP_METHOD:String";
}
