/*
 * Page footer template that records whether the footer also appears on the last page and marks its
 * type as PAGE_FOOTER.
 */
package oracle.xdo.template.online.dms.service.xpt;

import oracle.xdo.template.online.dms.api.internal.PageFooterTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xml.parser.v2.XMLElement;

public class XPTPageFooter extends HeaderOrFooter
  implements PageFooterTemplate
{
  boolean bShowInLastPage = false;
  
  public XPTPageFooter (XMLElement xptElement, ReportTemplate report)
  {
      super (xptElement, report);
      String sh = getAttribute ("showInLastPage");
      // Only the exact string "true" enables it; a missing or other value gives false.
      bShowInLastPage = "true".equals(sh);
      mTemplateType = Template.TYPE.PAGE_FOOTER;
  }

  public boolean hasLastPageFooter() {
      return bShowInLastPage;
  }
}
