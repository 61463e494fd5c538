/*
 * Stands for a page break in the layout: an unbound item whose template name is always
 * "PAGE_BREAK" and which has no business context, context path, filter or used data fields, so
 * each of those accessors returns null.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.Set;

import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xml.parser.v2.XMLElement;

public class XPTPageBreak extends XPTItem
{
    public XPTPageBreak (XMLElement xptElement, ReportTemplate owner)
    {
        super (xptElement);
    }
    
    @Override
    public String getTemplateName()
    {
        return "PAGE_BREAK";
    }
    
    @Override
    public BusinessContext getBusinessContext()
    {
        // page breaks will be unbound
        return null;
    }
    
    @Override
    public String getContextPath()
    {
        // page breaks will be unbound
        return null;
    }
    
    @Override
    public DMSFilter getFilter()
    {
        // page breaks will not have filters
        return null;
    }
    
    /**
     * Returns null rather than an empty set; callers must check.
     */
    @Override
    public Set<String> getUsedDataFields()
    {
        return null;
    }
}
