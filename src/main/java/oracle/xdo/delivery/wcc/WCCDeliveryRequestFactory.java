/*
 * Creates the matching WCCDeliveryRequest and WCCDeliveryRequestHandler; getFactory returns this
 * same instance, and each create call returns a new object.
 */
package oracle.xdo.delivery.wcc;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

public class WCCDeliveryRequestFactory implements DeliveryRequestFactory
{
  public WCCDeliveryRequestFactory()
  {
    super();
  }

  public DeliveryRequestFactory getFactory()
  {
    return this;
  }

  public DeliveryRequest createRequest()
  {
    return new WCCDeliveryRequest();
  }

  public DeliveryRequestHandler createRequestHandler()
  {
    return new WCCDeliveryRequestHandler();
  }
}
