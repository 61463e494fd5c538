package oracle.xdo.delivery.ssh2;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * Delivery request for SFTP deliveries.
 */
public class SFTPDeliveryRequest extends AbstractDeliveryRequest
  implements SFTPPropertyDefinitions
{
  /**
   * Both the request-level and the handler-level validation take these names, so renaming a
   * constant changes which properties a caller must supply.
   */
  private static final String[] MANDATORY_PROPS = new String[]
    {
      SFTP_HOST, SFTP_USERNAME, SFTP_REMOTE_DIRECTORY, SFTP_REMOTE_FILENAME
    };

  private static final String[] OPTIONAL_PROPS = new String[]
    {
      SFTP_PORT, SFTP_PASSWORD, SFTP_FILE_PERMISSION, SFTP_AUTH_TYPE, SFTP_PRIVATE_KEY_FILE,
      SFTP_PRIVATE_KEY_PASSWORD, SFTP_ADD_PARTEXT_IN_TRANSFER,
      SFTP_PROXY_HOST, SFTP_PROXY_PORT, SFTP_PROXY_AUTHTYPE, SFTP_PROXY_USERNAME, SFTP_PROXY_PASSWORD
    };


  /**
   * Get an array of mandatory properties for
   * this delivery request type.
   *
   * @return String[] - internal names of the mandatory properties
   */
  public String[] getMandatoryProperties()
  {
    // The shared static array is returned directly, so a caller that writes into it changes the
    // list for every request.
    return MANDATORY_PROPS;
  }


  /**
   * Get an array of optional properties for this delivery
   * request type
   *
   * @return String[] - internal names of the optional properties
   */
  public String[] getOptionalProperties()
  {
    return OPTIONAL_PROPS;
  }


  /**
   * Test connection to SSH/FTP Server side
   * @return boolean
   */
  public boolean testConnection() throws DeliveryException
  {
    DeliveryUtil.log(this, "testConnection(): Called", 1, getProperties());

    // Defaults are filled in before validation so that server properties set elsewhere count as
    // present.
    setDefaultServerProperties();

    // Only host and username are checked here, because a connection test never writes a file and
    // so needs no remote directory or file name.
    validateProperties(new String[]
                       {
                       SFTP_HOST, SFTP_USERNAME});

    // This assumes the handler attached to this request is the SFTP handler, which is what the
    // SFTP factory pairs it with.
    return ((SFTPDeliveryRequestHandler)mHandler).testConnection(this);
  }

}
