package oracle.xdo.delivery.iaas.objectstorage;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/** 
 * The factory class of the domain objects for Oracle Object Storage Service
 * 
 * Following are the domain objects for OSS.
 * <ul>
 *   <li>Request = ObjectStorageServiceDeliveryRequest</li>
 *   <li>Request Handler = ObjectStorageServiceDeliveryRequestHandler</li>
 * </ul>
 */
public class ObjectStorageServiceDeliveryRequestFactory implements DeliveryRequestFactory, ObjectStorageServicePropertyDefinitions
{
    /**
     * Each call returns a new, independent request; none is cached.
     */
    @Override
    public DeliveryRequest createRequest()
    {
        return new ObjectStorageServiceDeliveryRequest();
    }

    @Override
    public DeliveryRequestHandler createRequestHandler()
    {
        return new ObjectStorageServiceDeliveryRequestHandler();
    }

    @Override
    public DeliveryRequestFactory getFactory()
    {
        // The factory returns itself, so no other instance is involved.
        return this;
    }
}
