/*
 * Page header template that records whether the header also appears on the first page and marks
 * its type as PAGE_HEADER.
 */
package oracle.xdo.template.online.dms.service.xpt;

import oracle.xdo.template.online.dms.api.internal.PageHeaderTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xml.parser.v2.XMLElement;

public class XPTPageHeader extends HeaderOrFooter
  implements PageHeaderTemplate
{
  boolean bShowInFirstPage = false;
  
  public XPTPageHeader (XMLElement xptElement, ReportTemplate report)
  {
      super (xptElement, report);
      String sh = getAttribute ("showInFirstPage");
      // Only the exact string "true" enables it; a missing or other value gives false.
      bShowInFirstPage = "true".equals(sh);
      mTemplateType = Template.TYPE.PAGE_HEADER;
  }

  public boolean hasFirstPageHeader()
  {
      return bShowInFirstPage;
  }
}
