/*
 * Pairs the WebDAV request type with its handler, so a caller obtains both from one factory;
 * getFactory returns this instance.
 */
package oracle.xdo.delivery.webdav;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * WebDAV specific factory for the delivery request and delivery request handler.
 *
 */
public class WebDAVDeliveryRequestFactory 
	implements DeliveryRequestFactory
{
	public DeliveryRequest createRequest()
	{
		return new WebDAVDeliveryRequest();
	}
	
	public DeliveryRequestHandler createRequestHandler()
	{
		return new WebDAVDeliveryRequestHandler();
	}
	
	public DeliveryRequestFactory getFactory()
	{
		return this;
	}
}
