package oracle.xdo.delivery;

/**
 * Thrown when a request property is not defined.
 */
public class UndefinedPropertyException extends DeliveryException
{
  public UndefinedPropertyException(String pMessage)
  {
    super(pMessage);
  }
}
