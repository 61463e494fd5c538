/*
 * Creates a fresh external-command request or handler on each call and returns itself as the
 * factory.
 */
package oracle.xdo.delivery.external;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

public class ExternalDeliveryRequestFactory implements DeliveryRequestFactory {

    public DeliveryRequest createRequest() {
        return new ExternalDeliveryRequest();
    }

    public DeliveryRequestHandler createRequestHandler() {
        return new ExternalDeliveryRequestHandler();
    }

    public DeliveryRequestFactory getFactory() {
        return this;
    }
}
