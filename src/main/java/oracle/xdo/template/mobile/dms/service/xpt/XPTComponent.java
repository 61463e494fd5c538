package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.api.DataQueryRequest;
import oracle.xdo.template.mobile.dms.api.internal.ComponentTemplate;
import oracle.xdo.template.mobile.dms.api.internal.FieldTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xdo.template.mobile.dms.common.internal.DataAggregator;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.common.internal.UrlProperty;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * Base of the template items that render their own data (tables, lists, charts, crosstabs,
 * repeat sections, grids, images): their field templates, the fields they read, the bindings of
 * their filters, the total rows and summary expressions of each group level and one data
 * aggregator per level.
 */
public abstract class XPTComponent extends XPTItem implements ComponentTemplate
{
  protected BusinessContext mBusinessContext = null;
  protected DataQueryRequest mDataRequest = null;
  protected List<String> mFieldIDs = null;
  protected List<FieldTemplate> mFieldTemplates = null;
  protected List<UrlProperty> mUrlProperties = null;
  protected Set<String> mUsedDataFields = null;
  /**
   * Keyed by binding select, so a later binding with the same select replaces the earlier one.
   */
  protected Map<String, BindingInfo> mBindingInfoMap = new TreeMap<String, BindingInfo>();
  /**
   * Filled lazily by getDataAggregatorAt; a level appears here only after it has been asked for
   * and has summary expressions.
   */
  protected Map<Integer, DataAggregator> mAggregatorMap = new TreeMap<Integer, DataAggregator>();
  /** Group level to the field templates of that level's total row that are functors. */
  protected Map<Integer, List<FieldTemplate>> mExpressionFieldTemplateMap = new TreeMap<Integer, List<FieldTemplate>>();
  /** Group level to the value expressions of that level's total row, in cell order. */
  protected Map<Integer, List<IValueExpression>> mSummaryValueExpressionsMap = new TreeMap<Integer, List<IValueExpression>>();
  /**
   * Like the two maps above, keyed by the group level given to populateSummaryExpressionValues.
   */
  protected Map<Integer, XPTTotalRow> mTotalRowMap = new TreeMap<Integer, XPTTotalRow>();
  protected DMSFilter mDMSFilter = null;
  protected ExpressionHandler mFilterExpressionHandler = null;
  /**
   * Both sets stay null until a first field is added, so their getters can return null.
   */
  protected Set<String> mFilterBindings = null;
  protected Set<String> mConditionalFormatBindings = null;
  private XPTConditionalFormatting mConditionalFormatting = null;

  public XPTComponent(XMLElement xptElement, BusinessContext businessContext)
  {
    super(xptElement);
    // Must be set before initFilters, which returns at once without a business context.
    mBusinessContext = businessContext;
    initFilters();
  }

  public XPTComponent(XMLElement xptElement, BusinessContext businessContext, String contextPath)
  {
    this(xptElement, businessContext);
    // Set only after the delegated constructor has already run initFilters, so filter setup never
    // sees this context path.
    mContextPath = contextPath;
  }

  public XPTComponent(XMLElement xptElement, BusinessContext businessContext, DataQueryRequest dataRequest)
  {
    this(xptElement, businessContext);
    mDataRequest = dataRequest;
  }

  public XPTComponent(XMLElement xptElement, ReportTemplate report)
  {
    super(xptElement, report);
    mBusinessContext = report.getBusinessContext();
    initFilters();
  }

