package oracle.xdo.delivery;

/**
 * Thrown when a delivery channel factory cannot be registered.
 */
public class InvalidFactoryException extends DeliveryException
{
  public InvalidFactoryException(String pMessage)
  {
    super(pMessage);
  }
}
