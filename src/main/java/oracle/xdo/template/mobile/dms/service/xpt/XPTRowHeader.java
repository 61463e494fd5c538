/*
 * Row header field that passes its element, business context and repeating context path unchanged
 * to XPTRepeatableField and adds nothing else.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xml.parser.v2.XMLElement;

public class XPTRowHeader extends XPTRepeatableField{
    public XPTRowHeader(XMLElement xptElement, BusinessContext businessContext, String repeatingContextPath){
        super(xptElement, businessContext, repeatingContextPath);
    }
}
