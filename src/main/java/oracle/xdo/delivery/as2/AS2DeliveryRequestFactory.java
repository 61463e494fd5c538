package oracle.xdo.delivery.as2;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * Factory of the AS2 delivery channel.
 */
public class AS2DeliveryRequestFactory implements DeliveryRequestFactory
{
  /**
   * Each call returns a fresh request, so callers never share request state.
   */
  public DeliveryRequest createRequest()
  {
    return new AS2DeliveryRequest();
  }

  /**
   * A new handler for each request, since the handler keeps the request it submitted.
   */
  public DeliveryRequestHandler createRequestHandler()
  {
    return new AS2DeliveryRequestHandler();
  }

  /**
   * The factory serves as its own factory.
   */
  public DeliveryRequestFactory getFactory()
  {
    return this;
  }
}
