/*
 * Builds a report data field from its template element. Both constructors hand off to initialize,
 * which reads the formula binding, an optional URL property, a format mask, conditional formatting
 * and filters from the element. Along the way it gathers the data fields referenced by the
 * binding, a dynamic mask, the conditions, the filters and the URL into one sorted set, and
 * derives the field's context path from that set. The remaining methods mostly expose these parsed
 * parts through the FieldTemplate interface; the field name is computed lazily on first request
 * and then cached.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.api.internal.FieldTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.common.internal.DMSDateFormatter;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xdo.template.mobile.dms.common.internal.DMSNumberFormatter;
import oracle.xdo.template.mobile.dms.common.internal.DataFormatter;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.common.internal.UrlProperty;
import oracle.xdo.template.mobile.dms.common.internal.XLSXDateFormatter;
import oracle.xdo.template.mobile.dms.common.internal.XLSXNumberFormatter;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class XPTDataField extends XPTItem implements FieldTemplate
{
    UrlProperty mUrlproperty = null;
    boolean bHasSort = false;    
    IData.SortInfo mSortInfo = null;
    private String mFieldName = null;    

    /**
     * Most getters delegate to this binding, so they depend on initialize having run with a
     * non-null business context.
     */
    protected XPTFormulaBinding mFormulaBinding = null;
    protected boolean bIsLiteral = false;
    private DataFormatter mDataFormatter = null;
    /**
     * Set at the end of initialize: the formula name for functors and literals, otherwise the
     * first bound field path.
     */
    protected String mFieldID = "";
    BusinessContext mBusinessContext=null;
    protected XPTConditionalFormatting mConditionalFormatting = null;
    /**
     * Sorted and free of duplicates; a field named by both the binding and a condition appears
     * once.
     */
    Set<String> mUsedDataFields = null;
    ExpressionHandler mFilterExpressionHandler = null;
    protected DMSFilter mDMSFilter = null;
    
  public XPTDataField(XMLElement xptElement, ReportTemplate reportTemplate)
  {
    super(xptElement, reportTemplate);
    BusinessContext businessContext = reportTemplate.getBusinessContext();    
    initialize(xptElement, businessContext );
    mTemplateType = Template.TYPE.DATA_FIELD;
  } // end of function XPTDataField(XMLElement xptElement, ReportTemplate...)
  
  public XPTDataField(XMLElement xptElement, BusinessContext businessContext)
  {
    super(xptElement);
    initialize(xptElement, businessContext);
    mTemplateType = Template.TYPE.DATA_FIELD;
  } // end of function XPTDataField(XMLElement xptElement, BusinessContext...)
  
/**
 * Holds the handler of the last filter that contained a formula, or null when no filter did.
 */
