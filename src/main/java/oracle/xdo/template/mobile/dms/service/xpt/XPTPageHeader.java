/*
 * Page header template that HeaderOrFooter builds from the element; this class adds only the
 * showInFirstPage flag and sets the PAGE_HEADER type.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.api.internal.PageHeaderTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xml.parser.v2.XMLElement;

public class XPTPageHeader
  extends HeaderOrFooter
  implements PageHeaderTemplate
{
  boolean bShowInFirstPage = false;
  
  public XPTPageHeader(XMLElement xptElement, ReportTemplate report)
  {
    super(xptElement, report);
    
    // Only the exact, case-sensitive value "true" sets the flag; a missing attribute leaves it
    // false.
    String sh = getAttribute("showInFirstPage");
    this.bShowInFirstPage = "true".equals(sh);
    
    this.mTemplateType = Template.TYPE.PAGE_HEADER;
  }
  
  public boolean hasFirstPageHeader()
  {
    return this.bShowInFirstPage;
  }
}
