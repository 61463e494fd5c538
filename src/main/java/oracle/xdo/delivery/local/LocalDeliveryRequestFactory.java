/*
 * Supplies the local file channel's parts: each createRequest or createRequestHandler call returns
 * a new LocalDeliveryRequest or LocalDeliveryRequestHandler, and getFactory returns this same
 * factory.
 */
package oracle.xdo.delivery.local;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * Creates the requests and handlers of the local file delivery channel.
 */
public class LocalDeliveryRequestFactory implements DeliveryRequestFactory
{
  public LocalDeliveryRequestFactory()
  {
  }

  public DeliveryRequest createRequest()
  {
    return new LocalDeliveryRequest();
  }

  public DeliveryRequestHandler createRequestHandler()
  {
    return new LocalDeliveryRequestHandler();
  }

  public DeliveryRequestFactory getFactory()
  {
    return this;
  }
}