public ExpressionHandler getFilterExpressionHandler()
{
  return mFilterExpressionHandler;
}

  /**
   * The order of steps matters. The binding must exist before its type, field ID and used fields
   * are read, and mUsedDataFields must be created before the mask, condition, filter and URL
   * fields are added to it. With a null businessContext the method returns at once and sets none
   * of this.
   */
  private void initialize(XMLElement xptElement, BusinessContext businessContext)
  {
    if ( businessContext == null )
      return;
    mBusinessContext = businessContext;
    // An inherited context path takes precedence here, but it is only a starting value, because
    // the last step replaces it with one derived from the used fields.
    if ( mContextPath == null )
      mContextPath = mBusinessContext.getContextPath();

    String urlPropVal = getAttribute("url");
    if ( urlPropVal != null )
    {
      try
      {
        mUrlproperty = new UrlProperty(urlPropVal, mContextPath, businessContext);
        String textDecoration = getAttribute("text-decoration");
        if ( textDecoration != null && !textDecoration.equals("none") )
        {
          mUrlproperty.setTextDecorationStyle("text-decoration:"+textDecoration);
        }
      } 
      catch (XDODmsException e)
      {
        mUrlproperty = null;
      }
    }
    mFormulaBinding = new XPTFormulaBinding(xptElement, businessContext, "");

    IData.TYPE type = mFormulaBinding.getType();
    // A repeatable field bound directly to a data field takes its type from the business context's
    // field metadata rather than from the binding.
    if ( this instanceof XPTRepeatableField && mFormulaBinding.isFieldBinding() )
     {
      String fldID = mFormulaBinding.getBindingSelect();
      type = mBusinessContext.getFieldType(fldID);
    }
    String fm = getAttribute("formatMask");
    Locale loc = mBusinessContext.getLocale();
    TimeZone tz = mBusinessContext.getTimeZone();
    // A formatter is created only for a non-string field that has a mask. XLSX output gets the
    // spreadsheet formatters and other formats get the DMS ones; within each, DATE gets a date
    // formatter and any other type, including a null type, gets a number formatter.
    if ( type != IData.TYPE.STRING && fm != null && fm.length() > 0 )
    {
      String fs = getAttribute("formatStyle");
      IData.FORMAT outputFormat = mBusinessContext.getOutputFormat();
      if ( outputFormat == IData.FORMAT.XLSX )
      {
        if ( type == IData.TYPE.DATE )
        {
          mDataFormatter = new XLSXDateFormatter(fm, fs, loc, tz);
        }
        else
        {
          mDataFormatter = new XLSXNumberFormatter(fm, fs, loc);                  
        }
      }
      else
      {
        if ( type == IData.TYPE.DATE )
        {
          mDataFormatter = new DMSDateFormatter(fm, fs, loc, tz);
        }
        else
        {
          mDataFormatter = new DMSNumberFormatter(fm, fs, loc);                  
        }
      }
    } 
    // Only date formatters accept the ignoreUserTimezone flag, and only the exact string "true"
    // turns it on.
    if ( mDataFormatter instanceof DMSDateFormatter )
    {
      String flag = getAttribute("ignoreUserTimezone");
      if ( "true".equals(flag) )
      {
        ((DMSDateFormatter)mDataFormatter).setIgnoreUserTimezone(true);
      }
    }
    else if ( mDataFormatter instanceof XLSXDateFormatter )
    {  
      String flag = getAttribute("ignoreUserTimezone");
      if ( "true".equals(flag) )
      {
        ((XLSXDateFormatter)mDataFormatter).setIgnoreUserTimezone(true);
      }
    }

    String colPadding = this.getAttribute("padding");
    if ( mConditionalFormatting != null && mConditionalFormatting.bHasTextIndent )
    {
      if ( colPadding != null && colPadding.length() > 0 )
      {
        mConditionalFormatting.convertTextIndentToPadding(colPadding);       
      }
    }
    else
    {
      // Only the first conditionalFormatting child element is used.
      NodeList cfs = mXptElement.getChildrenByTagName("conditionalFormatting");
      if ( cfs != null && cfs.getLength() > 0 )
      {      
        XMLElement xptConditionalFormatting = (XMLElement)cfs.item(0);
        mConditionalFormatting = new XPTConditionalFormatting(xptConditionalFormatting, mBusinessContext);
      } // end of cfs != null
    }
    mUsedDataFields = new TreeSet<String>(mFormulaBinding.getUsedDataFields());
    // A dynamic mask takes its pattern from another field; that field is added to the used fields
    // only when the business context reports a type for it.
    if ( mDataFormatter != null && mDataFormatter.isDynamicFormatMask() )
    {
      String maskingField = mDataFormatter.getFormatMask();
      IData.TYPE fldType = mBusinessContext.getFieldType(maskingField);
      if ( fldType != null )
      {
        mUsedDataFields.add(maskingField);
      }     
    }
    if ( mConditionalFormatting != null )
    {
      List<String> condFormatUsedFields = mConditionalFormatting.getUsedFields();
      if ( condFormatUsedFields != null && condFormatUsedFields.size() > 0 )
      {
        mUsedDataFields.addAll(condFormatUsedFields);
      }
    }

    bIsLiteral = mFormulaBinding.isLiteral();
    if ( mFormulaBinding.isFunctor() )
    {
    }
    
    // A simple aggregation is treated as a data field
    if ( !mFormulaBinding.isSimpleAggregation() && mFormulaBinding.isFunctor() )
    {
      // A functor that is not a simple aggregation, like a literal, is keyed by its formula name;
      // everything else, including simple aggregations, is keyed by its first bound field.
      mFieldID = mFormulaBinding.getFormulaName();
    }
    else if ( bIsLiteral )
    {
      mFieldID = mFormulaBinding.getFormulaName();
    }
    else
    {
      mFieldID = mFormulaBinding.firstBindingField();
    }
    // Only the first filters element is read. Each filter that contains a formula replaces
    // mFilterExpressionHandler and adds its variables to the used fields. A FormulaException stops
    // construction as an IllegalStateException. The last formula filter found is then removed from
    // the XML element, so DMSFilter is built from the remaining filters only.
    NodeList filtersList = mXptElement.getChildrenByTagName( "filters");
    if ( filtersList != null && filtersList.getLength() > 0 )
    {
      XMLElement filtersElement = (XMLElement)filtersList.item(0);
      List<XMLElement> filters = DMSXmlUtil.getChildrenByTagName("filter", filtersElement);
      
      if ( filters != null )
      {
        XMLElement formulaFilter = null;
        int filterCnt = filters.size();
        for ( int j = 0; j < filterCnt; ++j )
        {
          XMLElement formula = (XMLElement)DMSXmlUtil.getFirstElementByTagName("formula", filters.get(j));
          if ( formula != null )
          {
            formulaFilter = filters.get(j);
            try
            {
              mFilterExpressionHandler = mBusinessContext.createExpressionHandler(formula);
              if ( mFilterExpressionHandler != null )
              {
                mUsedDataFields.addAll(mFilterExpressionHandler.getUsedVariables());
              }              
            } catch (FormulaException e)
            {
              throw new IllegalStateException(e);
            } //end of catch
          }
        } // end of j loop
        if ( formulaFilter != null )
          filtersElement.removeChild(formulaFilter);
        mDMSFilter = new DMSFilter(filtersElement, mBusinessContext);   
      }
      Set<String> fieldsUsed = mDMSFilter.getUsedDataFields();
      if ( fieldsUsed != null )
      {
        if ( mUsedDataFields == null )
          mUsedDataFields = new TreeSet<String>();
        mUsedDataFields.addAll(fieldsUsed);
      }
    } // end of if filtersList
    if ( mUrlproperty != null )
    {
      Set<String> urlBindings = mUrlproperty.getBindingFields();
      if ( urlBindings != null )
      {
        mUsedDataFields.addAll(urlBindings);
      }
    }
    
    // The final context path is the maximal path that DMSDataUtil computes over all collected
    // fields, so it accounts for every field this item reads.
    if ( mUsedDataFields != null )
    {
      mContextPath = DMSDataUtil.findMaximalContextPath(mUsedDataFields);
    }
    else
    {
      mContextPath = businessContext.getContextPath();     
    } 

  } // end of function initialize

  @Override
  public DMSFilter getFilter()
  {
    return mDMSFilter;
  } // end of function getFilter

  @Override
  public boolean isLiteral()
  {
    return bIsLiteral;
  } // end of function isLiteral

  @Override
  public BindingInfo getBindingInfo()
  {
    return mFormulaBinding.getBindingInfo();
  } // end of function getBindingInfo
  
  @Override
  public DataFormatter getDataFormatter()
  {
    return mDataFormatter;
  } // end of function getDataFormatter
  
  public XPTFormulaBinding getFormulaBinding()
  {
    return mFormulaBinding;
  } // end of function getFormulaBinding
  
  /**
   * Cached after the first successful computation, and setFieldName overrides it. A functor uses
   * its formula name; a bound field uses the last path segment, so "/DATA/ROW/SALARY" gives
   * "SALARY"; a constant with a null field ID uses its value's text, or "" for a null value. When
   * none of these applies, the name stays null and is recomputed on the next call.
   */
  @Override
  public String getFieldName()
  {
    if ( mFieldName == null )
    {
      if ( mFormulaBinding.isFunctor() )
      {
        mFieldName = mFormulaBinding.getFormulaName();
      }
      else
      {
        String fldPath = this.getFieldID();
        if ( fldPath != null )
        {
          int index = fldPath.lastIndexOf("/");
          mFieldName = index < 0 ? fldPath : fldPath.substring(index+1);
        }
        else if ( mFormulaBinding.getFuncType() == IData.FUNC_TYPE.CONSTANT )
        {
          Object v = mFormulaBinding.getValueExpression().getValue();
          mFieldName = v != null ? v.toString() : "";
        }        
      }
    }
    return mFieldName;
  } // end of function getFieldName
  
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
    this.mFieldName = fieldName;
  }

  @Override
  public String getFieldID()
  {
    return mFieldID;
  } // end of function getFieldID
  
  @Override
  public BusinessContext getBusinessContext()
  {
    return mBusinessContext;    
  }

  public IData.TYPE getType()
  {
    return mFormulaBinding.getType();
  } // end of function getType
  
  public String getXptTagName()
  {
    return mXptElement.getTagName();
  } // end of function getXptTagName

  /**
   * Prefixes the field ID with the function type, for example "NoFunc_/DATA/AMT" when the binding
   * has no function type; a null field ID is returned as null.
   */
  @Override
  public String toString()
  {
    String fieldInfo = getFieldID();
    if ( fieldInfo != null )
    {
      IData.FUNC_TYPE funcType = mFormulaBinding.getFuncType();
      String functorInfo = funcType != null ? funcType.toString() : "NoFunc";
      fieldInfo = functorInfo + "_" + fieldInfo;
    }
    return fieldInfo;
  } // end of function toString

  public void setViewFieldIndex(int viewFieldIndex)
  {
    mFormulaBinding.setViewFieldIndex(viewFieldIndex);
  }

  public int getViewFieldIndex()
  {
    return mFormulaBinding.getViewFieldIndex();
  }
  
  @Override
  public Set<String> getUsedDataFields()
  {
    return mUsedDataFields;
  } // end of function getUsedDataFields
  
  @Override
  public boolean isFunctor()
  {
    return mFormulaBinding.isFunctor();
  }

  @Override
  public boolean isComponent()
  {
    return false;
  }

  public XPTConditionalFormatting getConditionalFormatting()
  {
     return mConditionalFormatting;
  }
  
  @Override
  public IValueExpression getValueExpression()
  {
    return mFormulaBinding.getValueExpression();
  }
  
  @Override
  public boolean hasUrlProperty()
  {
    return mUrlproperty != null;
  }
  
  @Override
  public UrlProperty getUrlProperty()
  {
    return mUrlproperty;
  } // end of function getUrlProperty

  @Override
  public String getContextPath()
  {
    return mContextPath;
  }

  /**
   * Asks the owning report template whether this element sits inside a repeating element.
   */
  @Override
  public boolean hasRepeatingAncester()
  {
    return mOwner.hasRepeatingAncestor(mXptElement);
  }

  /**
   * A data field is a leaf, so it has no child templates.
   */
  @Override
  public List<Template> getChildTemplates()
  {
    return null;
  }

    /**
     * Returns the link for the row at fieldIndex only when a URL property exists and its bindings
     * are valid; otherwise it returns null.
     */
    public String resolveUrlBindingReferenceIfAny(int fieldIndex)
    {
      String href = null;
      if ( mUrlproperty != null && mUrlproperty.isBindingsValid() )
      {
        href = mUrlproperty.getUrlReferenceAt(fieldIndex);
      }
      return href;
    }

  @Override
  public ExpressionHandler getExpressionHandler()
  {
    return mFormulaBinding.getExpressionHandler(); 
  }
  
  /**
   * Returns null, not an empty list, when the field has no conditional formatting.
   */
  @Override
  public List<ExpressionHandler> getConditionExpressionHandlers()
  {
    return mConditionalFormatting != null ? mConditionalFormatting.getConditionExpressionHandlers() : null;
  } 
}
