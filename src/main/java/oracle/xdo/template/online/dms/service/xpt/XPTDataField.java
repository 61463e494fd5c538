/*
 * Builds a report data field from its XML element and a business context. It resolves the field's
 * formula binding, chooses a formatter from the output format and value type, and parses the
 * optional url attribute, conditional formatting and filters. It also collects every data field
 * that any of these reads. That union then sets mContextPath through
 * DMSDataUtil.findMaximalContextPath. All setup happens once in initialize, which both
 * constructors call; the remaining methods mostly return cached state or delegate to the formula
 * binding.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import oracle.xdo.template.online.dms.api.internal.FieldTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.XDODmsException;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.common.internal.DMSDateFormatter;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xdo.template.online.dms.common.internal.DMSNumberFormatter;
import oracle.xdo.template.online.dms.common.internal.DataFormatter;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;
import oracle.xdo.template.online.dms.common.internal.UrlProperty;
import oracle.xdo.template.online.dms.common.internal.XLSXDateFormatter;
import oracle.xdo.template.online.dms.common.internal.XLSXNumberFormatter;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.util.DMSDataUtil;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class XPTDataField extends XPTItem implements FieldTemplate
{
  /**
   * Null when there is no url attribute or when parsing it throws XDODmsException.
   */
  UrlProperty mUrlproperty = null;
  boolean bHasSort = false;
  IData.SortInfo mSortInfo = null;
  private String mFieldName = null;
  protected XPTFormulaBinding mFormulaBinding = null;
  protected boolean bIsLiteral = false;
  private DataFormatter mDataFormatter = null;
  /**
   * Set in initialize to the formula name for literals and for functors that are not simple
   * aggregations, and otherwise to the first binding field.
   */
  protected String mFieldID = "";
  BusinessContext mBusinessContext = null;
  protected XPTConditionalFormatting mConditionalFormatting = null;
  /**
   * Sorted set of every field read by the binding, dynamic format mask, conditional formatting,
   * filters and URL, used to derive mContextPath.
   */
  Set<String> mUsedDataFields = null;
  ExpressionHandler mFilterExpressionHandler = null;
  /**
   * Built only from the filters that carry no formula; the formula filter is handled by
   * mFilterExpressionHandler.
   */
  protected DMSFilter  mDMSFilter = null;
  
  public XPTDataField(XMLElement xptElement, ReportTemplate reportTemplate)
  {
    super(xptElement, reportTemplate);
    BusinessContext businessContext = reportTemplate.getBusinessContext();
    // Unlike the other constructor, this one takes its business context from the report template.
    initialize(xptElement, businessContext);
    mTemplateType = Template.TYPE.DATA_FIELD;
  }
  
  public XPTDataField(XMLElement xptElement, BusinessContext businessContext)
  {
    super(xptElement);
    initialize(xptElement, businessContext);
    mTemplateType = Template.TYPE.DATA_FIELD;
  }
  
  public ExpressionHandler getFilterExpressionHandler() {
    return mFilterExpressionHandler;
  }
  
  /**
   * The order matters: the formatter depends on the binding's type, the used fields start from the
   * binding and then grow, and the context path is computed last from the full set.
   */
  private void initialize(XMLElement xptElement, BusinessContext businessContext)
  {
    // With no context, the early return leaves the binding, formatter and used-field set null.
    if (businessContext == null) { return; }
    
    mBusinessContext = new BusinessContext(businessContext);
    
    // Keeps a context path that is already set and falls back to the business context's path only
    // when it is absent.
    if (mContextPath == null) {
      mContextPath = mBusinessContext.getContextPath();
    }

    String urlPropVal = getAttribute("url");
    if (urlPropVal!=null) {
      try {
        mUrlproperty = new UrlProperty(urlPropVal, mContextPath, mBusinessContext);
        String textDecoration = this.getAttribute("text-decoration");
        // Any text-decoration other than "none" is passed to the URL property as a CSS
        // declaration, for example "text-decoration:underline".
        if (textDecoration!=null && !textDecoration.equals("none")) {
          mUrlproperty.setTextDecorationStyle("text-decoration:" + textDecoration);            
        } 
      } catch (XDODmsException e) {
        // ignore UrlProperty
        mUrlproperty = null;
      }
    }
    mFormulaBinding = new XPTFormulaBinding(xptElement, mBusinessContext, "");
    IData.TYPE type = mFormulaBinding.getType();
    // A repeatable field bound directly to a field takes its type from the business context rather
    // than from the binding.
    if ((this instanceof XPTRepeatableField) && mFormulaBinding.isFieldBinding()) {
      String fldID = mFormulaBinding.getBindingSelect();
      type = mBusinessContext.getFieldType(fldID);
    }
    String fm = getAttribute("formatMask");
    Locale loc = mBusinessContext.getLocale();
    TimeZone tz = mBusinessContext.getTimeZone();
    // A formatter is built only for non-string types with a non-empty mask; XLSX output gets the
    // XLSX variants, DATE gets a date formatter, and every other type gets a number formatter.
    if (type != IData.TYPE.STRING && fm!=null && fm.length()>0)
    {
      String fs = getAttribute("formatStyle");
      IData.FORMAT outputFormat = mBusinessContext.getOutputFormat();
      if (outputFormat == IData.FORMAT.XLSX) {
        if (type == IData.TYPE.DATE) {
          mDataFormatter = new XLSXDateFormatter(fm, fs, loc, tz);
        } else {
          mDataFormatter = new XLSXNumberFormatter(fm, fs, loc);
        }
      } else {
        if (type == IData.TYPE.DATE) {
          mDataFormatter = new DMSDateFormatter(fm, fs, loc, tz);
        } else {
          mDataFormatter = new DMSNumberFormatter(fm, fs, loc);
        }
      }
    }
    if (mDataFormatter instanceof DMSDateFormatter) {
      String flag = this.getAttribute("ignoreUserTimezone");
      // Only the exact string "true" turns on ignoring the user time zone.
      if ("true".equals(flag)) {
        ((DMSDateFormatter)mDataFormatter).setIgnoreUserTimezone(true);
      }
    } else if (mDataFormatter instanceof XLSXDateFormatter) {
      String flag = this.getAttribute("ignoreUserTimezone");
      if ("true".equals(flag)) {
        ((XLSXDateFormatter)mDataFormatter).setIgnoreUserTimezone(true);
      }
    }
    String colPadding = getAttribute("padding");
    if (mConditionalFormatting!=null && mConditionalFormatting.bHasTextIndent)
    {
      if (colPadding!=null && colPadding.length()>0){
        mConditionalFormatting.convertTextIndentToPadding(colPadding);
      }
    } else {
      // Only the first conditionalFormatting child is used.
      NodeList cfs = mXptElement.getChildrenByTagName("conditionalFormatting");
      if (cfs!=null && cfs.getLength()>0) {
        XMLElement xptConditionalFormatting = (XMLElement)cfs.item(0);
        mConditionalFormatting = new XPTConditionalFormatting(xptConditionalFormatting, mBusinessContext);
      }
    }
    mUsedDataFields = new TreeSet<String>(mFormulaBinding.getUsedDataFields());
    // A dynamic mask names a data field, which is counted as used only when the business context
    // knows that field's type.
    if (mDataFormatter!=null && mDataFormatter.isDynamicFormatMask()) {
      String maskingField = mDataFormatter.getFormatMask();
      IData.TYPE fldType = mBusinessContext.getFieldType(maskingField);
      if (fldType!=null) { 
        mUsedDataFields.add(maskingField);
      }
    }
    if (mConditionalFormatting!=null){
      List<String> condFormatUsedFields = mConditionalFormatting.getUsedFields();
      if (condFormatUsedFields!=null && condFormatUsedFields.size() >0)
      {
        mUsedDataFields.addAll(condFormatUsedFields);
      }
    }

    bIsLiteral = mFormulaBinding.isLiteral();
    
    if (mFormulaBinding.isFunctor())
    {
    }

    // A non-aggregating functor is identified by its formula name, while a simple aggregation
    // falls through to its first bound field.
    if ( !mFormulaBinding.isSimpleAggregation() && mFormulaBinding.isFunctor() )
    {
      mFieldID = mFormulaBinding.getFormulaName();
    } else if (bIsLiteral) {
      mFieldID = mFormulaBinding.getFormulaName();
    } else {
      mFieldID = mFormulaBinding.firstBindingField();
    }
    
    NodeList filtersList = mXptElement.getChildrenByTagName("filters");
    if (filtersList != null && filtersList.getLength()>0)
    {
      // classify filters into plain ones and those bearing formula
      XMLElement filtersElement = (XMLElement)filtersList.item(0);
      List<XMLElement> filters = DMSXmlUtil.getChildrenByTagName("filter", filtersElement);
      if (filters != null)
      {
        int filterCnt = filters.size();
        XMLElement formulaFilter = null;
        
        // find filter bearing formula and remove it
        for (int j = 0; j < filterCnt; j++)
        {
          // check if this element contains formula
          XMLElement formula = (XMLElement)DMSXmlUtil.getFirstElementByTagName("formula", filters.get(j));
          // When several filters carry a formula, each one's variables are added to the used
          // fields, but the handler and formulaFilter end up as the last one found.
          if (formula != null)
          {
            formulaFilter = filters.get(j);
            // create associated expression hander
            try
            {
              mFilterExpressionHandler = mBusinessContext.createExpressionHandler(formula);
              // augment used data fields with ones found in filter formula
              if (mFilterExpressionHandler != null)
                mUsedDataFields.addAll(mFilterExpressionHandler.getUsedVariables());
            }
            catch (FormulaException e)
            {
              // Formula errors become unchecked exceptions, so constructing the field fails.
              throw new IllegalStateException(e);
            }

          }
        }
        
        // Removing the formula filter changes the template's XML element itself, so DMSFilter only
        // sees plain filters.
        if (formulaFilter != null)
          filtersElement.removeChild(formulaFilter);

        mDMSFilter = new DMSFilter(filtersElement, mBusinessContext);
      }

      if (mDMSFilter!=null) 
      {
        Set<String> fieldsUsed = mDMSFilter.getUsedDataFields();
        if (fieldsUsed != null) 
        {
          if (mUsedDataFields==null) {
            mUsedDataFields = new TreeSet<String>();
          }
          mUsedDataFields.addAll(fieldsUsed);
        }
      }
      
    }
    if (mUrlproperty != null) {
      Set<String> urlBindings = mUrlproperty.getBindingFields();
      if (urlBindings!=null) {
        mUsedDataFields.addAll(urlBindings);
      }
    }
    if (mUsedDataFields != null) {
      // The context path is recomputed from the complete used-field set and replaces any earlier
      // value.
      mContextPath = DMSDataUtil.findMaximalContextPath(mUsedDataFields);
    } else {
      mContextPath = mBusinessContext.getContextPath();
    }
  }
  
  @Override
  public DMSFilter getFilter()
  {
    return mDMSFilter;
  }

  @Override
  public boolean isLiteral()
  {
    return bIsLiteral;
  }

  @Override
  public BindingInfo getBindingInfo()
  {
    return mFormulaBinding.getBindingInfo();
  }
  
  @Override
  public DataFormatter getDataFormatter() {
    return mDataFormatter;
  }
  
  public XPTFormulaBinding getFormulaBinding()
  {
    return mFormulaBinding;
  }


  /**
   * Computed on first call and cached, so a later setFieldName overrides it; for example, a field
   * ID of "/ROWSET/ROW/SALARY" yields "SALARY", and an ID without "/" is returned whole.
   */
  @Override
  public String getFieldName()
  {
    if (mFieldName == null) {
      if (mFormulaBinding.isFunctor()) {
        mFieldName = mFormulaBinding.getFormulaName();
      } else {
        String fldPath = getFieldID();
        if (fldPath != null) {
          int index = fldPath.lastIndexOf("/");
          mFieldName = index<0?fldPath:fldPath.substring(index+1);
        } else if (mFormulaBinding.getFuncType() == IData.FUNC_TYPE.CONSTANT) {
          Object v = mFormulaBinding.getValueExpression().getValue();
          mFieldName = v!=null? v.toString():"";
        }
      }
    }
    
    return mFieldName;
  }

  public boolean hasFieldLabel()
  {
    return mFormulaBinding.hasBindingFieldLabel();
  }
  
  public String getFieldLabel() 
  {
    return mFormulaBinding.getBindingFieldLabel();
  }
  
  public void setFieldName(String fieldName)
  {
    mFieldName = fieldName;
  }

 /**
 * @return the mFieldID
 */
 @Override
 public String getFieldID()
 {
   return mFieldID;
 }
 
 @Override
