/*
 * Creates the request and handler pair used to deliver content to Oracle Object Storage Cloud;
 * each create call returns a fresh instance, and getFactory returns this same factory.
 */
package oracle.xdo.delivery.objectstorage;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * DeliveryRequestFactory implementation for Oracle Object Storage Cloud
 */
public class ObjectStorageDeliveryRequestFactory
  implements DeliveryRequestFactory, ObjectStoragePropertyDefinitions
{
  public DeliveryRequest createRequest() {
    return new ObjectStorageDeliveryRequest();
  }

  public DeliveryRequestHandler createRequestHandler() {
    return new ObjectStorageDeliveryRequestHandler();
  }

  public DeliveryRequestFactory getFactory() {
    return this;
  }
}
