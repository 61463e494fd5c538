/*
 * Adds no behaviour of its own. Construction passes the element, business context and repeating
 * context path straight to XPTRepeatableField.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xml.parser.v2.XMLElement;

public class XPTColumnHeader extends XPTRepeatableField
{
    public XPTColumnHeader (XMLElement xptElement, BusinessContext businessContext, String repeatingContextPath)
    {
        super (xptElement, businessContext, repeatingContextPath);
    }
}
