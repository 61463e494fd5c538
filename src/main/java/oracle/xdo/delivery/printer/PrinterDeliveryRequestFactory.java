/*
 * Creates printer delivery requests and their matching handlers, a new instance on every call,
 * while getFactory returns this same factory object.
 */
package oracle.xdo.delivery.printer;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * Represents a factory of generating PrinterDeliveryRequest.
 */
public class PrinterDeliveryRequestFactory
	implements DeliveryRequestFactory
{
	public PrinterDeliveryRequestFactory(){
	}

	public DeliveryRequest createRequest(){
		return new PrinterDeliveryRequest();
	}

	public DeliveryRequestHandler createRequestHandler(){
		return new PrinterDeliveryRequestHandler();
	}
	
	public DeliveryRequestFactory getFactory(){
		return this;
	}
}
