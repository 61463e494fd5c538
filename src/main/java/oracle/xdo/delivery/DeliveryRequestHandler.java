package oracle.xdo.delivery;

/**
 * Interface of a class that actually handles a DeliveryRequest. A request
 * handler simply sends the request.
 *
 * @see oracle.xdo.delivery.DeliveryRequestFactory
 */
public interface DeliveryRequestHandler extends DeliveryPropertyDefinitions {
  /**
   * Submits the request to the real print servers or write out files.
   */
  void submitRequest(DeliveryRequest request) throws DeliveryException;

  /**
   * Updates the status of the request
   */
  void updateRequestStatus(DeliveryRequest rq) throws DeliveryException;
}
