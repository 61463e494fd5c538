package oracle.xdo.template.online.dms.service.xpt;

import java.util.Set;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xml.parser.v2.XMLElement;

/**
 * Header of one table column; it carries only its label and FO properties and has no data binding,
 * filter or context path.
 */
public class XPTTableColumnHeader extends XPTItem
{
  BusinessContext mBusinessContext = null;

  public XPTTableColumnHeader(XMLElement xptElement, BusinessContext businessContext)
  {
    super(xptElement);
    mBusinessContext = businessContext;
  }

  public String getLabel()
  {
    // Null when the DataTableHeader has no label attribute; the table stores that null in its
    // header label list.
    return getAttributes().get("label");
  }

  /**
   * <p>Returns the business context given at construction.
   * @return the business context
   */
  @Override
  public BusinessContext getBusinessContext()
  {
    return mBusinessContext;
  }

  /**
   * <p>Returns null, context path not required by column header.
   * @return null
   */
  @Override
  public String getContextPath()
  {
    return null;
  }

  @Override
  public DMSFilter getFilter()
  {
    return null;
  }

  /**
   * Returns the data fields/functions used by this object
   * @return returns null, column header has no used data fields.
   */
  @Override
  public Set<String> getUsedDataFields()
  {
    return null;
  }
}
