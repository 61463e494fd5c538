/*
 * Template item for a header or footer region. The constructor builds child templates from the XML
 * element and stores its height, converted by DMSDataUtil.convertMeasure. The data-related
 * overrides (used fields, business context, filter, context path) all return null.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.Set;

import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xdo.template.online.dms.util.DMSDataUtil;
import oracle.xml.parser.v2.XMLElement;

public class HeaderOrFooter extends XPTItem {
    String mTextContent = "";
    /**
     * Kept when the height attribute is missing or empty; otherwise it holds the converted
     * measure.
     */
    String mHeight = "0x";

    public HeaderOrFooter(XMLElement xptElement, ReportTemplate report) {
        super(xptElement, report);
        //set children
        mChildTemplates = this.createChildTemplates(xptElement);
        //set height
        String h = getAttribute("height");
        if (h != null && h.length() > 0) {
            mHeight = DMSDataUtil.convertMeasure(h);
        }
    }

    @Override
    public Set<String> getUsedDataFields() {
        return null;
    }

    @Override
    public BusinessContext getBusinessContext() {
        return null;
    }

    @Override
    public DMSFilter getFilter() {
        return null;
    }

    public String getHeight() {
        return mHeight;
    }

    @Override
    public String getContextPath() {
        return null;
    }

}
