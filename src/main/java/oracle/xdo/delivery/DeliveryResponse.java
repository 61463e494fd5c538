package oracle.xdo.delivery;

/**
 * Carries one of the DeliveryStatusDefinitions codes along with any body the server returned.
 */
public interface DeliveryResponse 
{
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/DeliveryResponse.java /main/5 2010/09/28 15:16:42 devuser1 Exp $";
  /**
   * Returns the status.
   * @return status.
   */
  int getStatus();

  /**
   * Returns the status message.
   * @return status message.
   */
  String getStatusMessage();

  /**
   * Returns the body of the response if there is.
   * @return the response body
   */
  byte[] getBody();
}
