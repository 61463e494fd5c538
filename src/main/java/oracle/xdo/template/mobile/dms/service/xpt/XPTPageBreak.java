/*
 * Represents a page break item: it keeps only the XPT element passed to XPTItem, reports the fixed
 * template name "PAGE_BREAK", and returns null for business context, context path, filter and used
 * data fields.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.Set;

import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xml.parser.v2.XMLElement;

public class XPTPageBreak
  extends XPTItem
{
  public XPTPageBreak(XMLElement xptElement, ReportTemplate owner)
  {
    super(xptElement);
  }
  
  @Override
  public String getTemplateName()
  {
    return "PAGE_BREAK";
  }
  
  @Override
  public BusinessContext getBusinessContext()
  {
    return null;
  }
  
  @Override
  public String getContextPath()
  {
    return null;
  }

@Override
public DMSFilter getFilter() {
	return null;
}

@Override
public Set<String> getUsedDataFields() {
	return null;
}
}
