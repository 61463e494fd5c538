/*
 * Page footer template that HeaderOrFooter builds from the element; this class adds only the
 * showInLastPage flag and sets the PAGE_FOOTER type.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.api.internal.PageFooterTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xml.parser.v2.XMLElement;

public class XPTPageFooter
  extends HeaderOrFooter
  implements PageFooterTemplate
{
  boolean bShowInLastPage = false;
  
  public XPTPageFooter(XMLElement xptElement, ReportTemplate report)
  {
    super(xptElement, report);
    
    // Only the exact, case-sensitive value "true" sets the flag; a missing attribute leaves it
    // false.
    String sh = getAttribute("showInLastPage");
    this.bShowInLastPage = "true".equals(sh);
    
    this.mTemplateType = Template.TYPE.PAGE_FOOTER;
  }
  
  public boolean hasLastPageFooter()
  {
    return this.bShowInLastPage;
  }
}
