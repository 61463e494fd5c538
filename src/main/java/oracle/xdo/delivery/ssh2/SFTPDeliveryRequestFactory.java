package oracle.xdo.delivery.ssh2;

import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestFactory;
import oracle.xdo.delivery.DeliveryRequestHandler;

/**
 * Pairs each SFTP request with a fresh SFTP handler, so every handler holds the connection state
 * of one delivery only.
 */
public class SFTPDeliveryRequestFactory implements DeliveryRequestFactory
{
  public SFTPDeliveryRequestFactory()
  {
    super();
  }

  /**
   * Create a instance of the SFTPDeliveryRequest.
   *
   * @return SFTPDeliveryRequest - new SFTPDeliveryRequest instance
   */
  public DeliveryRequest createRequest()
  {
    return new SFTPDeliveryRequest();
  }


  /**
   * Create a instance of the SFTPDeliveryRequestHandler.
   *
   * @return SFTPDeliveryRequestHandler - new SFTPDeliveryRequestHandler instance
   */
  public DeliveryRequestHandler createRequestHandler()
  {
    // A new handler is made on every call because the handler keeps its connection in fields.
    return new SFTPDeliveryRequestHandler();
  }


  public DeliveryRequestFactory getFactory()
  {
    return this;
  }


}
