/*
 * Builds a text box template from a DataTextBox element. It keeps the trimmed text of the first
 * Content element, turns that element into a list of content items, and settles the font size from
 * the font-size attribute or a default. The data-binding, filter, aggregation, URL and context
 * accessors all return null, and isComponent and isComposite return false, so the text box exposes
 * no bindings or field templates of its own.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.mobile.dms.api.internal.FieldTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.api.internal.TextBoxTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xdo.template.mobile.dms.common.internal.DataAggregator;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.common.internal.UrlProperty;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

/**
 * This class is for parsing textbox in xpt template.
 * 
 * A textbox in xpt template:
 * <DataTextBox>
 *      <Content>
 *              Department manager: 
 *                 <specialTokenExpression type="dataToken">
 *                     <expression formulaName="variable" select="localVar:department_manager"/>
 *                 </specialTokenExpression>
 *          </Content>
 * </DataTextBox>
 */
public class XPTTextBox extends XPTItem implements TextBoxTemplate
{
    /**
     * Fallback font size, applied when the element's font-size attribute is missing or empty; it
     * is static, so every text box shares it.
     */
    static String sDefaultFontSize = "9pt";

    // the font-size for the text box.
    String mTextFontSize = null;

    // the text content for the text box.
    String mTextContent = null;
    
    // the content of text box.
    List<TextBoxTemplate.Item> mTextBoxItems = new ArrayList<TextBoxTemplate.Item>();

    /**
     * Constructor.
     * 
     * @param xptElement the text element in xpt temaplate.
     * @param report  the report template.
     */
    public XPTTextBox(XMLElement xptElement,
                        ReportTemplate report)
    {
        super(xptElement, report);
        mTemplateType = Template.TYPE.TEXT_BOX;

        // Only the first <Content> element is used. 
        XMLElement content = DMSXmlUtil.getFirstChildByTagName("Content", xptElement);
        if (content != null)
        {
                // Trimming drops the leading and trailing whitespace that comes from the XML
                // layout around the content.
                mTextContent = content.getText().trim();
        }
        
        List<XMLElement> elems = DMSXmlUtil.getChildrenByTagName("Content", xptElement);
        // The items are built from the first Content element; without one, the list stays empty.
        if (elems != null)
        {
            // The root Content item only serves to parse the element; its child items become the
            // text box items, and the root itself is not kept.
            TextBoxTemplate.Content rootItem = new TextBoxTemplate.Content("content", elems.get(0), this);
            mTextBoxItems = rootItem.getChildItems();
        }

        String fontSize = getAttributes().get("font-size");
        if (fontSize == null || fontSize.isEmpty())
        {
            mTextFontSize = sDefaultFontSize;
            // Writing the default back into the attributes means code reading getAttributes later
            // also sees the fallback size, not only getTextBoxFontSize.
            setAttribute("font-size", mTextFontSize);
        }
        else
            mTextFontSize = fontSize;
    }

    /**
     * {@inheritDoc}
     */
    public List<TextBoxTemplate.Item> getTextBoxItems()
    {
        return mTextBoxItems;
    }

    /**
     * {@inheritDoc}
     */
    public String getTextContent()
    {
        return mTextContent;
    }

    /**
     * The text box has no business context, context path, filter or used data fields, so these
     * return null rather than empty values; callers must handle null.
     */
    public BusinessContext getBusinessContext()
    {
        return null;
    }
    
    public String getContextPath()
    {
        return null;
    }

    public DMSFilter getFilter()
    {
      return null;
    }

    public Set<String> getUsedDataFields()
    {
      return null;
    }


    /**
     * Reports itself as neither a component nor a composite.
     */
    public boolean isComponent()
    {
      return false;
    }

    public boolean isComposite()
    {
      return false;
    }

    /**
     * There are no bindings, field IDs, field templates, aggregators, value expressions, filter or
     * conditional-format bindings, or URL properties, and each of these returns null rather than
     * an empty collection.
     */
    public Map<String, BindingInfo> getBindingInfoMap()
    {
        return null;
    }

    public List<String> getFieldIDs()
    {
        return null;
    }

    public List<FieldTemplate> getFieldTemplates()
    {
        return null;
    }

    public DataAggregator getDataAggregatorAt(int sequenceNumber)
    {
        return null;
    }

    public List<IValueExpression> getValueExpressionAt(int sequenceNumber)
    {
        return null;
    }

    public Set<String> getFilterBindings()
    {
        return null;
    }

    public Set<String> getConditionalFormatBindings()
    {
        return null;
    }

    public List<UrlProperty> getUrlProperties()
    {
        return null;
    }

    public String getTextBoxFontSize()
    {
        // mTextFontSize is package-visible and can be changed after construction, so the default
        // is reapplied here whenever it is null or empty.
        if (mTextFontSize == null || mTextFontSize.length() == 0)
            mTextFontSize = sDefaultFontSize;
        return mTextFontSize;
    }

    public ExpressionHandler getFilterExpressionHandler()
    {
        return null;
    }
}
