package oracle.xdo.delivery;

/**
 * Interface for Common Delivery Exception Codes.
 *
 */
public interface DeliveryStatusDefinitions
{
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/DeliveryStatusDefinitions.java /main/5 2010/09/28 15:16:42 devuser1 Exp $";

  /**
   * Initial entry value at instantiation
   * of a new <code>DeliveryRequest</code>
   */
  public static final int STATUS_NOT_DELIVERED = -1;

  /**
   * Successfully Completed
   */
  public static final int STATUS_SUCCESSFUL = 0;

  /**
   * Successfully Completed withh Warnings
   */
  public static final int STATUS_SUCCESSFUL_WITH_WARNINGS = 1;

  /**
   * UnSuccessfully Completed with Error
   */

  public static final int STATUS_FAILED_INVALID_RECIPIENT = 10;
  /**
   * Failure codes sit in 10 to 19, success in 0 and 1, and -1 means not yet delivered; keep new
   * codes inside these ranges.
   */
  public static final int STATUS_FAILED_IO_ERROR = 11;
  public static final int STATUS_FAILED_SERVER_ERROR = 12;
  /** the server is busy **/
  public static final int STATUS_FAILED_BUSY = 13;
  /** the server is in process */
  public static final int STATUS_SERVER_IN_PROCESS = 14;
  /** the client is in process */
  public static final int STATUS_CLIENT_IN_PROCESS = 15;
  /**
   * Values 14 and 15 mean the request is still in progress rather than failed, even though they
   * fall in the same numeric range.
   */
  public static final int STATUS_FAILED_INVALID_REQUEST = 16;
  /** the user is invalid */
  public static final int STATUS_FAILED_INVALID_USER = 17;
  /** the request is submitted, but can't deliver in a reasonable time amount */
  public static final int STATUS_FAILED_TIMEOUT = 18;
  /** the program is interrupted on the client side. */
  public static final int STATUS_FAILED_CLIENT_ERROR = 19;
}