  /**
   * Reads the component's own filters element: a filter holding a formula becomes the filter
   * expression handler (the last one wins) and is taken out, the plain ones make the DMSFilter.
   * The fields both read are filter bindings.
   */
  private void initFilters()
  {
    // Without a business context the component has no filter, no filter expression handler and no
    // filter bindings.
    if (mBusinessContext == null)
      return;
    NodeList filtersList = mXptElement.getChildrenByTagName("filters");
    if (filtersList == null || filtersList.getLength() == 0)
      return;
    // Only the first filters element is read.
    XMLElement filtersElement = (XMLElement)filtersList.item(0);
    List<XMLElement> filters = DMSXmlUtil.getChildrenByTagName("filter", filtersElement);
    if (filters == null)
      return;
    XMLElement formulaFilter = null;
    for (XMLElement filter : filters)
    {
      XMLElement formula = (XMLElement)DMSXmlUtil.getFirstElementByTagName("formula", filter);
      if (formula == null)
        continue;
      // Each formula filter replaces the handler of the one before, so only the last handler is
      // kept, though the variables of every one are added as filter bindings.
      formulaFilter = filter;
      try
      {
        mFilterExpressionHandler = mBusinessContext.createExpressionHandler(formula);
        if (mFilterExpressionHandler != null)
          addFilterBindings(mFilterExpressionHandler.getUsedVariables());
      }
      catch (FormulaException e)
      {
        // A formula that does not parse makes the constructor fail.
        throw new IllegalStateException(e);
      }
    }
    if (formulaFilter != null)
      filtersElement.removeChild(formulaFilter);
    // Built whenever a filters element exists, even one with no filter children.
    mDMSFilter = new DMSFilter(filtersElement, mBusinessContext);
    List<BindingInfo> bindings = mDMSFilter.getBindingInfoList();
    if (bindings != null)
    {
      for (BindingInfo bnd : bindings)
      {
        addBindingInfo(bnd);
        addFilterBindings(java.util.Collections.singleton(bnd.getBindingSelect()));
      }
    }
  }

  private void addFilterBindings(java.util.Collection<String> fields)
  {
    // Null or empty input leaves mFilterBindings null rather than empty.
    if (fields == null || fields.isEmpty())
      return;
    if (mFilterBindings == null)
      mFilterBindings = new TreeSet<String>();
    mFilterBindings.addAll(fields);
  }

  /**
   * Adds a field template; the fields its conditional formats read become conditional format
   * bindings.
   */
  public void addFieldTemplate(FieldTemplate fieldTemplate)
  {
    if (mFieldTemplates == null)
      mFieldTemplates = new ArrayList<FieldTemplate>();
    mFieldTemplates.add(fieldTemplate);
    // Only data fields add conditional format bindings; other field templates are only listed.
    if (fieldTemplate instanceof XPTDataField)
    {
      XPTConditionalFormatting cf = ((XPTDataField)fieldTemplate).getConditionalFormatting();
      List<String> used = cf != null ? cf.getUsedFields() : null;
      if (used != null && used.size() > 0)
      {
        if (mConditionalFormatBindings == null)
          mConditionalFormatBindings = new TreeSet<String>();
        mConditionalFormatBindings.addAll(used);
      }
    }
  }

  public void addUrlProperty(UrlProperty urlProperty)
  {
    if (mUrlProperties == null)
      mUrlProperties = new ArrayList<UrlProperty>();
    mUrlProperties.add(urlProperty);
  }

  public void addUsedField(String fieldPath)
  {
    // The set is made even for a null path, so after any call getUsedDataFields is non-null.
    if (mUsedDataFields == null)
      mUsedDataFields = new TreeSet<String>();
    if (fieldPath != null)
      mUsedDataFields.add(fieldPath);
  }

  public void addUsedFieldSet(Set<String> fields)
  {
    if (mUsedDataFields == null)
      mUsedDataFields = new TreeSet<String>();
    if (fields != null)
      for (String fld : fields)
        if (fld != null)
          mUsedDataFields.add(fld);
  }

  /** Adds the filter and conditional format bindings to the used fields. */
  protected void updateUsedFieldSet()
  {
    // Bindings added after this call are not copied, so subclasses call it once all their headers,
    // measures and fields are added.
    addUsedFieldSet(mFilterBindings);
    addUsedFieldSet(mConditionalFormatBindings);
  }

  void addBindingInfo(BindingInfo bindingInfo)
  {
    if (bindingInfo != null)
      mBindingInfoMap.put(bindingInfo.getBindingSelect(), bindingInfo);
  }

  /**
   * For each source field, records its binding in the binding map and appends it to tgtList (a
   * null binding is appended but not mapped).
   */
  void updateBindingInfos(List<? extends XPTDataField> srcFields, List<BindingInfo> tgtList)
  {
    for (XPTDataField fld : srcFields)
    {
      // Assumes each source field has a formula binding.
      BindingInfo bindInfo = fld.getFormulaBinding().getBindingInfo();
      addBindingInfo(bindInfo);
      tgtList.add(bindInfo);
    }
  }

