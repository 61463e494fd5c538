package oracle.xdo.delivery;

/**
 * Thrown when no factory is registered for the requested type.
 */
public class UndefinedRequestTypeException extends DeliveryException
{
  public UndefinedRequestTypeException(String pMessage)
  {
    super(pMessage);
  }
}
