/*
 * Row header field: an XPTRepeatableField that passes its element, business context and repeating
 * context path unchanged to the base and adds nothing else.
 */
package oracle.xdo.template.online.dms.service.xpt;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xml.parser.v2.XMLElement;

public class XPTRowHeader extends XPTRepeatableField
{
    public XPTRowHeader(XMLElement xptElement,
                        BusinessContext businessContext,
                        String repeatingContextPath)
    {
        super(xptElement, businessContext, repeatingContextPath);
    }
}
