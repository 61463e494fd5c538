/*
 * Ties the SMTP delivery types to the factory interfaces: each call creates a new
 * SMTPDeliveryRequest or SMTPDeliveryRequestHandler, and getFactory returns this instance.
 */
package oracle.xdo.delivery.smtp;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

public class SMTPDeliveryRequestFactory 
    implements DeliveryRequestFactory
{

  public DeliveryRequestFactory getFactory()
  {
    return this;
  }

  public DeliveryRequest createRequest()
  {
    return new SMTPDeliveryRequest();
  }

  public DeliveryRequestHandler createRequestHandler()
  {
    return new SMTPDeliveryRequestHandler();
  }

}