  /**
   * The total row held by a group element (the repeatWith of a grouping) gives the summaries of
   * group level level-1: levels count from 0 for the outermost grouping.
   */
  protected void populateSummaryExpressionValuesAtLevel(int level, XMLElement container)
  {
    // For example, level 1 records group level 0 and level 3 records group level 2.
    populateSummaryExpressionValues(level - 1, container);
  }

  /**
   * The total row held by the element gives the summaries of the group level: its value
   * expressions, its functor fields, and the fields it reads.
   */
  protected void populateSummaryExpressionValues(int level, XMLElement container)
  {
    // Without a total row the level is left out of every map, so getValueExpressionAt returns null
    // and no aggregator is made for it.
    XPTTotalRow totalRow = createTotalRowIfAny(mXptElement, container, mBusinessContext);
    if (totalRow == null)
      return;
    // Calling again for the same level replaces all three entries for that level.
    mTotalRowMap.put(level, totalRow);
    List<IValueExpression> exprs = new ArrayList<IValueExpression>();
    for (XPTAggregateField aggr : totalRow.getAggregateFields())
    {
      // One expression per aggregate field, in the total row's field order.
      exprs.add(aggr.getFormulaBinding().getValueExpression());
      addUsedFieldSet(aggr.getUsedDataFields());
    }
    mSummaryValueExpressionsMap.put(level, exprs);
    mExpressionFieldTemplateMap.put(level, totalRow.geFieldTemplates());
  }

  public DataQueryRequest getDataQueryRequest()
  {
    return mDataRequest;
  }

  public Map<Integer, List<FieldTemplate>> getExpressionFieldTemplateMap()
  {
    return mExpressionFieldTemplateMap;
  }

  public BusinessContext getBusinessContext()
  {
    return mBusinessContext;
  }

  public String getContextPath()
  {
    return mContextPath;
  }

  public DMSFilter getFilter()
  {
    return mDMSFilter;
  }

  public Set<String> getUsedDataFields()
  {
    return mUsedDataFields;
  }

  public boolean isComponent()
  {
    return true;
  }

  public boolean isComposite()
  {
    return false;
  }

  public Map<String, BindingInfo> getBindingInfoMap()
  {
    return mBindingInfoMap;
  }

  public List<String> getFieldIDs()
  {
    return mFieldIDs;
  }

  public List<FieldTemplate> getFieldTemplates()
  {
    return mFieldTemplates;
  }

  /** The aggregator of a group level, made from that level's summary expressions when first asked. */
  public DataAggregator getDataAggregatorAt(int level)
  {
    // Made once per level; a later change to that level's summary expressions does not rebuild a
    // cached aggregator. With no or empty expressions, null is returned and nothing is cached.
    DataAggregator aggr = mAggregatorMap.get(level);
    List<IValueExpression> exprs = mSummaryValueExpressionsMap.get(level);
    if (aggr == null && exprs != null && exprs.size() > 0)
    {
      aggr = new DataAggregator(exprs);
      mAggregatorMap.put(level, aggr);
    }
    return aggr;
  }

  @Override
  public Map<Integer, DataAggregator> getDataAggregatorMap()
  {
    return mAggregatorMap;
  }

  public List<IValueExpression> getValueExpressionAt(int level)
  {
    return mSummaryValueExpressionsMap.get(level);
  }

  public Set<String> getFilterBindings()
  {
    return mFilterBindings;
  }

  /** The conditional formatting of the component itself (its first one), or null. */
  public XPTConditionalFormatting getConditionalFormatting()
  {
    // While no element is found, the lookup is repeated on every call.
    if (mConditionalFormatting == null)
    {
      XMLElement cf = DMSXmlUtil.getFirstChildByTagName("conditionalFormatting", getXptElement());
      if (cf != null)
        mConditionalFormatting = new XPTConditionalFormatting(cf, mBusinessContext);
    }
    return mConditionalFormatting;
  }

  public Set<String> getConditionalFormatBindings()
  {
    return mConditionalFormatBindings;
  }

  public List<UrlProperty> getUrlProperties()
  {
    return mUrlProperties;
  }

  public ExpressionHandler getFilterExpressionHandler()
  {
    return mFilterExpressionHandler;
  }
}
