package oracle.xdo.delivery.rightfax;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * Factory that pairs RightFax requests with their handler so both are created together.
 */
public class RightFaxDeliveryRequestFactory 
    implements DeliveryRequestFactory 
{

    public RightFaxDeliveryRequestFactory()
    {
    }

    /** 
     * Creates a new delivery request.
     * @return the delivery request object
     */
    public DeliveryRequest createRequest()
    {
 	// Each call yields a fresh request carrying the default endpoint properties.
 	return new RightFaxDeliveryRequest();
    }

    /** 
     * Creates the delivery request handler for this factory
     * @return the delivery request handler for this factory
     */
    public DeliveryRequestHandler createRequestHandler() 
    {
	return new RightFaxDeliveryRequestHandler();
    }

    /** 
     * Gets the factory of this delivery request factory
     * @return the factory of this delivery request factory
     */
    public DeliveryRequestFactory getFactory()
    {
	// The factory is its own factory.
	return this;
    }
}
