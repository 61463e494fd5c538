package oracle.xdo.delivery;

/**
 * Constants to be used for delivery.
 */

public interface DeliveryConstants
{
  static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/DeliveryConstants.java /main/7 2010/09/28 15:16:42 devuser Exp $";

  /**
   * Byte count used as the buffer size for reading delivery content.
   */
  public static int READ_BUFFER_SIZE = 8192;
}