public BusinessContext getBusinessContext()
 {
   return mBusinessContext;
 }

 public IData.TYPE getType()
 {
   return mFormulaBinding.getType();
 }
 
 public String getXptTagName()
 {
   return mXptElement.getTagName();
 }
 
 /**
  * Produces "<funcType>_<fieldID>", using "NoFunc" when there is no function type, and returns
  * null when the field ID is null.
  */
 @Override
 public String toString() {
   String fieldInfo = getFieldID();
   if (fieldInfo != null) {
     IData.FUNC_TYPE funcType = mFormulaBinding.getFuncType();
     String functorInfo = funcType!=null? funcType.toString() : "NoFunc";
     fieldInfo = functorInfo + "_" + fieldInfo;
   }
   
   return fieldInfo;
 }
 
 public void setViewFieldIndex(int viewFieldIndex) {
   mFormulaBinding.setViewFieldIndex(viewFieldIndex);
 }
 
 public int getViewFieldIndex() {
   return mFormulaBinding.getViewFieldIndex();
 }
 
 @Override
public Set<String> getUsedDataFields()
 {
   return mUsedDataFields;
 }
 
 @Override
public boolean isFunctor() {
   return mFormulaBinding.isFunctor();
 }
 

 @Override
public boolean isComponent()
 {
   return false;
 }
 
 
 /**
 * @return the mConditionalFormatting
 */
 public XPTConditionalFormatting getConditionalFormatting()
 {
   return mConditionalFormatting;
 }
 
 @Override
public IValueExpression getValueExpression() {
   return mFormulaBinding.getValueExpression();
 }
 
 @Override
public boolean hasUrlProperty() {
   return mUrlproperty != null;
 }
 
 @Override
public UrlProperty getUrlProperty() {
   return mUrlproperty;
 }
 
 @Override
public String getContextPath() {
   return mContextPath;
 }
 
 @Override
public boolean hasRepeatingAncester() {
   // Asks the owning template whether this field's element sits under a repeating element.
   return mOwner.hasRepeatingAncestor(mXptElement);
 }
 
 @Override
public List<Template> getChildTemplates() {
   // A data field has no child templates, and this signals it with null rather than an empty list.
   return null;
 }
 
/**
 * Returns null unless a URL property exists and its bindings are valid; fieldIndex selects which
 * URL reference to return.
 */
public String resolveUrlBindingReferenceIfAny(int fieldIndex) {
   String href = null;
    if (mUrlproperty!=null && mUrlproperty.isBindingsValid()) {
      href = mUrlproperty.getUrlReferenceAt(fieldIndex);
    }
   return href;
 }
 
 @Override
 public ExpressionHandler getExpressionHandler() {
   return mFormulaBinding.getExpressionHandler();
 }
}
