/*
 * Builds a list component from an XPT element by wrapping the element in an XPTRepeatableField,
 * registering that field through addFieldTemplate, and reading the bound field path, sort order,
 * orientation and container sizes from the element and its "binding" child. Both constructors
 * finish in init, which runs after the superclass constructor, so inherited fields such as
 * mBusinessContext and mContextPath are already set. getFormatMask, getFormatStyle,
 * getDataFormatter and getBindingInfo return the objects taken from the wrapped field in init.
 * Aggregation, filter and expression accessors return null or false.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.dms.api.internal.ListTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xdo.template.online.dms.common.internal.DataAggregator;
import oracle.xdo.template.online.dms.common.internal.DataFormatter;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

public class XPTList extends XPTComponent implements ListTemplate
{
    /**
     * Path taken from the binding's select attribute, possibly absolute; empty until init runs.
     */
    String mFieldID = "";
    String mFieldName = "";
    IData.TYPE mFieldType = null;
    ListTemplate.ORIENTATION mOrientation = ListTemplate.ORIENTATION.VERTICAL;
    /**
     * CSS margin of the list container, or null when the element gives none or an empty one.
     */
    private String mListMargin = null;
    String mContainerHeight = null;
    String mContainerWidth = null;
    
    XPTRepeatableField mDataField = null;
    BindingInfo mBindingInfo = null;
    String mSortOrder = null;
    
    ExpressionHandler mExpressionHandler = null;
    DataFormatter mDataFormatter = null;
    
    public XPTList (XMLElement xptElement, 
                    BusinessContext businessContext,
                    String contextPath)
    {
        super (xptElement, 
               businessContext,
               contextPath);
        init (xptElement, contextPath);
    }
    
    public XPTList (XMLElement xptElement,
                    ReportTemplate report)
    {
        super (xptElement, report);
        // The owning report's context path becomes the repeating context path of the wrapped data
        // field.
        String ctxPath = report.getContextPath();
        init (xptElement, ctxPath);
    }
    
    public String getFormatMask()
    {
        return mDataFormatter.getFormatMask();
    }
    
    public String getFormatStyle()
    {
        return mDataFormatter.getFormatStyle();
    }
    
    private void init (XMLElement xptElement, 
                      String contextPath)
    {
        mDataField = new XPTRepeatableField (xptElement, 
                                             mBusinessContext, 
                                             contextPath);
        
        mDataFormatter = mDataField.getDataFormatter();
        addFieldTemplate (mDataField); // adds the data field to the list of field templates
        
        mBindingInfo = mDataField.getBindingInfo();
        XMLElement binding = 
            DMSXmlUtil.getFirstChildByTagName ("binding", xptElement);
        
        mFieldID = binding.getAttribute ("select");
        // The context path is inferred only when none was inherited and the field path is
        // absolute; a relative select such as "AMOUNT" leaves it null.
        if (mContextPath == null)
        {
            if (mFieldID.startsWith ("/"))
            {
                mContextPath = DMSXmlUtil.parent (mFieldID);
            }
        }
        
        String order = binding.getAttribute ("sortOrder");
        // Any value other than exactly "ascending" or "descending", including a missing attribute,
        // leaves mSortOrder null.
        if (order != null) {
            if (order.equals ("ascending") ||
                order.equals ("descending"))
            {
                mSortOrder = order;
            }
        }
        
        // Keeps the text after the last slash: "/DATA/ROW/AMOUNT" gives "AMOUNT"; with no slash
        // lastIndexOf yields -1, so the whole path is kept.
        mFieldName = mFieldID.substring (mFieldID.lastIndexOf("/")+1);
        mFieldType = mBusinessContext.getFieldType(mFieldID);
        
        // Only the exact value "horizontal" switches orientation; anything else, including a
        // missing attribute, keeps the VERTICAL default.
        if ("horizontal".equals ( getAttribute ("orientation") ))
        {
            mOrientation = ListTemplate.ORIENTATION.HORIZONTAL;
        }
        
        // container width, height and margin settings
        Map<String, String> cssProps = getCSSAttributes();
        // Height, width and margin are removed from the map returned by getCSSAttributes and kept
        // as container settings.
        mContainerHeight = cssProps.remove("height");
        mContainerWidth = cssProps.remove("width");
        mListMargin = cssProps.remove("margin");
        
        // An empty margin is normalised to null, so callers need only test for null.
        if (mListMargin == null || mListMargin.isEmpty())
        {
            mListMargin = null;
        }
        
        mTemplateType = Template.TYPE.LIST;
    }
    @Override
    public DataFormatter getDataFormatter()
    {
        return mDataFormatter;
    }

    @Override
    public String getContainerHeight()
    {
        return mContainerHeight;
    }

    @Override
    public String getContainerWidth()
    {
        return mContainerWidth;
    }

    @Override
    public ListTemplate.ORIENTATION getOrientation()
    {
        return mOrientation;
    }

    @Override
    public String getFieldID()
    {
        return mFieldID;
    }

    @Override
    public String getFieldName()
    {
        return mFieldName;
    }

    @Override
    public IData.TYPE getItemType()
    {
        return mFieldType;
    }

    @Override
    public List<String> getFieldIDs()
    {
        // A new single-element list holding the bound field ID is built on every call.
        List<String> mFieldIDs = new ArrayList<String>();
        mFieldIDs.add (getFieldID());
        return mFieldIDs;
    }

    /**
     * Returns null for every level; callers must check for null before use.
     */
    @Override
    public DataAggregator getDataAggregatorAt(int level)
    {
        return null;
    }

    @Override
    public List<IValueExpression> getValueExpressionAt(int groupLevel)
    {
        return null;
    }

    @Override
    public Map<String, BindingInfo> getBindingInfoMap()
    {
        return null;
    }

    @Override
    public String getTemplateID()
    {
        return mID;
    }

    @Override
    public Set<String> getConditionalFormatBindings()
    {
        return null;
    }

    @Override
    public DMSFilter getFilter()
    {
        return null;
    }

    @Override
    public Set<String> getFilterBindings()
    {
        return null;
    }

    public IValueExpression getValueExpression() {
        return null;
    }

    public boolean isExpression() 
    {
        return false;
    }

    @Override
    public BindingInfo getBindingInfo() {
        return mBindingInfo;
    }

    @Override
    public String getSortOrder() 
    {
        return mSortOrder;
    }

    @Override
    public String getContainerMargin() {
        return mListMargin;
    }
}
