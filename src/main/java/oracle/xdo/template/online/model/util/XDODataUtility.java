package oracle.xdo.template.online.model.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xdo11g.parser.v2.XMLElement;

import org.w3c.dom.Element;

/**
 * The data settings of a field in a layout: its path, aggregate function or formula, format
 * (style "ms" or "oracle", type, mask), label, alignment, link and other (CSS) properties.
 */
public class XDODataUtility {

    private static final Set<String> sCSSProperties = new HashSet<String>(Arrays.asList(
        "font-family", "font-size", "font-style", "font-weight", "text-align", "text-indent",
        "text-decoration", "width", "height", "color", "background-color", "border-top",
        "border-left", "border-right", "border-bottom", "padding", "vertical-align"));

    /** The function names of a layout field's formula property that aggregate its values. */
    private static final Set<String> sFunctions = new HashSet<String>(Arrays.asList(
        "text", "sum", "count", "max", "min", "average", "runningtotal"));

    private String mType = null;
    private String mStyle = null;
    private String mMask = null;
    private String mFormula = null;
    private String mFieldPath = null;
    private String mTextLabel = null;
    private String mTextAlignment = null;
    private String mBasicLinkURL = null;
    private String mAggregateFunction = null;
    private boolean bNeedFormat = true;
    private XMLElement mFormulaNode = null;
    /**
     * Keyed exactly as added; a second value for a key replaces the first. Unlike isCSSProperty,
     * lookups here are case-sensitive.
     */
    private final Map<String, String> mProperties = new HashMap<String, String>();

    public XDODataUtility() {
    }

    public static boolean isCSSProperty(String name) {
        // Matched lowercased, so "Font-Size" counts; null never does.
        return name != null && sCSSProperties.contains(name.toLowerCase());
    }

    public String getType() { return mType; }
    public void setType(String type) { mType = type; }
    public String getStyle() { return mStyle; }
    public void setStyle(String style) { mStyle = style; }
    public String getMask() { return mMask; }
    public void setMask(String mask) { mMask = mask; }
    public String getFormula() { return mFormula; }
    public void setFormula(String formula) { mFormula = formula; }
    public String getFieldPath() { return mFieldPath; }
    public void setFieldPath(String fieldPath) { mFieldPath = fieldPath; }
    public String getTextLabel() { return mTextLabel; }
    public void setTextLabel(String label) { mTextLabel = label; }
    public String getTextAlighment() { return mTextAlignment; }
    public void setTextAlighment(String align) { mTextAlignment = align; }
    public String getBasicLinkURL() { return mBasicLinkURL; }
    public void setBasicLinkURL(String url) { mBasicLinkURL = url; }
    public boolean needFormat() { return bNeedFormat; }
    public void setNeedFormat(boolean needFormat) { bNeedFormat = needFormat; }
    public String getAggregateFunction() { return mAggregateFunction; }
    public void setAggregateFunction(String func) { mAggregateFunction = func; }
    public XMLElement getFormulaNode() { return mFormulaNode; }
    public void setFormulaNode(XMLElement formulaNode) { mFormulaNode = formulaNode; }

    public void addProperty(String key, String value) {
        mProperties.put(key, value);
    }

    public String getColor() { return mProperties.get("color"); }
    public String getFontSize() { return mProperties.get("font-size"); }
    public String getWidth() { return mProperties.get("width"); }

    /** The path of the formula's context, when a property gives one. */
    public String getContextPath() { return mProperties.get("contextPath"); }

    /** The path the formula's fields are reached from, when a property gives one. */
    public String getRelativePath() { return mProperties.get("relativePath"); }

    /** Whether the values add up row by row (the formula "runningTotal"). */
    public boolean isCumSum() {
        // Case-insensitive: "runningTotal" and "RUNNINGTOTAL" both count.
        return "runningtotal".equalsIgnoreCase(mFormula);
    }

    /** Whether the formula is an expression rather than one of the aggregate functions. */
    public boolean isFreeFormula() {
        // Null or empty is not free. Names are lowercased first, so "SUM" counts as an aggregate,
        // not an expression.
        return mFormula != null && mFormula.length() > 0 &&
               !sFunctions.contains(mFormula.toLowerCase());
    }

    /** The running total of sel: its value in this row and the rows before. */
    public String getCumsumSelect(String sel) {
        return "sum(preceding-sibling::*/" + sel + " | " + sel + ")";
    }

    /** The select of the field's value with its aggregate function applied. */
    public String makeFunctionSelect(String sel) {
        // An aggregate function overrides the formula.
        String func = mAggregateFunction != null ? mAggregateFunction : mFormula;
        // A free formula leaves sel unchanged even when an aggregate function is set. So does
        // "text", which is matched case-sensitively.
        if (func == null || func.length() == 0 || "text".equals(func) || isFreeFormula())
            return sel;
        if (isCumSum() || "runningtotal".equalsIgnoreCase(func))
            return getCumsumSelect(sel);
        // avg and the functions below skip empty values with [.!='']; count counts every node.
        if ("average".equals(func))
            return "avg(" + sel + "[.!=''])";
        if ("count".equals(func))
            return "count(" + sel + ")";
        // Example: "max" with "AMOUNT" gives "max(AMOUNT[.!=''])".
        return func + "(" + sel + "[.!=''])";
    }

    /**
     * Puts the inline into the block, inside an fo:basic-link to the URL when there is one
     * (an internal destination when bInternal).
     */
    public void applyBasicLink(XslNodeFactory factory, XDOElement block, Element inline,
                               boolean bInternal) {
        Element content = inline;
        // Without a URL, the inline goes straight into the block.
        if (mBasicLinkURL != null && mBasicLinkURL.length() > 0) {
            XDODocument doc = factory.getDocumentNode();
            // The link is made in the factory's document, and appending moves the inline inside
            // it.
            content = doc.createElement("fo:basic-link");
            content.setAttribute(bInternal ? "internal-destination" : "external-destination",
                                 mBasicLinkURL);
            content.appendChild(inline);
        }
        block.appendChild(content);
    }
}
