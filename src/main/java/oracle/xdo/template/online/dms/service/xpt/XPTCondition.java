/*
 * Holds one condition read from an XML element and evaluates it by delegating to a DMSPredicate.
 * The constructor looks up the field's data type in the business context, maps the operator
 * attribute, collects the value texts and builds the predicate. It also keeps the type and text of
 * an optional Content element. Nearly every IData and IPredicate method forwards to that
 * predicate; the rest handle a view field index and moving a pixel text-indent into padding.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.IPredicate;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xdo.template.online.dms.common.internal.DMSPredicate;
import oracle.xdo.template.online.dms.formula.DataField;
import oracle.xdo.template.online.dms.util.DMSPropertyUtil;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XPTCondition extends XPTItem implements IData, IPredicate {
    public static String CONTENT_CLASS_KEY = "fa";
    private DMSPredicate mPredicate = null;
    /**
     * Stays -1 until setViewFieldIndex is called.
     */
    private int mViewFieldIndex = -1;
    private String mContentType = null;
    private String mContentValue = null;
    
    public XPTCondition(XMLElement xptElement, BusinessContext businessContext) {
        super(xptElement);
        String fieldID = xptElement.getAttribute("field");
        // A field id missing from the type map yields a null type, and an unknown operator string
        // yields a null operator; both are passed to the predicate as they are.
        IData.TYPE type = businessContext.getFieldTypes().get(fieldID);
        IPredicate.OPERATOR op = DMSPredicate.OPERATOR_MAP.get(xptElement.getAttribute("operator"));
        
        // Only the first Content element counts; its text, even when empty, makes hasContent
        // return true.
        Element content = DMSXmlUtil.getFirstElementByTagName("Content", xptElement);
        if (content != null) {
            mContentType = content.getAttribute("type");
            mContentValue = content.getTextContent();
        }
        // getElementsByTagName finds value elements at any depth in document order, so values
        // nested inside other child elements are collected too.
        NodeList vals = xptElement.getElementsByTagName("value");
        List<String> values = new ArrayList<String>();
        for (int i=0; i<vals.getLength(); i++) {
            XMLElement valElem = (XMLElement)vals.item(i);
            String txt = valElem.getText();
            // Missing text becomes an empty string and other text is trimmed, so " 10 " becomes
            // "10".
            txt = txt == null ? "" : txt.trim();
            values.add(txt);
        }
        // The array keeps document order, which is the order the predicate receives the values in.
        String[] valArr = values.toArray(new String[0]);
        mPredicate = new DMSPredicate(businessContext, fieldID, type, op, valArr);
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

    public String getValue() {
        return mPredicate.getValue();
    }

    public IData.TYPE getType() {
        return mPredicate.getType();
    }

    public String getSecondValue() {
        return mPredicate.getSecondValue();
    }

    public IPredicate.OPERATOR getOperator() {
        return mPredicate.getOperator();
    }

    public char[] getValueInCharArray() {
        return mPredicate.getValueInCharArray();
    }

    public char[] getValueInLowerCaseCharArray() {
        return mPredicate.getValueInLowerCaseCharArray();      
    }   

    public boolean evaluate(int index, Map<String, ? extends DataField> idfvs) {
        return mPredicate.evaluate(index, idfvs);
    }
    
    boolean hasTextIndent() {
        String txtIndent = getAttribute("text-indent");
        // True only when the attribute is present and not empty.
        return txtIndent == null || txtIndent.length() <= 0 ? false : true;
    }
    protected void convertTextIndentToPadding(String containerPadding) {
        String txtIndent = getAttribute("text-indent");
        // Only indents ending in px are converted; any other unit is left as text-indent.
        if (txtIndent != null && txtIndent.endsWith("px")) {
            String paddingValue = DMSPropertyUtil.adjustPaddingStart(txtIndent, containerPadding);
            // The indent is removed from both the attribute list and the CSS map, and the padding
            // is set in both, so the two stay in step.
            removeAttribute("text-indent");
            getCSSAttributes().remove("text-indent");
            setAttribute("padding", paddingValue);
            getCSSAttributes().put("padding", paddingValue);
        }
    }


    public String getFieldID() {
        return mPredicate.getFieldID();
    }

    public String getSecondFieldID() {
        return mPredicate.getSecondFieldID();
    }

    public int getViewFieldIndex() {
        return mViewFieldIndex;
    }

    public void setViewFieldIndex(int viewFieldIndex) {
        this.mViewFieldIndex = viewFieldIndex;
    }

    public boolean evaluate(String v) {
        return mPredicate.evaluate(v);
    }

    public boolean evaluate(double v) {
        return mPredicate.evaluate(v);
    }

    public boolean evaluate(int v) {
        return mPredicate.evaluate(v);
    }

    public boolean evaluate(long v) {
        return mPredicate.evaluate(v);
    }

    public boolean evaluate(short v) {
        return mPredicate.evaluate(v);
    }

    public boolean evaluate(Date v) {
        return mPredicate.evaluate(v);
    }

    public String getPositionalContext() {
        return mPredicate.getPositionalContext();
    }

    public boolean isPositional() {
        return mPredicate.isPositional();
    }

    public BusinessContext getBusinessContext() {
        return mPredicate.getBusinessContext();
    }

    public String getContextPath() {
        return mContextPath;
    }

    public boolean evaluateAt(int rowIndex) {
        return mPredicate.evaluateAt(rowIndex);
    }

    public void set2ndDataFieldView(DataField idfv) {
        mPredicate.set2ndDataFieldView(idfv);
    }

    public void setDataFieldView(DataField idfv) {
        mPredicate.setDataFieldView(idfv);
    }

    /**
     * A condition carries no filter of its own.
     */
    public DMSFilter getFilter() {
        return null;
    }

    public Set<String> getUsedDataFields() {
        // Returns null only when no predicate was built.
        return mPredicate != null ? mPredicate.getUsedDataFields() : null;
    }

    public boolean isValueEmpty() {
        return mPredicate.isValueEmpty();
    }
}
