/*
 * Represents a page header or footer item. It builds child templates from its element and reads an
 * optional height, converted through DMSDataUtil.convertMeasure. It binds no data: the business
 * context, context path, filter and used fields are all null.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.Set;

import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;
import oracle.xml.parser.v2.XMLElement;

public class HeaderOrFooter extends XPTItem {
    String mTextContent = "";
    /**
     * Kept when the height attribute is missing or empty. Otherwise it is replaced with the
     * converted measure.
     */
    String mHeight = "0x";

    public HeaderOrFooter (XMLElement xptElement, ReportTemplate report)
    {
        super (xptElement, report);
        mChildTemplates = createChildTemplates (xptElement);
        String h = getAttribute ("height");
        if (h != null && h.length () > 0)
            mHeight = DMSDataUtil.convertMeasure (h);
    }

    public String getHeight ()
    {
        return mHeight;
    }

    @Override
    public BusinessContext getBusinessContext ()
    {
        return null;
    }

    @Override
    public String getContextPath ()
    {
        return null;
    }

    @Override
    public DMSFilter getFilter ()
    {
        return null;  // not need filter
    }

    @Override
    public Set<String> getUsedDataFields ()
    {
        return null;   // not need data field.
    }
}
