package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.Set;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xml.parser.v2.XMLElement;

/**
 * This class is for parsing table column header element in xpt template.
 */
public class XPTTableColumnHeader extends XPTItem
{
    /*
     * the business context to define business filters associated
     * with this field.
     */
    BusinessContext mBusinessContext = null;

    /**
     * constructor.
     * 
     * @param xptElement  XPT item element.
     * @param businessContext  business context associated with this item.
     */
    public XPTTableColumnHeader(XMLElement xptElement, BusinessContext businessContext)
    {
        // The header element may be null when a column has no DataTableHeader, and this is passed
        // on as-is.
        super(xptElement);
        mBusinessContext = businessContext;
    }

    /**
     * Retrieves the label string for this TableColumnheader.
     * @return the label string.
     */
    public String getLabel()
    {
        // The label is read on every call and is null when the attribute is absent.
        return getAttributes().get("label");
    }

    /**
     * Returns the associated business context for this TableColumnHeader.
     * 
     * @return the business context.
     */
    public BusinessContext getBusinessContext()
    {
        return mBusinessContext;
    }

    /****************************************************************
     * 
     * The following methods that return null are required by the interface. 
     * 
     ****************************************************************/
    /**
     * Returns null because there is no contextual path for this TableHeader. 
     * 
     * @return null.
     */
    public String getContextPath()
    {
      // A header has no context path, so callers must accept null.
      return null;
    }


    /**
     * Null is returned, since TableColumnHeaders do not have filters. 
     * 
     * @return null.
     */
    public DMSFilter getFilter()
    {
      // A header has no filter, so callers must accept null.
      return null;
    }


    /**
     * Returns null, since there are no used data fields.
     * 
     * @return null.
     */
    public Set<String> getUsedDataFields()
    {
      // This returns null rather than an empty set, so callers have to check for null before
      // iterating.
      return null;
    }
}
