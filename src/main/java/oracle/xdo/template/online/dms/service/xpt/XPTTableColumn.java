package oracle.xdo.template.online.dms.service.xpt;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xml.parser.v2.XMLElement;

/**
 * XPTTableColumn represents a column in a data table. 
 */
public class XPTTableColumn extends XPTRepeatableField
{
  private XPTTableColumnHeader mColumnHeader = null;
 
 //true means this object refers to a 'group by' column
  private boolean mbGrouping = false; 
  
  private String mAttributeSetName = null;
  private boolean bMultilineSupport = false; //do line folding if data is string
  private boolean bIsPositional = false;

  /**
   * String-typed non-function columns get line folding; a column whose formula is named "position"
   * aggregates by position.
   */
  public XPTTableColumn(XMLElement xptElement, BusinessContext businessContext, String contextPath)
    {
      super(xptElement, businessContext, contextPath);

      if (!isFunctor())
      {
        IData.TYPE type = mBusinessContext.getFieldType(mFieldID);
        if (type == IData.TYPE.STRING)
          bMultilineSupport = true;
      }
      //text indent is converted to padding when the column defines padding
      String colPadding = getAttribute("padding");
      // Text indent becomes padding only when the column has a non-empty padding attribute and
      // conditional formatting uses text indent.
      if (mConditionalFormatting != null && mConditionalFormatting.bHasTextIndent && colPadding != null && colPadding.length() > 0)
        mConditionalFormatting.convertTextIndentToPadding(colPadding); 
      if ("position".equals(mFormulaBinding.getFormulaName()))
        bIsPositional = true;
    }

    public boolean isPositional()
    {
      return bIsPositional;
    }
    
     public boolean hasMultilineSupport()
    {
      return bMultilineSupport;
    }

     public void setAttributeSetName(String attrSetName)
    {
      mAttributeSetName = attrSetName;
    }

    public String getAttributeSetName()
    {
      return mAttributeSetName;
    }

    public void setColumnHeader(XPTTableColumnHeader columnHeader)
    {
      mColumnHeader = columnHeader;
    }

    public XPTTableColumnHeader getColumnHeader()
    {
      return mColumnHeader;
    }

    /**
     * Sets whether this column is a grouping column.
     * @param hasGrouping true if this column groups the table rows.
     */
     void setGrouping(boolean hasGrouping)
    {
      mbGrouping = hasGrouping;
    }

    
  /**
   * Returns true if this column is a grouping column, i.e. it
   * repeats with a grouping in the template.
   * @return true if this column is a grouping column, false otherwise.
   */
   public boolean hasGrouping()
  {
    return mbGrouping;
  }
}
