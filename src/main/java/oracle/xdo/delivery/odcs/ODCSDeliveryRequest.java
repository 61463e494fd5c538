package oracle.xdo.delivery.odcs;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * A request that uploads the document to a folder of a document cloud service.
 */
public class ODCSDeliveryRequest extends AbstractDeliveryRequest implements ODCSPropertyDefinitions
{
  /**
   * All five must be set; the timeout is the only optional property, and the handler reads it as 0
   * (no timeout) when absent.
   */
  private static final String[] MANDATORY_PROPS =
  {
    ODCS_URL, ODCS_USERNAME, ODCS_PASSWORD, ODCS_FOLDER_NAME, ODCS_FILE_NAME
  };

  private static final String[] OPTIONAL_PROPS = { ODCS_TIMEOUT };

  public ODCSDeliveryRequest()
  {
    super();
  }

  public String[] getMandatoryProperties()
  {
    return MANDATORY_PROPS;
  }

  public String[] getOptionalProperties()
  {
    return OPTIONAL_PROPS;
  }
}
