package oracle.xdo.delivery.local;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * A request that saves the document to a file on this machine.
 */
public class LocalDeliveryRequest extends AbstractDeliveryRequest implements LocalPropertyDefinitions
{
  /**
   * LOCAL_DESTINATION is the only mandatory property.
   */
  private static final String[] MANDATORY_PROPS = { LOCAL_DESTINATION };

  public LocalDeliveryRequest()
  {
    super();
  }

  public String[] getMandatoryProperties()
  {
    return MANDATORY_PROPS;
  }

  public String[] getOptionalProperties()
  {
    // Null rather than an empty array: this channel has no optional properties.
    return null;
  }
}
