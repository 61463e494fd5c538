package oracle.xdo.delivery;

/**
 * Defines types of DeliveryRequest.
 *
 *
 * @see oracle.xdo.delivery.DeliveryRequest
 */
public interface DeliveryTypeDefinitions
{
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/DeliveryTypeDefinitions.java /st_bipublisher_dv56/1 2019/10/23 16:17:53 devuser2 Exp $";

  /**
   * These strings are the keys in DeliveryManager's factory table; custom channels must not reuse
   * them, or they will be ignored.
   */
  public static final String TYPE_PRINTER = "printer";          // spooling
  //notice: printer is for LPD only. IPP type must be used for IPP.
  public static final String TYPE_IPP_PRINTER = "ipp_printer";      // For IPP print
  public static final String TYPE_IPP_FAX = "ipp_fax";      // For IPP fax
  public static final String TYPE_SMTP_EMAIL = "smtp_email";
  public static final String TYPE_WEBDAV = "webdav";
  public static final String TYPE_FTP = "ftp";              // For FTP
  public static final String TYPE_HTTP = "http";            // For HTTP(S)
  public static final String TYPE_AS2 = "as2";              // For AS2
  public static final String TYPE_SFTP = "sftp";            // For SFTP
  /**
   * The manager never registers a factory for this type, so createRequest with it fails unless one
   * is added.
   */
  public static final String TYPE_LPD = "lpd"; // For LPD printer
  public static final String TYPE_EXTERNAL = "external";    // For External(Non-native) printer
  public static final String TYPE_LOCAL = "local";              // Save content to local batch server
  public static final String TYPE_RIGHTFAX = "rightfax";              // For Rightfax
  public static final String TYPE_WCC = "wcc";                        // For WebCenter Content
  public static final String TYPE_ODCS = "odcs";                        // For Offline Doc Cache Service
  public static final String TYPE_CNS_EMAIL = "cns_email";                        // For CNS EMAIL
  public static final String TYPE_OBJECT_STORAGE = "objectstorage";
  /**
   * Registered alongside "objectstorage" but with its own factory class.
   */
  public static final String TYPE_IAAS_OBJECT_STORAGE = "iaas_objectstorage";  
}
