package oracle.xdo.delivery;

/**
 * Cancels delivery requests and cleans up the resources held by them.
 */
public interface DeliveryRequestCanceller {
  /**
   * Implementations receive the request to cancel and may throw DeliveryException if cancelling
   * fails.
   */
  public void cancelRequest(DeliveryRequest request) throws DeliveryException;
}
