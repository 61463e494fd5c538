/*
 * Builds a list template from an XPT element whose binding child names one repeated data field.
 * init wraps the element in an XPTRepeatableField and takes that field's formatter and binding
 * info. It then reads the binding's select and sortOrder, the orientation attribute, and the
 * container size and margin CSS properties. Both constructors run init after the superclass
 * constructor, so mBusinessContext and the inherited context path are already set. Most
 * ListTemplate methods return these stored values; the aggregation, expression, filter and binding
 * map queries return null.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.mobile.dms.api.internal.ListTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xdo.template.mobile.dms.common.internal.DataAggregator;
import oracle.xdo.template.mobile.dms.common.internal.DataFormatter;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

public class XPTList
  extends XPTComponent
  implements ListTemplate
{
  /**
   * Full select path of the bound field; getFieldIDs wraps it in a one-element list.
   */
  String mFieldID = "";
  String mFieldName = "";
  IData.TYPE mFieldType = null;
  ListTemplate.ORIENTATION mOrientation = ListTemplate.ORIENTATION.VERTICAL;
  private String mListMargin = null;
  String mContainerHeight = null;
  String mContainerWidth = null;
  XPTRepeatableField mDataField = null;
  BindingInfo mBindingInfo = null;
  
  String mSortOrder = null;
  
  ExpressionHandler mExpressionHandler = null;
  
  DataFormatter mDataFormatter = null;
  
  public XPTList(XMLElement xptElement, BusinessContext businessContext, String contextPath)
  {
    super(xptElement, businessContext, contextPath);
    
    init(xptElement, contextPath);
  }
  
  public XPTList(XMLElement xptElement, ReportTemplate report)
  {
    super(xptElement, report);
    
    String ctxPath = report.getContextPath();
    init(xptElement, ctxPath);
  }
  
  /**
   * Delegates to the formatter taken from the data field during init.
   */
  public String getFormatMask()
  {
    return mDataFormatter.getFormatMask();
  }
  
  public String getFormatStyle()
  {
    return mDataFormatter.getFormatStyle();
  }
  
  private void init(XMLElement xptElement, String contextPath)
  {
    // The data field must be built first, because the formatter and binding info below are read
    // from it and it is registered as this list's field template.
    this.mDataField = new XPTRepeatableField(xptElement, this.mBusinessContext, contextPath);
    this.mDataFormatter = this.mDataField.getDataFormatter();
    addFieldTemplate(this.mDataField);
    this.mBindingInfo = this.mDataField.getBindingInfo();
    
    XMLElement binding = DMSXmlUtil.getFirstChildByTagName("binding", xptElement);
    this.mFieldID = binding.getAttribute("select");
    // Fills the context path only when it is missing and only for an absolute field ID; the parent
    // path comes from DMSXmlUtil.parent.
    if (this.mContextPath == null) {
      if (this.mFieldID.startsWith("/")) {
        this.mContextPath = DMSXmlUtil.parent(this.mFieldID);
      }
    }
    // Any value other than exactly "ascending" or "descending", including a missing attribute,
    // leaves mSortOrder null.
    String order = binding.getAttribute("sortOrder");
    if (order != null) {
      if ((order.equals("ascending")) || (order.equals("descending"))) {
        this.mSortOrder = order;
      }
    }
    // Keeps the text after the last slash, so "/DATA/ROW/NAME" gives "NAME"; with no slash
    // lastIndexOf is -1, so the whole ID is kept.
    this.mFieldName = this.mFieldID.substring(this.mFieldID.lastIndexOf("/") + 1);
    this.mFieldType = this.mBusinessContext.getFieldType(this.mFieldID);
    // Only the exact value "horizontal" switches orientation; anything else keeps the VERTICAL
    // default.
    if ("horizontal".equals(getAttribute("orientation"))) {
      this.mOrientation = ListTemplate.ORIENTATION.HORIZONTAL;
    }
    // container sizing properties are taken out of the CSS attributes
    Map<String, String> cssProps = getCSSAttributes();
    
    // Each remove yields null when the property is absent, so the container getters can return
    // null.
    this.mContainerHeight = cssProps.remove("height");
    this.mContainerWidth = cssProps.remove("width");
    this.mListMargin = cssProps.remove("margin");
    // An empty margin is turned into null, so getContainerMargin reports a missing margin in only
    // one way.
    if ((this.mListMargin == null) || (this.mListMargin.isEmpty())) {
      this.mListMargin = null;
    }
    this.mTemplateType = Template.TYPE.LIST;
  }
  
  @Override
  public DataFormatter getDataFormatter()
  {
    return this.mDataFormatter;
  }
  
  @Override
  public String getContainerHeight()
  {
    return this.mContainerHeight;
  }
  
  @Override
  public String getContainerWidth()
  {
    return this.mContainerWidth;
  }
  
  @Override
  public ListTemplate.ORIENTATION getOrientation()
  {
    return this.mOrientation;
  }
  
  @Override
  public String getFieldID()
  {
    return this.mFieldID;
  }
  
  @Override
  public String getFieldName()
  {
    return this.mFieldName;
  }
  
  @Override
  public IData.TYPE getItemType()
  {
    return this.mFieldType;
  }
  
  @Override
  public List<String> getFieldIDs()
  {
    // A new list is built on each call and holds only this list's single field ID.
    List<String> mFieldIDs = new ArrayList<>();
    mFieldIDs.add(getFieldID());
    return mFieldIDs;
  }
  
  /**
   * A list defines no aggregators, value expressions, binding map, conditional format bindings or
   * filter; these overrides return null rather than empty collections, so callers must test for
   * null.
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
    return this.mID;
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
  
  public IValueExpression getValueExpression()
  {
    return null;
  }
  
  public boolean isExpression()
  {
    return false;
  }
  
  @Override
  public BindingInfo getBindingInfo()
  {
    return this.mBindingInfo;
  }
  
  @Override
  public String getSortOrder()
  {
    return this.mSortOrder;
  }
  
  @Override
  public String getContainerMargin()
  {
    return this.mListMargin;
  }
}
