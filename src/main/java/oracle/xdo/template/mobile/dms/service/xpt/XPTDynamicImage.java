package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xml.parser.v2.XMLElement;

/**
 * An image whose source (URL or image data) is the value of a bound field: a DynamicImage or an
 * ExternalImage element. It is a data field of type DYNAMIC_IMAGE.
 */
public class XPTDynamicImage extends XPTDataField
{
  public XPTDynamicImage(XMLElement xptElement, ReportTemplate reportTemplate)
  {
    super(xptElement, reportTemplate);
    // Set after the super constructor so it overrides any type the data field set.
    mTemplateType = Template.TYPE.DYNAMIC_IMAGE;
  }

  public XPTDynamicImage(XMLElement xptElement, BusinessContext businessContext)
  {
    super(xptElement, businessContext);
    // Images built from a business context alone get the same type.
    mTemplateType = Template.TYPE.DYNAMIC_IMAGE;
  }
}
