/*
 * Wraps a text box element of the template: the constructor reads the trimmed text of its Content
 * child, turns the first Content child into a tree of TextBoxTemplate items, and settles the font
 * size. When no font-size is given it falls back to 9pt and writes that value back into the
 * element's attributes. The context, filter, field, binding, aggregation, value expression, URL
 * and filter expression queries all return null, and the box reports itself as neither a component
 * nor a composite.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.dms.api.internal.FieldTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.api.internal.TextBoxTemplate;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xdo.template.online.dms.common.internal.DataAggregator;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;
import oracle.xdo.template.online.dms.common.internal.UrlProperty;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

public class XPTTextBox extends XPTItem implements TextBoxTemplate
{
  /**
   * Default size, used in the constructor when the element has no font-size and again in
   * getTextBoxFontSize.
   */
  static String sDefaultFontSize = "9pt";
  String mTextFontSize = null;
  String mTextContent = null;
  /**
   * Starts as an empty list and is replaced by the root Content item's children when Content
   * elements are found.
   */
  List<TextBoxTemplate.Item> mTextBoxItems = new ArrayList<TextBoxTemplate.Item>();

    public XPTTextBox(XMLElement xptElement, ReportTemplate report)
    {
      super(xptElement, report);
      mTemplateType = Template.TYPE.TEXT_BOX;
      XMLElement content = DMSXmlUtil.getFirstChildByTagName("Content", xptElement);
      // mTextContent stays null when there is no Content child; surrounding whitespace is trimmed
      // from the text.
      if (content != null)
        mTextContent = content.getText().trim();

        // Builds the items from the first Content child; without one the item list stays empty.
        List<XMLElement> elems = DMSXmlUtil.getChildrenByTagName("Content", xptElement);
        if (elems != null)
        {
          // The root item is named "content" and gets this text box as its owner; only its
          // children are kept, not the root itself.
          TextBoxTemplate.Content rootItem = new TextBoxTemplate.Content("content", elems.get(0),this);
          mTextBoxItems = rootItem.getChildItems();
        }
        
    String fontSize = getAttributes().get("font-size");
    // An empty font-size string counts as missing, the same as an absent attribute.
    if (fontSize !=  null && !fontSize.isEmpty())
      mTextFontSize = fontSize;
    else
    {
      mTextFontSize = sDefaultFontSize;
      // Writing the default back means later reads of this item's attributes also show 9pt, not
      // just this field.
      setAttribute("font-size", mTextFontSize);
    }
    }
    
    @Override
    public List<TextBoxTemplate.Item> getTextBoxItems()
    {
      return mTextBoxItems;
    }

    @Override
    public String getTextContent()
    {
      return mTextContent;
    }

    @Override
    public BusinessContext getBusinessContext()
    {
      return null;
    }
    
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

    @Override
    public Set<String> getUsedDataFields()
    {
      return null;
    }

    @Override
    public boolean isComponent()
    {
      return false;
    }
    
    @Override
    public Map<String, BindingInfo> getBindingInfoMap()
    {
      return null;
    }
    
    @Override
    public List<String> getFieldIDs()
    {
      return null;
    }

    @Override
    public List<FieldTemplate> getFieldTemplates()
    {
      return null;
    }

    @Override
    public DataAggregator getDataAggregatorAt(int sequenceNumber)
    {
      // The sequence number is ignored; a text box has no aggregation at any level.
      return null;
    }

    @Override
    public List<IValueExpression> getValueExpressionAt(int sequenceNumber)
    {
      return null;
    }
    
    @Override
    public Set<String> getFilterBindings()
    {
      return null;
    }

    @Override
    public Set<String> getConditionalFormatBindings()
    {
      return null;
    }

    @Override
    public List<UrlProperty> getUrlProperties()
    {
      return null;
    }

    @Override
    public boolean isComposite()
    {
      return false;
    }

	@Override
	public String getTextBoxFontSize()
	{
      // The field is package-visible and can be changed after construction, so an empty or null
      // value is reset to the default here and kept.
      if (mTextFontSize ==  null || mTextFontSize.length() ==  0)
    	  mTextFontSize = sDefaultFontSize;
      return mTextFontSize;  
	}
	
	@Override
	public ExpressionHandler getFilterExpressionHandler()
	{
		return null;
	}


  }
