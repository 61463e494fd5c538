/*
 * Creates a new CNS request or CNS handler on each call.
 */
package oracle.xdo.delivery.cns;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

public class CNSDeliveryRequestFactory implements DeliveryRequestFactory {

    /**
     * Returns this same instance instead of building a new factory.
     */
    public DeliveryRequestFactory getFactory() {
        return this;
    }

    public DeliveryRequest createRequest() {
        return new CNSDeliveryRequest();
    }

    public DeliveryRequestHandler createRequestHandler() {
        return new CNSDeliveryRequestHandler();
    }
}
