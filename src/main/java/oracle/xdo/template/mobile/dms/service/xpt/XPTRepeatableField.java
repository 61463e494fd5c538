/*
 * Data field whose getContextPath returns the repeating context path given at construction instead
 * of the inherited one; setContextPath replaces that path.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xml.parser.v2.XMLElement;

public class XPTRepeatableField
  extends XPTDataField
{
  String mRepeatingContextPath = null;
  
  public XPTRepeatableField(XMLElement xptElement, BusinessContext businessContext, String repeatingContextPath)
  {
    super(xptElement, businessContext);
    this.mRepeatingContextPath = repeatingContextPath;
  }
  
  @Override
  public void setContextPath(String contextPath)
  {
    this.mRepeatingContextPath = contextPath;
  }
  
  @Override
  public String getContextPath()
  {
    return this.mRepeatingContextPath;
  }
}
