/*
 * Declares which properties an SMTP delivery request must carry and which it may carry, and fills
 * in defaults so charset, encoding and attachment order need not be supplied.
 */
package oracle.xdo.delivery.smtp;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryException;

public class SMTPDeliveryRequest 
    extends AbstractDeliveryRequest 
    implements SMTPPropertyDefinitions
{
  private static final String[] MANDATORY_PROPS = 
  {
      SMTP_FROM,
      SMTP_SUBJECT,
      SMTP_CONTENT_TYPE,
      SMTP_HOST,
      SMTP_CHARSET,
      SMTP_ENCODING,
  };
  
  private static final String[] OPTIONAL_PROPS =
  {
      SMTP_CONTENT_FILENAME,
      SMTP_TO_RECIPIENTS,
      SMTP_CC_RECIPIENTS,
      SMTP_BCC_RECIPIENTS,
      SMTP_REPLY_TO,
      SMTP_ATTACHMENT,
      SMTP_PORT,
      SMTP_USERNAME,
      SMTP_PASSWORD,
      SMTP_PORT,
      SMTP_ATTACHMENT_FIRST,
      SMTP_DELIVERY_STATUS_NOTIFICATION,
      SMTP_DISPOSITION_NOTIFICATION,
      SMTP_PROXY_HOST,
      SMTP_PROXY_PORT,
  };
  
  public SMTPDeliveryRequest()
  {
    super();
    // Two of these defaults, encoding and charset, are mandatory; the sender, subject, content
    // type and host must still come from the caller.
    this.addProperty(SMTP_ATTACHMENT_FIRST, new Boolean(false));
    this.addProperty(SMTP_ENCODING, "B");
    this.addProperty(SMTP_CHARSET, "UTF-8");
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
  
  public void setDocument(String pDocument,
      String pEncoding)
      throws DeliveryException
  {
    super.setDocument(pDocument, pEncoding);

    //SMTP request already has SMTP_CONTENT_TYPE as mandatory argument
    if(getProperty(SMTP_CONTENT_TYPE) == null)
    {
      // A content type set earlier is kept; otherwise an encoding of UTF-8 gives
      // text/plain;charset=UTF-8.
      addProperty(SMTP_CONTENT_TYPE, "text/plain;charset="+pEncoding);
    }
    // The disposition is set to inline whether or not a content type was already present.
    addProperty(SMTP_CONTENT_DISPOSITION, "inline");
  }
  
}
