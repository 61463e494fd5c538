/*
 * Collects the property keys for delivery requests. It extends each channel's property interface,
 * so one type exposes every channel's keys, and DeliveryRequestHandler in turn extends it. It also
 * adds keys shared across channels. Each key is a string made of a name, a colon and the Java type
 * its value takes, such as Boolean, String, Integer or InputStream.
 */
package oracle.xdo.delivery;

import oracle.xdo.delivery.as2.AS2PropertyDefinitions;
import oracle.xdo.delivery.cns.CNSPropertyDefinitions;
import oracle.xdo.delivery.external.ExternalDeliveryPropertyDefinitions;
import oracle.xdo.delivery.ftp.FTPPropertyDefinitions;
import oracle.xdo.delivery.http.HTTPPropertyDefinitions;
import oracle.xdo.delivery.iaas.objectstorage.ObjectStorageServicePropertyDefinitions;
import oracle.xdo.delivery.ipp.IPPPropertyDefinitions;
import oracle.xdo.delivery.local.LocalPropertyDefinitions;
import oracle.xdo.delivery.objectstorage.ObjectStoragePropertyDefinitions;
import oracle.xdo.delivery.odcs.ODCSPropertyDefinitions;
import oracle.xdo.delivery.printer.PrinterPropertyDefinitions;
import oracle.xdo.delivery.rightfax.RightFaxPropertyDefinitions;
import oracle.xdo.delivery.smtp.SMTPPropertyDefinitions;
import oracle.xdo.delivery.ssh2.SFTPPropertyDefinitions;
import oracle.xdo.delivery.wcc.WCCPropertyDefinitions;
import oracle.xdo.delivery.webdav.WebDAVPropertyDefinitions;

/**
 * Defines the properties of the delivery requests.<br>
 *
 * Each delivery request has its necessary properties mandatory set and optional
 * ones.
 *
 * @see oracle.xdo.delivery.ftp.FTPDeliveryRequest
 * @see oracle.xdo.delivery.smtp.SMTPDeliveryRequest
 * @see oracle.xdo.delivery.http.HTTPDeliveryRequest
 * @see oracle.xdo.delivery.as2.AS2DeliveryRequest
 * @see oracle.xdo.delivery.ssh2.SFTPDeliveryRequest
 * @see oracle.xdo.delivery.printer.PrinterDeliveryRequest
 */
public interface DeliveryPropertyDefinitions
  extends PrinterPropertyDefinitions, FTPPropertyDefinitions,
          IPPPropertyDefinitions, WebDAVPropertyDefinitions,
          SMTPPropertyDefinitions, HTTPPropertyDefinitions,
          SFTPPropertyDefinitions, AS2PropertyDefinitions,
          LocalPropertyDefinitions,
          RightFaxPropertyDefinitions,
          ExternalDeliveryPropertyDefinitions,
          WCCPropertyDefinitions,
          ODCSPropertyDefinitions,
          CNSPropertyDefinitions,
          ObjectStoragePropertyDefinitions,
          ObjectStorageServicePropertyDefinitions{

  /**
   * Every key below follows the NAME:Type pattern, so the text after the colon is part of the key
   * string itself. Two keys differing only in that suffix are different keys.
   */
  public static final String BUFFERING_MODE = "BUFFERING_MODE:Boolean";

  public static final String TEMP_DIR = "TEMP_DIR:String";

  public static final String CA_CERT_FILE = "CA_CERT_FILE:String";

    public static final String USE_SYSTEM_PROXY_SETTINGS =      "USE_SYSTEM_PROXY_SETTINGS:Boolean";

  public static final String SERVER_NAME = "SERVER_NAME:String";

  /**
   * Both async keys are Integer-typed; the key strings themselves carry no unit.
   */
  public static final String ASYNC_TIMEOUT = "ASYNC_TIMEOUT:Integer";
  public static final String ASYNC_CHECK_INTERVAL = "ASYNC_CHECK_INTERVAL:Integer";
  /**
   * Prefix and suffix are separate String-valued keys used together for temporary file names.
   */
  public static final String TEMP_FILE_PREFIX =   "TEMP_FILE_PREFIX:String";
  public static final String TEMP_FILE_SUFFIX =   "TEMP_FILE_SUFFIX:String";

  //content given as an input stream
  public static final String CONTENT = "CONTENT:InputStream";
  /**
   * Because the suffix is Integer, this key can carry lengths only up to 2147483647.
   */
  public static final String CONTENT_LENGTH = "CONTENT_LENGTH:Integer";

  //retry
  public static final String RETRY = "RETRY:Integer";
  /**
   * Integer-valued companion to RETRY above.
   */
  public static final String RETRY_INTERVAL = "RETRY_INTERVAL:Integer";
}
