/*
 * Describes a content server delivery request: which properties a caller must set and which it may
 * set, with document storage and access handed unchanged to AbstractDeliveryRequest.
 */
package oracle.xdo.delivery.wcc;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryException;

public class WCCDeliveryRequest
  extends AbstractDeliveryRequest
  implements WCCPropertyDefinitions
{
    /**
     * Both getters return these shared arrays themselves, so a caller that modifies one changes it
     * for every request.
     */
    private final static String[] MANDATORY_PROPS =
    {
      "dDocAuthor",
      "dSecurityGroup",
      "dDocType",
      "dDocTitle",
      "fileName:String",
        "URI:String",
        "USERNAME:String"
    };

    private final static String[] OPTIONAL_PROPS =
    {
      "dDocName",
      "dDocAccount",
      "dRevLabel:String",
      "PASSWORD:String"
    };

  public WCCDeliveryRequest()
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

  protected Object getDocument()
  {
    return super.getDocument();
  }

  public void setDocument(String pDocument, String pEncoding) throws DeliveryException
  {
    super.setDocument(pDocument, pEncoding);
  }
}
