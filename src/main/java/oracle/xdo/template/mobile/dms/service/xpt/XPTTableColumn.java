package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xml.parser.v2.XMLElement;

/**
 * This class is for parsing table column element in xpt template.
 */
public class XPTTableColumn extends XPTRepeatableField
{
    private XPTTableColumnHeader mColumnHeader = null;
    private boolean              mbGrouping = false;

    private String               mAttributeSetName = null;

    // If set, the column value requires multi-line support.
    private boolean bMultilineSupport = false;
    
    // If set, the column is positional 
    private boolean bIsPositional = false;
    
    /**
     * constructor.
     * @param xptElement XPTTableColumn element.
     * 
     * @param businessContext  business context associated with the field.
     * @param contextPath  context path of the field.
     */
    public XPTTableColumn(XMLElement xptElement, 
            BusinessContext businessContext,
            String          contextPath)
    {
        super(xptElement, businessContext, contextPath);

        // Non-functor string columns get multi-line support.
        if (!isFunctor())
        {
          // The type comes from the business context through the field ID, not from the column
          // element.
          IData.TYPE type = mBusinessContext.getFieldType(mFieldID);
          if (type == IData.TYPE.STRING)
          {
            bMultilineSupport = true;
          }
        }

        // Note: conditional formatting may contain "text-indent" attributes.
        // These are converted to padding using the column padding.
        String colPadding = getAttribute("padding");
        // Text-indent is converted to padding only when the column declares a non-empty padding.
        if (mConditionalFormatting != null && 
            mConditionalFormatting.bHasTextIndent &&
            colPadding != null && colPadding.length() > 0)
        {
          mConditionalFormatting.convertTextIndentToPadding(colPadding);
        }
        
        // The "position" formula marks the column positional, and XPTTable then flags its
        // total-row expressions as positional aggregations.
        if ("position".equals(mFormulaBinding.getFormulaName()))
        {
            bIsPositional = true;
        }
    }
    
    
    public boolean isPositional()
    {
      return bIsPositional;
    }

    /**
     * Returns true if multi-line support is enabled. 
     * 
     * @return true if multi-line support is enabled.
     */
    public boolean hasMultilineSupport()
    {
      return bMultilineSupport;
    }
    
    /**
     * Sets the attribute set name for this column.
     *  
     * @param attrSetName  attribute set name for this column.
     */
    public void setAttributeSetName(String attrSetName)
    {
      mAttributeSetName = attrSetName;
    }

    
    /**
     * Returns the attribute set name associated with this column. 
     * 
     * @return attribute set name.
     */
    public String getAttributeSetName()
    {
      return mAttributeSetName;
    }

    /**
     * Sets the column header for the TableColumn.
     * @param columnHeader
     */
    public void setColumnHeader(XPTTableColumnHeader columnHeader)
    {
        mColumnHeader = columnHeader;
    }

    /**
     * Returns the column header for the TableColumn. 
     * 
     * @return an XPTTableColumnHeader instance.
     */
    public XPTTableColumnHeader getColumnHeader()
    {
        return mColumnHeader;
    }

    /**
     * Sets the grouping information for this table column. By default,
     * there is no grouping information.
     * 
     * @param hasGrouping true if a grouping exists.
     */
    void setGrouping(boolean hasGrouping)
    {
      // This is set by XPTTable when the column element has a repeatWith child.
      mbGrouping = hasGrouping;
    }

    /**
     * Returns true if this column has grouping elements. 
     * 
     * @return true if this column has grouping elements.
     */
    public boolean hasGrouping()
    {
      return mbGrouping;
    }
}
