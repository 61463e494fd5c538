/*
 * Repeatable field for a column header; the constructor passes its element, business context and
 * repeating context path to XPTRepeatableField and adds nothing else.
 */
package oracle.xdo.template.online.dms.service.xpt;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xml.parser.v2.XMLElement;

public class XPTColumnHeader extends XPTRepeatableField {

    public XPTColumnHeader(XMLElement xptElement,
                           BusinessContext businessContext,
                           String repeatingContextPath) {
        super(xptElement, businessContext, repeatingContextPath);

    }

}
