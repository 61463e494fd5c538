package oracle.xdo.delivery.ipp;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * Creates the requests and handlers of the IPP printer and IPP fax channels.
 */
public class IPPDeliveryRequestFactory implements DeliveryRequestFactory {

	public IPPDeliveryRequestFactory() {
	}

	/**
	 * The printer and fax channels share one request type. The phone number is added only for type
	 * "ipp_fax".
	 */
	public DeliveryRequest createRequest() {
		return new IPPDeliveryRequest();
	}

	public DeliveryRequestHandler createRequestHandler() {
		return new IPPDeliveryRequestHandler();
	}

	public DeliveryRequestFactory getFactory() {
		return this;
	}
}
