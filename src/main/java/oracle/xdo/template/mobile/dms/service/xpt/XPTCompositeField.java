/*
 * Builds a composite field template from an XML element by turning its child elements into
 * individual field templates. Only one kind of child is used: DataField children, or DynamicImage
 * children if there are none, or ExternalImage children if there are neither. The constructor runs
 * initialize, which builds those children, collects the data field paths they use and derives a
 * shared context path. It then sets up the filter, either from the element's own filters block or
 * from the first child's filter. The filter's binding infos go into a map keyed by binding select,
 * and each filter binding is also added to the used data fields.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.api.internal.CompositeFieldTemplate;
import oracle.xdo.template.mobile.dms.api.internal.FieldTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xdo.template.mobile.dms.common.internal.DataAggregator;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.common.internal.UrlProperty;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * This class represents a field made up of several data fields or images
 *
 */
public class XPTCompositeField
  extends XPTItem
  implements CompositeFieldTemplate
{

    /**
     * Derived in initialize from the child fields; the constructor then replaces it with its
     * argument when that argument starts with "/".
     */
    protected String mContextPath= null;
    List<UrlProperty> mUrlProperties= null;
    List<String> mFieldIDs= null;
    /**
     * Child templates in element order; filled by initialize and extended by addFieldTemplate.
     */
    List<FieldTemplate> mFieldTemplates= null;
    /**
     * Sorted set of data field paths this field reads, created lazily by the add and update
     * methods and by initialize.
     */
    Set<String> mUsedDataFields= null;
    protected BusinessContext mBusinessContext=null;
    /**
     * Binding infos keyed by binding select; a later put with the same select replaces the earlier
     * entry.
     */
    Map<String, BindingInfo> mBindingInfoMap= null;

    protected XPTConditionalFormatting mConditionalFormatting= null;
    protected DMSFilter mDMSFilter=null;
    protected TreeMap<Integer,XPTTotalRow> mTotalRowMap= null; // ordered by sequence number
    /**
     * Binding selects of the filter, created in initialize only when the filter has at least one
     * binding.
     */
    Set<String> mFilterBindings= null;
    Set<String> mConditionalFormatBindings= null;

    Map<Integer, DataAggregator> mAggregatorMap= null; // ordered by sequence number
    /**
     * Summary value expressions keyed by group level; getValueExpressionAt gives null for a level
     * with no entry.
     */
    Map<Integer,  List<IValueExpression> > mSummaryValueExpressionsMap= new TreeMap<Integer,  List<IValueExpression> >();

    Map<Integer, List<FieldTemplate> > mExpressionFieldTemplateMap= null;
    /**
     * Taken from the first XPTDataField child that returns a non-null handler, then replaced by
     * any handler built from a formula filter in the filters block.
     */
    ExpressionHandler mFilterExpressionHandler= null;
    
    
    public XPTCompositeField(XMLElement xptElement, BusinessContext businessContext,
                             String contextPath  )
    {
        super(xptElement);

        mTemplateType= TYPE.COMPOSITE_FIELD;
        mID=xptElement.getAttribute("id");
        mXptElement= xptElement;
        // The business context and binding map are set before initialize runs, because initialize
        // builds child fields with the context and puts filter bindings into the map.
        _initialize();
        mBusinessContext= businessContext;
        mBindingInfoMap= new TreeMap<String, BindingInfo>();
        initialize();
        // A given path overrides the derived one only when it starts with a slash: "/Orders/Order"
        // wins, while "Orders" or null keeps the path initialize derived.
        if( contextPath != null && contextPath.startsWith("/") )
        mContextPath= contextPath;
    }

    private void initialize()
    {
        NodeList fldList = mXptElement.getChildrenByTagName("DataField");
        if( fldList.getLength() == 0 )
        {
            fldList = mXptElement.getChildrenByTagName("DynamicImage");
        }
        if ( fldList.getLength() == 0 )
        {
            fldList = mXptElement.getChildrenByTagName("ExternalImage");
        }
        
        int fldCnt = fldList.getLength();
        mFieldTemplates= new ArrayList<FieldTemplate>(fldCnt);

        // The path list exists only while no context path is set; when it is null, the context
        // path derivation below is skipped.
        List<String> fldPaths= mContextPath == null || mContextPath.length() == 0? new ArrayList<String>(): null;
        //create field template to hold fields collectively but actually
        //they are still individual static/data fields.
        for( int j=0; j < fldCnt; j++ )
        {
            XMLElement dataFieldElement = (XMLElement)fldList.item(j);
            String dtag= dataFieldElement.getTagName();
            FieldTemplate df=null;
            if (! dtag.equals("DynamicImage") && ! dtag.equals("ExternalImage") )
            {
              // A DataField whose formula has a function child becomes an aggregate field, and its
              // used paths are merged into this field's set; any other DataField becomes a
              // repeatable field.
              XMLElement formula= DMSXmlUtil.getFirstChildByTagName("formula", dataFieldElement);
              XMLElement function= formula == null? null:  DMSXmlUtil.getFirstChildByTagName("function", formula);
              if( function == null )
              {
                // A field with no function child takes its context from its formula/field child;
                // without a formula or field element the context stays null.
                XMLElement field= formula == null? null: DMSXmlUtil.getFirstChildByTagName("field", formula);
                String fieldPath= field == null? null: field.getText();
                // Context is the field path up to its last slash, e.g. "/Orders/Order/Amount"
                // gives "/Orders/Order".
                String ctx= fieldPath == null? null: fieldPath.substring(0, fieldPath.lastIndexOf("/"));
                df=new XPTRepeatableField(dataFieldElement, mBusinessContext,ctx);
              }
              else
              {
                df=new XPTAggregateField(dataFieldElement, mBusinessContext);
                if( mUsedDataFields == null )
                {
                    mUsedDataFields= new TreeSet<String>();
                }
                mUsedDataFields.addAll(df.getUsedDataFields());
              }
            }
            else
            {
                // Both image tags are built as XPTDynamicImage.
                df=new XPTDynamicImage(dataFieldElement, mBusinessContext);
            }
            
            // The check stays open until a child returns a non-null handler, so a later data field
            // can supply it if earlier ones return null.
            if( mFilterExpressionHandler == null && df != null && df instanceof XPTDataField )
            {
              mFilterExpressionHandler= ((XPTDataField) df).getFilterExpressionHandler();
            }
            
            Set<String> usedFields= df.getUsedDataFields();
            if( usedFields != null)
              fldPaths.addAll(usedFields);
            mFieldTemplates.add(df);
        }
        //at this point 'mFieldTemplates' must be properly constructed already

        if( fldPaths != null )
        {
          // With two or more paths the longest shared context path is computed; with zero or one
          // path the first child's own context path is used, and with no children the path stays
          // unset.
          if( fldPaths.size() > 1 )
          {
              mContextPath= DMSDataUtil.findLongestContextPath(fldPaths);
          }
          else
          {
            if( mFieldTemplates != null && mFieldTemplates.size() > 0 )
            {
              mContextPath= mFieldTemplates.get(0).getContextPath();
            }
          }
        }
        
        
        //Now preprocess the filter
        NodeList filtersList = mXptElement.getChildrenByTagName("filters");
        if (filtersList != null && filtersList.getLength() > 0) {
           // Only the first filters element is read.
           XMLElement DMSFilters = (XMLElement) filtersList.item(0);
           List<XMLElement> filters= DMSXmlUtil.getChildrenByTagName("filter", DMSFilters);
           if (filters != null) {
               int filterCnt = filters.size();
               XMLElement formulaFilter= null;
               for (int j = 0; j < filterCnt; j++) {

                 // Each filter with a formula builds a new handler, so the last formula filter
                 // wins; only that last filter element is remembered for removal.
                 XMLElement formula = (XMLElement)DMSXmlUtil.getFirstElementByTagName("formula", (filters.get(j)));
                 if (formula !=null) 
                 {
                   formulaFilter= filters.get(j);
                   try {
                   // A FormulaException stops the parsing of this composite field, so no other
                   // handler is used in place of the one that failed.
                   mFilterExpressionHandler= mBusinessContext.createExpressionHandler(formula);
                   if( mFilterExpressionHandler != null )
                   {
                      addUsedFieldSet(mFilterExpressionHandler.getUsedVariables());
                   }
                   } catch (FormulaException e)
                   {
                     // The checked FormulaException is rethrown unchecked, so building the
                     // composite field fails.
                     throw new IllegalArgumentException(e);
                   }
                 }
               }
               if( formulaFilter != null )
               {
                 // The formula filter element is removed before DMSFilter parses the block, so
                 // that formula is applied only through the expression handler.
                 DMSFilters.removeChild(formulaFilter);
               }
               mDMSFilter = new DMSFilter(DMSFilters, mBusinessContext);
           }

        }
        else
        {
          //borrow the filter!
          FieldTemplate df= mFieldTemplates.get(0);
          // With no filters block the first child's filter is shared; this needs at least one
          // child, since get(0) throws on an empty list.
          mDMSFilter= df.getFilter();
        }
        
        if( mDMSFilter != null )
        {
           List<BindingInfo> bindingList2= mDMSFilter.getBindingInfoList();
           if( bindingList2 != null && bindingList2.size() > 0 )
           {
             // Created only for a non-empty binding list, so getFilterBindings stays null for a
             // filter without bindings.
             mFilterBindings= new TreeSet<String>();
           }

           if (bindingList2 != null)
           {
             for( BindingInfo bindingInfo: bindingList2)
             {
               String sel= bindingInfo.getBindingSelect();
               mFilterBindings.add(sel);
               mBindingInfoMap.put(sel,bindingInfo);
               // Each binding select is recorded in the filter bindings, the binding map and the
               // used data fields.
               addUsedField(sel);
             }
           }
        }
    }

    public Map<Integer, List<FieldTemplate> > getExpressionFieldTemplateMap()
    {
      return mExpressionFieldTemplateMap;
    }
    
    @Override
    public Map<String,BindingInfo> getBindingInfoMap()
    {
      return mBindingInfoMap;
    }

    @Override
    public List<IValueExpression> getValueExpressionAt(int groupLevel)
    {
        return mSummaryValueExpressionsMap.get(groupLevel);
    }
    public XPTConditionalFormatting getConditionalFormatting()
    {
      return mConditionalFormatting;
    }

    @Override
    public DMSFilter getFilter()
    {
     return mDMSFilter;
    }

    /**
     * For each source field, takes the BindingInfo of its formula binding, registers it in the map
     * (null is skipped there) and appends it to tgtList, null entries included.
     */
    void updateBindingInfos(List<? extends XPTDataField>  srcFields, List<BindingInfo> tgtList)
    {
      for( XPTDataField fld: srcFields )
      {
         XPTFormulaBinding fb= fld.getFormulaBinding();
         BindingInfo bindInfo= fb.getBindingInfo();
         addBindingInfo(bindInfo);
         tgtList.add(bindInfo);
      }
    }
    void addBindingInfo(BindingInfo bindingInfo)
    {
      // A null binding is ignored; a binding whose select is already present replaces the old
      // entry.
      if( bindingInfo != null )
      {
        mBindingInfoMap.put(bindingInfo.getBindingSelect(), bindingInfo);
      }
    }
    
    @Override
    public BusinessContext getBusinessContext()
    {
        return mBusinessContext;
    }

    /**
     * Returns one value expression per aggregate field of the total row, in the row's order.
     */
    protected List<IValueExpression>
              makeSummaryValueExpressionsList(XPTTotalRow totalRow )
    {
      List<IValueExpression> sli=new ArrayList<IValueExpression>();
      List<XPTAggregateField> aggrs=totalRow.getAggregateFields();
      for( int k=0; k < aggrs.size(); k++ )
      {
         XPTFormulaBinding fb=aggrs.get(k).getFormulaBinding();
         sli.add(fb.getValueExpression());
      }
      return sli;
    }

    @Override
    public DataAggregator getDataAggregatorAt(int sequenceNumber)
    {
        return mAggregatorMap.get(sequenceNumber);
    }

    @Override
    public Map<Integer, DataAggregator> getDataAggregatorMap()
    {
        return mAggregatorMap;
    }

    @Override
    public List<String> getFieldIDs()
    {
      return mFieldIDs;
    }

    @Override
    public Set<String> getFilterBindings()
    {
      return mFilterBindings;
    }

    @Override
    public Set<String> getConditionalFormatBindings()
    {
      return mConditionalFormatBindings;
    }

    @Override
    public String getContextPath()
    {
      return mContextPath;
    }

    /**
     * Duplicates collapse and paths are kept sorted, since the set is a TreeSet.
     */
    public void addUsedField(String fieldPath)
    {
        if( mUsedDataFields == null )
        {
            mUsedDataFields= new TreeSet<String>();
        }
        mUsedDataFields.add(fieldPath);
    }

    public void addUrlProperty(UrlProperty urlProperty)
    {
        if( mUrlProperties == null )
        {
            mUrlProperties= new ArrayList<UrlProperty>();
        }
        mUrlProperties.add(urlProperty);
    }

    /**
     * The argument must be non-null, since addAll is called on it directly.
     */
    public void addUsedFieldSet(Set<String> fields)
    {
        if( mUsedDataFields == null )
        {
            mUsedDataFields= new TreeSet<String>();
        }
        mUsedDataFields.addAll(fields);

    }

    /**
     * Creates the set even when fields is null or empty, so getUsedDataFields is non-null after
     * any call.
     */
    private void updateUsedFieldSet (Set<String> fields)
    {
        if( mUsedDataFields == null )
        {
            mUsedDataFields= new TreeSet<String>();
        }
        if( fields != null && fields.size() > 0 )
        {
            for( String fld: fields )
              mUsedDataFields.add(fld);
        }
    }

    /**
     * Merges the filter and conditional format bindings into the used data fields; either set may
     * be null.
     */
    protected void updateUsedFieldSet ()
    {
        updateUsedFieldSet(mFilterBindings);
        updateUsedFieldSet(mConditionalFormatBindings);
    }

    @Override
    public Set<String> getUsedDataFields()
    {
      return mUsedDataFields;
    }

    @Override
    public boolean isComponent()
    {
        return true;
    }

    @Override
    public List<FieldTemplate> getFieldTemplates()
    {
      return mFieldTemplates;
    }


    public void addFieldTemplate(FieldTemplate fieldTemplate)
    {
        if( mFieldTemplates == null )
        {
            mFieldTemplates= new ArrayList<FieldTemplate>();
        }
        mFieldTemplates.add(fieldTemplate);
    }   

    @Override
    public List<UrlProperty> getUrlProperties()
    {
      return mUrlProperties;
    }


    /**
     * A composite field supplies no style attributes, data fields, formula fields or child
     * templates of its own; these getters give null, not empty collections.
     */
    public Map<String, String> getStyleAttributes()
    {
      return null;
    }

    @Override
    public List<FieldTemplate> getDataFields()
    {
      return null;
    }

    @Override
    public List<FieldTemplate> getFormulaFields()
    {
      return null;
    }   

    @Override
    public boolean isComposite()
    {
        return true;
    }


    @Override
    public String getTemplateName()
    {
        return "COMPOSITE_FIELD";
    }

    @Override
    public List<Template> getChildTemplates()
    {
        return null;
    }
    
    @Override
    public ExpressionHandler getFilterExpressionHandler()
    {
      return mFilterExpressionHandler;
    }
}
