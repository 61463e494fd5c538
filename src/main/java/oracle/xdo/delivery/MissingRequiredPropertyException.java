package oracle.xdo.delivery;

/**
 * Thrown when a mandatory request property is not set.
 */
public class MissingRequiredPropertyException extends DeliveryException
{
  public MissingRequiredPropertyException(String pMessage)
  {
    super(pMessage);
  }
}
