package oracle.xdo.delivery.ftp;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * Creates FTP requests and handlers as a matched pair, since requests cast their handler to the
 * FTP handler type.
 */
public class FTPDeliveryRequestFactory implements DeliveryRequestFactory {

    /**
     * Constructor
     */
    public FTPDeliveryRequestFactory() {
    }
    

    /**
     * Returns a request of ftp delivery
     * @return FTPDeliveryRequest
     */
    @Override
    public DeliveryRequest createRequest() {
        return new FTPDeliveryRequest();
    }


    /**
     * Returns a request handler of ftp delivery
     * @return FTPDeliveryRequestHandler
     */
    @Override
    public DeliveryRequestHandler createRequestHandler() {
        return new FTPDeliveryRequestHandler();
    }
    
    /**
    * Returns this - it is a factory.
    * 
    * @return DeliveryRequestFactory
    */
   @Override
   public DeliveryRequestFactory getFactory()
   {
     // The factory is its own factory, so callers asking for one get this instance back.
     return this;
   }

}
