/*
 * Creates the HTTP delivery pair. Each createRequest call returns a new HTTPDeliveryRequest
 * preloaded with HTTP defaults, and each createRequestHandler call returns a new
 * HTTPDeliveryRequestHandler that sends it. getFactory returns this same instance.
 */
package oracle.xdo.delivery.http;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * HTTPDeliveryRequestFactory class
 *
 */
public class HTTPDeliveryRequestFactory implements DeliveryRequestFactory {

  public HTTPDeliveryRequestFactory() {
    super();
  }

  /* (non-Javadoc)
   * @see oracle.xdo.delivery.DeliveryRequestFactory#createRequest()
   */
  public DeliveryRequest createRequest() {
    return new HTTPDeliveryRequest();
  }

  /* (non-Javadoc)
   * @see oracle.xdo.delivery.DeliveryRequestFactory#createRequestHandler()
   */
  public DeliveryRequestHandler createRequestHandler() {
    return new HTTPDeliveryRequestHandler();
  }

  /* (non-Javadoc)
   * @see oracle.xdo.delivery.DeliveryRequestFactory#getFactory()
   */
  public DeliveryRequestFactory getFactory() {
    return this;
  }

}
