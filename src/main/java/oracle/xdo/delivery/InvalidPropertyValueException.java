package oracle.xdo.delivery;

/**
 * Thrown when a request property has a value of the wrong type.
 */
public class InvalidPropertyValueException extends DeliveryException
{
  public InvalidPropertyValueException(String pMessage)
  {
    super(pMessage);
  }
}
