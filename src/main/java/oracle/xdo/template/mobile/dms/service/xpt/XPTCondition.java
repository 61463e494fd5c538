/*
 * Represents one template condition, built in one of two modes chosen by the business context. In
 * the older mode, the element's field attribute, operator attribute and value texts become a
 * DMSPredicate, and the IData and IPredicate methods delegate to it. In formula mode, the first
 * child element becomes an expression handler; if that child is not a formula element,
 * convertXptCondition first rewrites the XML into a formula of function calls. An optional Content
 * element supplies a content type and value in both modes. evaluate(int, Map) uses the handler if
 * there is one, otherwise the predicate, and passes the row when there is neither.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.IPredicate;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xdo.template.mobile.dms.common.internal.DMSPredicate;
import oracle.xdo.template.mobile.dms.formula.DataField;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.util.DMSPropertyUtil;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XPTCondition extends XPTItem implements IData,IPredicate {
    
    /** The log */
    protected static Logger sLog =
                    DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.render");
    
    public static String CONTENT_CLASS_KEY = "fa";

    private DMSPredicate mPredicate = null;
    /**
     * Stays -1 until setViewFieldIndex is called.
     */
    private int mViewFieldIndex = -1;

    private String mContentType = null;
    private String mContentValue = null;
    private ExpressionHandler mExpressionHandler = null;
    private BusinessContext  mBusinessContext = null;
    
    /**
     * Maps template operator names to formula function names. Operators not listed here map to
     * null.
     */
    static final HashMap<String, String> sOperatorMap =
                                    new HashMap<String,String>() {
        private static final long serialVersionUID =
                        -5039916908024263061L;

        {
           put("equal", "equal");
           put("not_equal", "not_equal");
           put("greater", "greater_than");
           put("greater_or_equal", "greater_than_equal");
           put("less", "less_than");
           put("less_or_equal", "less_than_equal");
           put("between", "between");
           put("null", "isblank");
           put("not_null", "not_blank");
        }
    };

    /**
     * DOUBLE, LONG and INTEGER give "number", DATE gives "date", and any other type, null
     * included, gives "text".
     */
    private static String convertType(IData.TYPE type) {
        String stype = "text";
        if (type == null) return stype;
        switch(type) {
        case DOUBLE:
        case LONG:
        case INTEGER:
          stype = "number";
          break;
            case DATE:
                stype = "date";
                break;
            default:
                stype = "text";
        }
        return stype;
    }
    /**
     * Builds an unattached function element named operName with two parameter children: the first
     * wraps a field element holding fieldID, the second a literal element with the given type
     * attribute and text. The caller appends it.
     */
    private XMLElement createBoolOperator(XMLDocument doc, 
                             String fieldID, String txt, String type, String operName)
     {
       
       XMLElement function = (XMLElement)doc.createElement("function");
       function.setAttribute("name", operName);
       
       XMLElement param1 = (XMLElement)doc.createElement("parameter");
       XMLElement param2 = (XMLElement)doc.createElement("parameter");
       
       function.appendChild(param1);
       function.appendChild(param2);
       
       XMLElement f1 = (XMLElement)doc.createElement("field");
       f1.setTextContent(fieldID);
       XMLElement f2 = (XMLElement)doc.createElement("literal");
       f2.setAttribute("type", type);
       f2.setTextContent(txt);
       
       param1.appendChild(f1);
       param2.appendChild(f2);
       
       return function;
     }

    /**
     * Rewrites the condition element in place: the field and operator attributes are removed and
     * the values child is replaced by a new formula element, which is also returned.
     */
    private XMLElement convertXptCondition(XMLElement xptElement) {
        
         XMLDocument doc = (XMLDocument)xptElement.getOwnerDocument();
         XMLElement formulaNode = (XMLElement)doc.createElement("formula");
         
         String fieldID = xptElement.getAttribute("field");
         // A field with no entry in getFieldTypes() gives null, and convertType treats null
         // as text.
         String type = convertType(mBusinessContext.getFieldTypes().get(fieldID));
         // The operator name is translated through sOperatorMap, e.g. "greater" becomes
         // "greater_than".
         String operName = sOperatorMap.get(xptElement.getAttribute("operator"));
         
         xptElement.removeAttribute("field");
         xptElement.removeAttribute("operator");
         
         XMLElement values = 
            (XMLElement)xptElement.getChildrenByTagName("values").item(0);
         
         // getElementsByTagName searches all descendants, so value elements at any depth count.
         NodeList vals = xptElement.getElementsByTagName("value");
         
    
         // Every operator except between uses only the first value, trimmed; e.g. operator greater
         // with value " 100 " on a numeric field gives greater_than(field, 100) with a number
         // literal.
         if (!"between".equals(operName)) {
           
           XMLElement valElem = (XMLElement)vals.item(0);
           String txt = valElem.getTextContent();
           txt = txt == null ? "" : txt.trim();
           
           XMLElement function = createBoolOperator(doc, fieldID, txt, type, operName);
           formulaNode.appendChild(function);
           xptElement.replaceChild(formulaNode, values);
          } else {
           // Between needs at least two values and becomes and(greater_than_equal(field, first),
           // less_than_equal(field, second)); values 10 and 20 keep rows with 10 <= field <= 20,
           // both ends included.
           List<String> values0 = new ArrayList<String>();
        
           for (int i = 0; i < vals.getLength(); i ++) {
             XMLElement valElem = (XMLElement)vals.item(i);
             String txt = valElem.getText();
             txt = txt == null ? "" : txt.trim();
             values0.add(txt);
           }
        
           String txt1 = values0.get(0);
           String txt2 = values0.get(1);
        
           XMLElement function1 = createBoolOperator(doc, fieldID, txt1, type, "greater_than_equal");
           XMLElement function2 = createBoolOperator(doc, fieldID, txt2, type, "less_than_equal");
        
           XMLElement function = (XMLElement)doc.createElement("function");
           function.setAttribute("name", "and");
        
           XMLElement param1 = (XMLElement)doc.createElement("parameter");
           param1.appendChild(function1);
           XMLElement param2 = (XMLElement)doc.createElement("parameter");
           param2.appendChild(function2);
        
           function.appendChild(param1);
           function.appendChild(param2);
           formulaNode.appendChild(function);
           xptElement.replaceChild(formulaNode, values);
          }
       
       return formulaNode;
    }
    
    public XPTCondition(XMLElement xptElement, BusinessContext businessContext) {
        super(xptElement);
        mBusinessContext = businessContext;
        
        // The business context decides the mode, so exactly one of mPredicate and
        // mExpressionHandler is set up here, and the handler only if it builds.
        if( !businessContext.useNewFormula() ) {
           String fieldID = xptElement.getAttribute("field");
           IData.TYPE type = businessContext.getFieldTypes().get(fieldID);
           // Uses DMSPredicate.OPERATOR_MAP, not sOperatorMap, so the two modes translate
           // operators separately.
           IPredicate.OPERATOR op = DMSPredicate.OPERATOR_MAP.get(xptElement.getAttribute("operator"));
           NodeList vals = xptElement.getElementsByTagName("value");
           List<String> values=new ArrayList<String>();
           for (int i = 0; i < vals.getLength(); i ++) {
                XMLElement valElem = (XMLElement)vals.item(i);
                String txt = valElem.getText();
                // A null text becomes an empty string; all values are passed in document order.
                txt = txt == null ? "" : txt.trim();
                values.add(txt);
           }
           String[] valArr=values.toArray(new String[0]);
           mPredicate =  new DMSPredicate(businessContext, fieldID, type, op, valArr);
        }
        else
        {
          // Only the first child element is examined; a condition without child elements gets no
          // handler, and evaluate(int, Map) then passes every row.
          Element child= DMSXmlUtil.getFirstChild(xptElement);
          if( child != null )
          {
            if( !"formula".equals(child.getTagName()) )
            { 
              //conversion needed
              child= convertXptCondition(xptElement);
            }
            try
            {
              mExpressionHandler= businessContext.createExpressionHandler((XMLElement)child);
            }
            catch (FormulaException e)
              {
                // Unlike XPTCompositeField, a bad formula does not fail construction: it is
                // logged, the handler stays null, and the condition passes every row.
                sLog.warning(e.getMessage());
                e.printStackTrace();
            }
            
          }
        }
        
        Element content = DMSXmlUtil.getFirstElementByTagName("Content", xptElement);
        if (content != null) {
            mContentType = content.getAttribute("type");
            // getTextContent gives an empty string for an empty element, so hasContent is true
            // whenever a Content element exists.
            mContentValue = content.getTextContent();
        }
    }

    @Override
    public ExpressionHandler getExpressionHandler()
    {
      return mExpressionHandler;
    }
    
    public boolean hasContent() {
        return mContentValue != null;
    }
    
    public String getContentType() {
        return mContentType;
    }
    
    public String getContentValue() {
        return mContentValue;
    }

    @Override
    public String getValue() {
        // These delegating methods use mPredicate, which is built only when the context does not
        // use the new formula.
        return mPredicate.getValue();
    }

    @Override
    public IData.TYPE getType() {
        return mPredicate!=null?mPredicate.getType():null;
    }
    
    @Override
    public String getSecondValue() {
        return mPredicate.getSecondValue();
    }

    @Override
    public OPERATOR getOperator() {
        return mPredicate.getOperator();
    }
    
    @Override
    public char[]  getValueInCharArray(){
      return mPredicate.getValueInCharArray();
    }
    @Override
    public char[]  getValueInLowerCaseCharArray() {
      return mPredicate.getValueInLowerCaseCharArray();
    }
    
    /**
     * idfvs is read only by the predicate path; the handler path uses just the row index.
     */
    public boolean evaluate(int index, Map<String, ? extends DataField> idfvs)
    {
      if( mExpressionHandler != null )
      {
        try
        {
          return mExpressionHandler.filterAt(index);
        }
        catch (FormulaException e)
        {
          e.printStackTrace();
          // A formula error during evaluation counts as a match, so the row is kept.
          return true;
        }
      }
      else
      {
        return mPredicate != null ? mPredicate.evaluate(index, idfvs): true;
      }
      
    }

    /**
     * @brief - check whether the text-indent CSS is set
     * @return - true if the text-indent is set, otherwise false
     **/
    boolean hasTextIndent()
    {
        String txtIndent= getAttribute("text-indent");
        // True only for a non-empty text-indent value.
        return (txtIndent != null && txtIndent.length() > 0);
    }
    /**
     *  Convert the text-indent to the padding-start
     *  
     *  @param - containerPadding the padding of its container
     **/
    protected void convertTextIndentToPadding(String containerPadding)
    {
        String txtIndent= getAttribute("text-indent");
        // Only pixel values are converted; other units keep their text-indent. Both the attribute
        // and the CSS map are updated, so the two stay consistent.
        if( txtIndent != null && txtIndent.endsWith("px") )
        {
            String paddingValue = DMSPropertyUtil.adjustPaddingStart(txtIndent, containerPadding);
            removeAttribute("text-indent");
            getCSSAttributes().remove("text-indent");
            setAttribute("padding", paddingValue);
            getCSSAttributes().put("padding", paddingValue);
        }
    }
    
    @Override
    public String getFieldID() {
        // In formula mode the field ID is an empty string, not null.
        return mPredicate != null?mPredicate.getFieldID():"";
    }
    
    public boolean useExpression() {
        return mExpressionHandler != null;
    }
    
    public List<String> getUsedFields()
    {
       if( mExpressionHandler != null )
       {
         // Returns a copy of the handler's used variables; in predicate mode the result is null.
         return new ArrayList<String>(mExpressionHandler.getUsedVariables());
       }

       return null;
    }

    @Override
    public String getSecondFieldID() {
      return mPredicate != null? mPredicate.getSecondFieldID() : "";
    }

    
    @Override
    public int getViewFieldIndex() {
        return mViewFieldIndex;
    }

    @Override
    public void setViewFieldIndex(int viewFieldIndex) {
        mViewFieldIndex = viewFieldIndex;
    }

    @Override
    public boolean evaluate(String v) {
        return mPredicate.evaluate(v);
    }

    @Override
    public boolean evaluate(double v) {
        return mPredicate.evaluate(v);
    }

    @Override
    public boolean evaluate(int v) {
        return mPredicate.evaluate(v);
    }

    @Override
    public boolean evaluate(long v) {
        return mPredicate.evaluate(v);
    }

    @Override
    public boolean evaluate(short v) {
        return mPredicate.evaluate(v);
    }

    @Override
    public boolean evaluate(Date v) {
        return mPredicate.evaluate(v);
    }
    
    @Override
    public String getPositionalContext() {
        return mPredicate.getPositionalContext();
    }

    @Override
    public boolean isPositional() {
        return mPredicate.isPositional();
    }
    
    @Override
    public BusinessContext getBusinessContext() { 
        // The context comes from the predicate, not from mBusinessContext, so this also needs
        // predicate mode.
        return mPredicate.getBusinessContext();
    }
    
    @Override
    public  String getContextPath() { return mContextPath; }
 
    @Override
    public boolean evaluateAt(int rowIndex) {

        return mPredicate.evaluateAt(rowIndex);
    }

    @Override
    public void set2ndDataFieldView(DataField idfv) {
        mPredicate.set2ndDataFieldView(idfv);
    }

    @Override
    public void setDataFieldView(DataField idfv) {
        mPredicate.setDataFieldView(idfv);
    }

    @Override
    public DMSFilter getFilter() {

        // A condition carries no filter of its own.
        return null;
    }
    
    @Override
    public Set<String> getUsedDataFields() {
      // Reports only the predicate's fields; in formula mode this is null, and getUsedFields gives
      // the handler's variables instead.
      return mPredicate!=null?mPredicate.getUsedDataFields():null;
    }

    @Override
    public boolean isValueEmpty() {
        return mPredicate.isValueEmpty();
    }
}
