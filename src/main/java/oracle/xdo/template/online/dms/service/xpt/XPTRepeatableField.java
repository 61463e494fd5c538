/*
 * Data field that stores its context path itself: the path given to the constructor, or passed
 * later to setContextPath, is what getContextPath returns in place of the inherited behaviour.
 */
package oracle.xdo.template.online.dms.service.xpt;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xml.parser.v2.XMLElement;

public class XPTRepeatableField extends XPTDataField
{
    String mRepeatingContextPath = null;
    
    public XPTRepeatableField (XMLElement xptElement,
                               BusinessContext businessContext,
                               String repeatingContextPath)
    {
        super (xptElement, businessContext);
        mRepeatingContextPath = repeatingContextPath;
    }
    
    @Override
    public void setContextPath (String contextPath)
    {
        mRepeatingContextPath = contextPath;
    }
    
    @Override
    public String getContextPath()
    {
        return mRepeatingContextPath;
    }
}
