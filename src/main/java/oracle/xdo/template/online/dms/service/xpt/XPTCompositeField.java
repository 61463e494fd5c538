/*
 * Builds a composite template item from an XML element whose child fields share one data context.
 * The constructor reads the element's field children and turns each into an image, repeatable or
 * aggregate field template. It then works out a common context path, a filter and a filter
 * expression handler, and gathers the data field paths the item reads. Binding infos from the
 * filter, and from fields passed to updateBindingInfos, are kept in one map keyed by binding
 * select. The used-field set grows lazily through the add and update methods, and most other
 * methods are getters over this state.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.xdo.template.online.dms.api.internal.CompositeFieldTemplate;
import oracle.xdo.template.online.dms.api.internal.FieldTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xdo.template.online.dms.common.internal.DataAggregator;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;
import oracle.xdo.template.online.dms.common.internal.UrlProperty;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.util.DMSDataUtil;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class XPTCompositeField extends XPTItem implements CompositeFieldTemplate {
    protected String mContextPath = null;
    List<UrlProperty> mUrlProperties = null;
    List<String> mFieldIDs = null;
    List<FieldTemplate> mFieldTemplates = null;
    /**
     * Sorted, duplicate-free set of data field paths; it stays null until initialize or one of the
     * lazy add methods puts the first path in.
     */
    Set<String> mUsedDataFields = null;
    protected BusinessContext mBusinessContext = null;
    /**
     * Binding infos keyed by binding select; a second info with the same select replaces the
     * first.
     */
    Map<String, BindingInfo> mBindingInfoMap = null;
    
    protected XPTConditionalFormatting mConditionalFormatting = null;
    protected DMSFilter mDMSFilter = null;
    protected TreeMap<Integer, XPTTotalRow> mTotalRowMap = null;
    
    Set<String> mFilterBindings = null;
    Set<String> mConditionalFormatBindings = null;

    Map<Integer, DataAggregator> mAggregatorMap = null;
    /**
     * Summary value expressions per group level; the TreeMap keeps the levels in ascending order.
     */
    Map<Integer, List<IValueExpression>> mSummaryValueExpressionsMap = new TreeMap<Integer, List<IValueExpression>>();
    Map<Integer, List<FieldTemplate>> mExpressionFieldTemplateMap = null;
    /**
     * Set by the first field that is an XPTDataField, and replaced by the handler of a formula
     * filter if the element has one.
     */
    ExpressionHandler mFilterExpressionHandler = null;
    public XPTCompositeField(XMLElement xptElement, 
                             BusinessContext businessContext, String contextPath) {
        super(xptElement);
        mTemplateType = Template.TYPE.COMPOSITE_FIELD;
        mID = xptElement.getAttribute("id");
        mXptElement = xptElement;
        _initialize();
        // initialize passes the business context to every new field and to the filter, and writes
        // filter bindings into this map, so both must be set before it runs.
        mBusinessContext = businessContext;
        mBindingInfoMap = new TreeMap<String, BindingInfo>();
        initialize();
        // Runs after initialize, so an absolute path from the caller replaces the path initialize
        // derived; a null or relative path leaves the derived one in place.
        if (contextPath != null && contextPath.startsWith("/"))
            mContextPath = contextPath;
    }
    
    private void initialize() {
        // Fields come from one tag kind only: DataField children if there are any, else
        // DynamicImage, else ExternalImage. An element mixing kinds keeps only the first kind
        // found.
        NodeList fldList = mXptElement.getChildrenByTagName("DataField");
        if (fldList.getLength() == 0)
            fldList = mXptElement.getChildrenByTagName("DynamicImage");
        if (fldList.getLength() == 0)
            fldList = mXptElement.getChildrenByTagName("ExternalImage");

        int fldCnt = fldList.getLength();
        mFieldTemplates = new ArrayList<FieldTemplate>(fldCnt);
        // Field paths are gathered only while no context path is set; the list is used below to
        // derive one.
        List<String> fldPaths = (mContextPath == null || mContextPath.length() == 0) ? new ArrayList<String>() : null;
        for (int j = 0; j < fldCnt; j++) {
            XMLElement dataFieldElement = (XMLElement)fldList.item(j);
            String dtag = dataFieldElement.getTagName();
            FieldTemplate df = null;
            if (dtag.equals("DynamicImage") || dtag.equals("ExternalImage")) {
                df = new XPTDynamicImage(dataFieldElement ,mBusinessContext);
            } else {
                // A DataField whose formula has a function child becomes an aggregate field, and
                // its paths join the used fields at once; any other DataField becomes a repeatable
                // field.
                XMLElement formula = DMSXmlUtil.getFirstChildByTagName("formula", dataFieldElement);
                XMLElement function = (formula == null) ? null : DMSXmlUtil.getFirstChildByTagName("function", formula);
                if (function == null) {
                    XMLElement field = (formula == null) ? null : DMSXmlUtil.getFirstChildByTagName("field", formula);
                    String fieldPath = (field == null) ? null : field.getText();
                    // The repeatable field's context is the formula field path up to its last
                    // slash, so /DATA/ROW/AMOUNT gives /DATA/ROW; with no formula or field element
                    // the context is null.
                    String ctx = (fieldPath == null) ? null : fieldPath.substring(0, fieldPath.lastIndexOf("/"));
                    df = new XPTRepeatableField(dataFieldElement, mBusinessContext, ctx);
                } else {
                    df = new XPTAggregateField(dataFieldElement, mBusinessContext);
                    if (mUsedDataFields == null)
                        mUsedDataFields = new TreeSet<String>();
                    mUsedDataFields.addAll(df.getUsedDataFields());
                }
            }
            // Only the first field that is an XPTDataField supplies the handler; a formula filter
            // below can still replace it.
            if (mFilterExpressionHandler == null && df != null && df instanceof XPTDataField)
                mFilterExpressionHandler = ((XPTDataField)df).getFilterExpressionHandler();
            Set<String> usedFields = df.getUsedDataFields();
            if (usedFields != null)
                fldPaths.addAll(usedFields);
            mFieldTemplates.add(df);
        }
 
        if (fldPaths != null) {
            // With two or more paths the context is computed from all of them. With one or none it
            // falls back to the first field template's own context path, and it stays null if
            // there are no fields.
            if (fldPaths.size() > 1)
                mContextPath = DMSDataUtil.findLongestContextPath(fldPaths);
            else if(mFieldTemplates != null && mFieldTemplates.size() > 0){                      
                mContextPath = mFieldTemplates.get(0).getContextPath();
            }
        }
 
        NodeList filtersList = mXptElement.getChildrenByTagName("filters");
        // Only the first filters element is read.
        if(filtersList != null && filtersList.getLength() > 0) {
            XMLElement DMSFilters = (XMLElement)filtersList.item(0);
            List<XMLElement> filters = DMSXmlUtil.getChildrenByTagName("filter", DMSFilters);
            if(filters != null){
                int filterCnt = filters.size();
                XMLElement formulaFilter = null;
                // Each filter that holds a formula replaces the handler, so the last one wins. Its
                // variables are added to the used fields. A formula that fails to parse stops the
                // construction.
                for(int j = 0 ; j < filterCnt; j++){
                    XMLElement formula = (XMLElement)DMSXmlUtil.getFirstElementByTagName("formula", filters.get(j));                    
                    if(formula != null){
                        formulaFilter = filters.get(j);
                        try {
                            mFilterExpressionHandler = mBusinessContext.createExpressionHandler(formula);
                            if (mFilterExpressionHandler != null) {
                                if (mUsedDataFields == null)
                                    mUsedDataFields = new TreeSet<String>();
                                mUsedDataFields.addAll(mFilterExpressionHandler.getUsedVariables());
                            }
                        } catch (FormulaException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                // The formula filter whose handler was kept is removed from the XML element itself
                // before the DMSFilter is built, so the DMSFilter is built from the remaining
                // filters.
                if(formulaFilter != null){
                    DMSFilters.removeChild(formulaFilter);
                }
                mDMSFilter = new DMSFilter(DMSFilters,mBusinessContext);
            }            
        }
        else{            
            // Without a filters element, the composite reuses the first field's filter.
            FieldTemplate df = mFieldTemplates.get(0);            
            mDMSFilter = df.getFilter();                 
        }
        if(mDMSFilter != null){
            List<BindingInfo> bindingList2 = mDMSFilter.getBindingInfoList();
            if (bindingList2 != null && bindingList2.size() > 0) {
                mFilterBindings = new TreeSet<String>();
            }
            if (bindingList2 != null) {
                // Each binding select is recorded three times: as a filter binding, as a key in
                // the binding map and as a used field.
                for (BindingInfo bindingInfo : bindingList2) {
                   String sel=bindingInfo.getBindingSelect();
                   mFilterBindings.add(sel);
                   mBindingInfoMap.put(sel, bindingInfo);
                   addUsedField(sel);
                }
            }
            
        }
    }
    

    public Map<Integer, List<FieldTemplate>> getExpressionFieldTemplateMap() {
        return mExpressionFieldTemplateMap;
    }

    public Map<String, BindingInfo> getBindingInfoMap() {
        return mBindingInfoMap;
    }

    /**
     * Returns null when no list is stored for the group level.
     */
    public List<IValueExpression> getValueExpressionAt(int groupLevel) {
        return mSummaryValueExpressionsMap.get(groupLevel);
    }
    public XPTConditionalFormatting getConditionalFormatting() {
        return mConditionalFormatting;
    }

    public DMSFilter getFilter() {
        return mDMSFilter;
    }

    /**
     * Registers each field's formula binding info in the map and appends it to tgtList in field
     * order; a null info is skipped by the map but still appended.
     */
    void updateBindingInfos(List<? extends XPTDataField> srcFields, 
                             List<BindingInfo> tgtList) {           
        for (XPTDataField fld : srcFields) {
            XPTFormulaBinding fb = fld.getFormulaBinding();
            BindingInfo bindInfo = fb.getBindingInfo();
            addBindingInfo(bindInfo);
            tgtList.add(bindInfo);
        }
    }
    
    void addBindingInfo(BindingInfo bindingInfo) {
        if (bindingInfo != null)
            mBindingInfoMap.put(bindingInfo.getBindingSelect(), bindingInfo);
    }
    public BusinessContext getBusinessContext() {
        return mBusinessContext;
    }

    protected List<IValueExpression> makeSummaryValueExpressionsList(XPTTotalRow totalRow) {
        // Holds one value expression per aggregate field of the total row, in the row's order; a
        // row with no aggregates gives an empty list.
        List<IValueExpression> sli = new ArrayList<IValueExpression>();                                      
        List<XPTAggregateField> aggrs = totalRow.getAggregateFields();
        for (int k = 0; k < aggrs.size(); k++) {
            XPTFormulaBinding fb = aggrs.get(k).getFormulaBinding();
            sli.add(fb.getValueExpression());
        }
        return sli;
    }

    public DataAggregator getDataAggregatorAt(int sequenceNumber) {
        return mAggregatorMap.get(sequenceNumber);
    }
    
    public Map<Integer, DataAggregator> getDataAggregatorMap() {
        return mAggregatorMap;
    }
    
    public List<String> getFieldIDs() {
        return mFieldIDs;
    }

    public Set<String> getFilterBindings() {
        return mFilterBindings;
    }
    public Set<String> getConditionalFormatBindings() {
        return mConditionalFormatBindings;
    }

    public String getContextPath() {
        return mContextPath;
    }

    public void addUsedField(String fieldPath) {
        if (mUsedDataFields == null)
            mUsedDataFields = new TreeSet<String>();
        mUsedDataFields.add(fieldPath);
    }

    public void addUrlProperty(UrlProperty urlProperty) {
        if (mUrlProperties == null)
            mUrlProperties = new ArrayList<UrlProperty>();
        mUrlProperties.add(urlProperty);
    }

    /**
     * Copies the elements of the given set rather than keeping the set itself.
     */
    public void addUsedFieldSet(Set<String> fields) {
        if (mUsedDataFields == null)
            mUsedDataFields = new TreeSet<String>();
        mUsedDataFields.addAll(fields);
    }
    
    /**
     * Creates the set even when fields is null or empty, so getUsedDataFields returns a non-null
     * set once this has run.
     */
    private void updateUsedFieldSet(Set<String> fields) {
        if (mUsedDataFields == null)
            mUsedDataFields = new TreeSet<String>();
        
        if (fields != null && fields.size() > 0) {
            for (String fld : fields) {
                mUsedDataFields.add(fld);
            }
        }
        
    }
    
    protected void updateUsedFieldSet() {
        // Merges the filter and conditional format bindings into the used fields; either set may
        // be null, which adds nothing.
        updateUsedFieldSet(mFilterBindings);
        updateUsedFieldSet(mConditionalFormatBindings);
    }
    
    public Set<String> getUsedDataFields() {
        return mUsedDataFields;
    }



    public boolean isComponent() {
        return true;
    }

    public List<FieldTemplate> getFieldTemplates() {
        return mFieldTemplates;
    }

    public void addFieldTemplate(FieldTemplate fieldTemplate) {
        if (mFieldTemplates == null)
            mFieldTemplates = new ArrayList<FieldTemplate>();
        mFieldTemplates.add(fieldTemplate);
    }

    public List<UrlProperty> getUrlProperties() {
        return mUrlProperties;
    }

    /**
     * The composite exposes its fields through getFieldTemplates; these accessors return null
     * because it has no style attributes, data or formula field lists, or child templates of its
     * own.
     */
    public Map<String, String> getStyleAttributes() {
        return null;
    }

    public List<FieldTemplate> getDataFields() {
        return null;
    }

    public List<FieldTemplate> getFormulaFields() {
        return null;
    }

    public boolean isComposite() {
        return true;
    }

    public String getTemplateName() {
        return "COMPOSITE_FIELD";
    }

    public List<Template> getChildTemplates() {
        return null;
    }

    public ExpressionHandler getFilterExpressionHandler() {
        return mFilterExpressionHandler;
    }
}
