package oracle.xdo.delivery;

/**
 * Used with DeliveryRequest.submit(listener) for asynchronous delivery.
 */
public interface DeliveryResponseListener 
{
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/DeliveryResponseListener.java /main/5 2010/09/28 15:16:42 devuser1 Exp $";
  /**
   * Called when the response of an asynchronous delivery is received.
   * Implement this to process the request whose status has been changed to
   * STATUS_SUCCESSFUL, STATUS_SUCCESSFUL_WITH_WARNINGS, or STATUS_FAILED_XXX,
   * defined in DeliveryStatusDefinitions.
   */
  void responseReceived(DeliveryResponse r);
}
