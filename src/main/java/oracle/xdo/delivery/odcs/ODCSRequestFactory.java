/*
 * Supplies the document cloud channel's parts: each create call returns a new ODCSDeliveryRequest
 * or ODCSDeliveryRequestHandler, and getFactory returns this instance.
 */
package oracle.xdo.delivery.odcs;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * Creates the requests and handlers of the document cloud delivery channel.
 */
public class ODCSRequestFactory implements DeliveryRequestFactory
{
  public ODCSRequestFactory()
  {
  }

  public DeliveryRequest createRequest()
  {
    return new ODCSDeliveryRequest();
  }

  public DeliveryRequestHandler createRequestHandler()
  {
    return new ODCSDeliveryRequestHandler();
  }

  public DeliveryRequestFactory getFactory()
  {
    return this;
  }
}
