/*
 * Maps SQL-style operator and function names to implementing class names, and creates a fresh
 * implementation object by reflection when a name is looked up. Each implementation's create
 * appends XSLT elements to a DOM under a given context element, usually ending in an xsl:variable
 * whose select holds the computed XPath. The static append helpers build those xsl:-prefixed
 * elements. valueOf, numberOf and createColumnName turn parsed expression components into XPath
 * strings, choosing the rewrite by the component's type code. The lookup table and the name lists
 * are static and shared, while the big-decimal flag belongs to each instance.
 */
package oracle.xdo.template.eft.func;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.template.rtf.XSLFOConstants;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XSLFunction implements XSLFOConstants {
    /**
     * Names of functions that take no arguments, filled once by the static block below; both names
     * also have entries in the FUNCTIONS table.
     */
    protected static final Vector _FUNCTIONS_WITHOUT_PARAMETERS = new Vector(10);
    /**
     * Holds SUM, MAX and MIN only; GREATEST and LEAST map to the same classes in FUNCTIONS but are
     * not listed here.
     */
    protected static final Vector _AGGREGATE_FUNCTIONS = new Vector(10);
    protected static final Hashtable _FUNCTIONS = new Hashtable(20);
    /**
     * Holds SEQUENCE_NUMBER, which also has its own FUNCTIONS entry.
     */
    protected static final Vector _SPECIAL_FUNCTIONS = new Vector(10);

    static {
        // Runs once at class load, before any lookup reads these lists; any exception is
        // swallowed, so a failure would leave a list partly filled rather than stop the class from
        // loading.
        try {
            _FUNCTIONS_WITHOUT_PARAMETERS.addElement("SYSDATE");
            _FUNCTIONS_WITHOUT_PARAMETERS.addElement("POSITION");
            
            _SPECIAL_FUNCTIONS.addElement("SEQUENCE_NUMBER");

            _AGGREGATE_FUNCTIONS.addElement("SUM");
            _AGGREGATE_FUNCTIONS.addElement("MAX");
            _AGGREGATE_FUNCTIONS.addElement("MIN");
        } catch (Exception e) {
        }
    }


    /**
     * Single registry shared by every caller; keys are matched exactly and case-sensitively by
     * Hashtable, so "sum" finds nothing while "SUM" does.
     */
    public static final FUNCTIONS functions = new FUNCTIONS();

    //if original data is bigdecimal,then this mode is true
    protected boolean mBigDecimalMode = false;

    //this class is used to provide function declaration
    public final static class FUNCTIONS extends Hashtable {

        /**
         * Values are fully qualified class names, not instances; each key is distinct, and reusing
         * a key in another put would silently replace the earlier class.
         */
        public FUNCTIONS() {
            //functions are registered by class name and loaded on demand
            super.put("+", "oracle.xdo.template.eft.func.XSLAdd");
            super.put("-", "oracle.xdo.template.eft.func.XSLMinus");
            super.put("*",
                      "oracle.xdo.template.eft.func.XSLMultiple");
            super.put("/",
                      "oracle.xdo.template.eft.func.XSLDivide");
            // The key carries a leading and a trailing space, so the caller must look it up with
            // those spaces; it shares XSLDivide with "/".
            super.put(" DIV ",
                      "oracle.xdo.template.eft.func.XSLDivide");
            super.put("||",
                      "oracle.xdo.template.eft.func.XSLConcat");
            super.put("**", "oracle.xdo.template.eft.func.XSLExp");
            super.put(">", "oracle.xdo.template.eft.func.XSLGreater");
            super.put("<", "oracle.xdo.template.eft.func.XSLLittler");
            super.put(">=",
                      "oracle.xdo.template.eft.func.XSLGreaterEQ");
            super.put("<=",
                      "oracle.xdo.template.eft.func.XSLLittlerEQ");
            super.put("!=",
                      "oracle.xdo.template.eft.func.XSLNotEQ");
            super.put("=", "oracle.xdo.template.eft.func.XSLEQ");
            super.put("<>",   //"!=" and "<>" are same in SQL
                      "oracle.xdo.template.eft.func.XSLNotEQ");
            super.put("AND",
                      "oracle.xdo.template.eft.func.XSLAnd");
            super.put("OR", "oracle.xdo.template.eft.func.XSLOr");
            super.put("NOT", "oracle.xdo.template.eft.func.XSLNot");
            super.put("IS NULL",
                      "oracle.xdo.template.eft.func.XSLIsNull");
            super.put("IS NOT NULL",
                      "oracle.xdo.template.eft.func.XSLIsNotNull");
            super.put("IS_NUMERIC",
                      "oracle.xdo.template.eft.func.XSLIsNumeric");
            super.put("RPAD",
                      "oracle.xdo.template.eft.func.XSLRpad");
            super.put("LPAD",
                      "oracle.xdo.template.eft.func.XSLLpad");
            super.put("SUBSTR",
                      "oracle.xdo.template.eft.func.XSLSubStr");
            super.put("TO_CHAR",
                      "oracle.xdo.template.eft.func.XSLToChar");
            super.put("TO_DATE",
                      "oracle.xdo.template.eft.func.XSLToDate");
            super.put("TO_NUMBER",
                      "oracle.xdo.template.eft.func.XSLToNumber");
            super.put("NUMBER",
                      "oracle.xdo.template.eft.func.XSLNumber");
            super.put("FORMAT_DATE",
                      "oracle.xdo.template.eft.func.XSLFormatDate");
            super.put("FORMAT_NUMBER",
                      "oracle.xdo.template.eft.func.XSLFormatNumber");
            super.put("INTEGER_PART",
                      "oracle.xdo.template.eft.func.XSLToInteger");
            super.put("DECIMAL_PART",
                      "oracle.xdo.template.eft.func.XSLToDecimal");
            super.put("COUNT",
                      "oracle.xdo.template.eft.func.XSLCount");
            super.put("LENGTH",
                      "oracle.xdo.template.eft.func.XSLLength");
            super.put("DECODE",
                      "oracle.xdo.template.eft.func.XSLDecode");
            super.put("TO_GROUP",
                      "oracle.xdo.template.eft.func.XSLToGroup");
            super.put("INSTR",
                      "oracle.xdo.template.eft.func.XSLInStr");
            super.put("SPACE",
                      "oracle.xdo.template.eft.func.XSLSpace");
            super.put("CEIL",
                      "oracle.xdo.template.eft.func.XSLCeil");
            super.put("FLOOR",
                      "oracle.xdo.template.eft.func.XSLFloor");
            super.put("ROUND",
                      "oracle.xdo.template.eft.func.XSLRound");
            super.put("ABS",
                      "oracle.xdo.template.eft.func.XSLAbs");
            super.put("TRIM",
                      "oracle.xdo.template.eft.func.XSLTrim");
            super.put("LTRIM",
                      "oracle.xdo.template.eft.func.XSLLtrim");
            super.put("RTRIM",
                      "oracle.xdo.template.eft.func.XSLRtrim");
            super.put("NORMALIZE",
                      "oracle.xdo.template.eft.func.XSLNormalize");
            super.put("SYSDATE",
                      "oracle.xdo.template.eft.func.XSLSysdate");
            super.put("POSITION",
                      "oracle.xdo.template.eft.func.XSLPosition");
            super.put("REPLACE",
                      "oracle.xdo.template.eft.func.XSLReplace");
            super.put("IF",
                      "oracle.xdo.template.eft.func.XSLIf");
            super.put("IN",
                      "oracle.xdo.template.eft.func.XSLIn");

            //********SPECIAL************
            super.put("SEQUENCE_NUMBER",
                      "oracle.xdo.template.eft.func.XSLSequenceNumber");
            super.put("TRUNCATE",
                      "oracle.xdo.template.eft.func.XSLTruncate");
            super.put("UPPER",
                      "oracle.xdo.template.eft.func.XSLUpper");
            super.put("LOWER",
                      "oracle.xdo.template.eft.func.XSLLower");

            //********AGGREGATE FUNCTION**********
            super.put("SUM",
                      "oracle.xdo.template.eft.func.XSLSum");
            super.put("MAX",
                      "oracle.xdo.template.eft.func.XSLMax");
            // Synonym key: GREATEST builds the same XSLMax object as MAX.
            super.put("GREATEST",
                      "oracle.xdo.template.eft.func.XSLMax");
            super.put("MIN",
                      "oracle.xdo.template.eft.func.XSLMin");
            // Synonym key: LEAST builds the same XSLMin object as MIN.
            super.put("LEAST",
                      "oracle.xdo.template.eft.func.XSLMin");
            
            //********SPECIAL ORACLE FUNCTION**********
            super.put("TRANSLATE",
                      "oracle.xdo.template.eft.func.XSLTranslate");

            super.put("EVALUATE",
                      "oracle.xdo.template.eft.func.XSLEvaluate");
            super.put("CONVERT_BASE",
                      "oracle.xdo.template.eft.func.XSLConvert");

            super.put("MESSAGE_LENGTH",
                      "oracle.xdo.template.eft.func.XSLMessageLength");
            super.put("RECORD_LENGTH",
                      "oracle.xdo.template.eft.func.XSLRecordLength");
            super.put("BCD_TO_ASCII",
                      "oracle.xdo.template.eft.func.XSLBCDToAscii");
            super.put("NVL",
                      "oracle.xdo.template.eft.func.XSLNVL");
            super.put("CONVERT_CASE",
                      "oracle.xdo.template.eft.func.XSLCaseConversion");
            super.put("DATE",
                      "oracle.xdo.template.eft.func.XSLDate");
            super.put("MOD",
                      "oracle.xdo.template.eft.func.XSLMod");
            super.put("CHR",
                      "oracle.xdo.template.eft.func.XSLChr");
            super.put("TO_CHECK_NUMBER",
                      "oracle.xdo.template.eft.func.XSLToCheckNumber");
            super.put("SEQUENCE_ID",
                      "oracle.xdo.template.eft.func.XSLSequenceID");
            super.put("BIDI",
                      "oracle.xdo.template.eft.func.XSLBidi");

            super.put("INCREASE_DATE",
                      "oracle.xdo.template.eft.func.XSLIncreaseDate");
            super.put("DECREASE_DATE",
                      "oracle.xdo.template.eft.func.XSLDecreaseDate");
            super.put("DISTINCT_VALUES",
                      "oracle.xdo.template.eft.func.XSLDistinctValues");
            super.put("LPADB",
                      "oracle.xdo.template.eft.func.XSLLpadb");
            super.put("RPADB",
                      "oracle.xdo.template.eft.func.XSLRpadb");
            super.put("FORMAT_NUMBER_LOCALE",
                      "oracle.xdo.template.eft.func.XSLFormatNumberLocale");
            super.put("XPATH",
                      "oracle.xdo.template.eft.func.XSLXPathExpr");
            super.put("ADDTOVAR",
                      "oracle.xdo.template.eft.func.XSLAddToVar");
            super.put("RESETVAR",
                      "oracle.xdo.template.eft.func.XSLResetVar");
            super.put("GETVAR",
                      "oracle.xdo.template.eft.func.XSLGetVar");
            super.put("SETVAR",
                      "oracle.xdo.template.eft.func.XSLSetVar");
            
        }

    }

    public static final XSLFunction getFunction(String name) {
        XSLFunction f = null;
        try {
            // Unknown names give null; a null name makes Hashtable.get throw NullPointerException,
            // which the catch below also turns into null. Each successful call builds a new
            // object, so no state is shared between lookups.
            if (functions.get(name) != null) {
                String func = functions.get(name).toString();
                // Needs an accessible no-argument constructor; a missing class, a failed
                // constructor or a class that is not an XSLFunction ends in the catches, and the
                // method returns null.
                Object func_instance = Class.forName(func).newInstance();
                f = (XSLFunction)func_instance;
            }
        } catch (Exception e) {
            //we don't raise exception here, because the result will be null
        } catch (Throwable e) {
            //we don't raise exception here, because the result will be null
        }

        return f;
    }

    /**
     * All function implementations must implement this function to create
     * XSL.
     *
     * @param doc
     * @param context : the parent node of new created node
     * @param parameters : the PLSQL expression(SQL Expression) of function
     * @param name : the name of the variable to create
     * @return new node to be created
     * @exception ParseException if something is wrong with the expression
     */
    public abstract Element create(XMLDocument doc, Element context,
                                   Vector parameters,
                                   String name) throws ParseException;

    /**
     * Default answer for every implementation; a subclass must override this to be treated as an
     * aggregate.
     */
    public boolean isAggregateFunction() {
        return false;
    }

    public final static Element appendTemplate(XMLDocument doc,
                                               Element parent,
                                               String name) {
        // Produces an xsl:template element with name set to the given value; a null name leaves
        // the attribute off.
        return appendElement(doc, parent, "template", "name", name);
    }

    public final static Element appendParam(XMLDocument doc,
                                            Element parent,
                                            String name) {
        return appendElement(doc, parent, "param", "name", name);
    }

    public final static Element appendVariable(XMLDocument doc,
                                               Element parent,
                                               String name) {
        return appendElement(doc, parent, "variable", "name", name);
    }

    public final static Element appendVariable(XMLDocument doc,
                                               Element parent,
                                               String name, String value) {
        // Reuses the one-argument overload, then puts the XPath expression into select; this is
        // how most create implementations publish their result under the caller's variable name.
        Element v = appendVariable(doc, parent, name);
        v.setAttribute("select", value);
        return v;
    }

    public final static Element appendCall(XMLDocument doc, Element parent,
                                           String name) {
        return appendElement(doc, parent, "call-template", "name", name);
    }

    public final static Element appendValueOf(XMLDocument doc,
                                              Element parent,
                                              String name) {
        return appendElement(doc, parent, "value-of", "select", name);
    }

    public final static Element appendWithParam(XMLDocument doc,
                                                Element parent,
                                                String name, Object value) {
        // A String value becomes the select expression. Any other value is cast to a DOM Node and
        // appended as content, so a value of another type throws ClassCastException.
        Element child = appendElement(doc, parent, "with-param", "name", name);
        if (value instanceof String) {
            child.setAttribute("select", (String)value);
        } else {
            child.appendChild((Node)value);
        }
        return child;
    }

    public final static Element appendChoose(XMLDocument doc,
                                             Element parent) {
        // Passing null for both attribute name and value makes appendElement skip setting any
        // attribute.
        return appendElement(doc, parent, "choose", null, null);
    }

    public final static Element appendWhen(XMLDocument doc, Element parent,
                                           String test) {
        return appendElement(doc, parent, "when", "test", test);
    }

    public final static Element appendIf(XMLDocument doc, Element parent,
                                           String test) {
        return appendElement(doc, parent, "if", "test", test);
    }
    public final static Element appendOtherwise(XMLDocument doc,
                                                Element parent) {
        return appendElement(doc, parent, "otherwise", null, null);
    }

    public final static Element appendForEach(XMLDocument doc,
                                              Element parent, String select) {
        return appendElement(doc, parent, "for-each", "select", select);
    }

    public final static Element appendForEachGroup(XMLDocument doc,
                                                   Element parent,
                                                   String select,
                                                   String groupby) {
        // The group-by key is wrapped in the xdoxslt:grpby extension call; for example groupby
        // "DEPT" gives group-by="xdoxslt:grpby(DEPT)".
        Element e = appendElement(doc, parent, "for-each-group", "select",
                                  select);
        e.setAttribute("group-by", "xdoxslt:grpby(" + groupby + ")");
        return e;
    }

    public final static Element appendElement(XMLDocument doc,
                                              Element parent,
                                              String elementName,
                                              String name, String value) {
        // Common builder for all the append helpers. A null parent gives a detached element that
        // the caller must insert, and the attribute is set only when both its name and its value
        // are non-null.
        Element child = createXSLElement(doc, elementName);
        if (parent != null) {
            parent.appendChild(child);
        }
        if (name != null && value != null) {
            child.setAttribute(name, value);
        }
        return child;
    }

    public final static Element createXSLElement(XMLDocument doc,
                                                 String name) {
        // Uses the plain DOM createElement with a prefixed qualified name, so the element's "xsl"
        // prefix is only part of its name and no namespace URI is set.
        return doc.createElement("xsl:" + name);
    }


    public static String makeTempName(String base, int index) {
        // Result is base + "t" + index, e.g. ("v", 3) gives "vt3"; the capacity of base length
        // plus 3 is only an initial size, and longer indexes make the buffer grow.
        StringBuffer sb = new StringBuffer(base.length() + 3);
        return sb.append(base).append("t").append(String.valueOf(index)).toString();
    }

    //return the value of the component directly
    protected static String valueXPath(SqlExpComponent c) {
        // Gives the raw component text, with no type-based rewriting, no normalization and no date
        // conversion.
        return c.getComponent();
    }

    protected static String valueOf(SqlExpComponent c) {
        // Defaults to normalizing, so column references are wrapped in normalize_string.
        return valueOf(c, true);
    }


    //get/normalize the value of constant for inner usage,don't add prefix info
    protected static String valueOf(SqlExpComponent c, boolean normalize) {
        // Type 6000 becomes an XPath variable reference by prefixing "$"; types 2000 and 8000
        // become column paths, with normalize=true passing forLevel=false. For example "AMOUNT" of
        // type 2000 gives "xdoxslt:normalize_string($_XDOCTX, .//AMOUNT)", and all other types
        // pass through unchanged.
        String v = c.getComponent();
        int type = c.getType();
        switch (type) {
            case 6000:
                v = "$" + v;
                break;
            case 2000:
                v = createColumnName(v, !normalize);
                break;
            case 8000:
                v = createColumnName(v, !normalize);

                break;
            default:
                break;
        }

        //for date in number type, add millisecond conversion
        if (c.isDateInNumberType()) {
            // Applied after the type rewrite, so it wraps the whole rewritten expression, e.g.
            // "xdoxslt:millis_to_date($d)" for a type-6000 component d.
            v = "xdoxslt:millis_to_date(" + v + ")";
        }

        return v;
    }

    //using function to get the value of number
    protected static String numberOf(SqlExpComponent c) {
        // Column components of types 2000 and 8000 go through the xdoxslt:to_number extension, and
        // the rest use the XPath number() function; for example a type-6000 component "x" gives
        // "number($x)".
        StringBuffer sb = new StringBuffer(30);
        if (c.getType() == 2000 || c.getType() == 8000) {
            sb.append("xdoxslt:").append("to_number").append("(").append(valueOf(c)).append(")");
        } else {
            sb.append("number").append("(").append(valueOf(c)).append(")");
        }
        return sb.toString();
    }


    public final static String createColumnName(String value, boolean forLevel) {
        //values prefixed with "xsl:" are used as they are
        if (value.startsWith("xsl:")) {
            // An "xsl:" prefix marks an expression to be used verbatim, so "xsl:count(A)" becomes
            // "count(A)" with no path or normalization added; a null value throws
            // NullPointerException at startsWith.
            value = value.substring(4, value.length());
        } else {
            StringBuffer sb = new StringBuffer(value.length() + 50);
            // forLevel=false wraps the path in normalize_string with the shared $_XDOCTX context
            // variable, and forLevel=true leaves the path bare.
            if (!forLevel) {
                sb.append("xdoxslt:").append("normalize_string($_XDOCTX, ");
            }            
             // Descendant search is added only for bare names: "AMT" gives ".//AMT", while "A/B"
             // is kept as "A/B".
             if (value.indexOf("/") < 0) { // only add .// when the value is not already a path
                 sb.append(".//");
             }            
            sb.append(value);
            if (!forLevel) {
                sb.append(")");
            }
            value = sb.toString();
        }

        return value;
    }

    protected void setBigDecimalMode(boolean flag) {
        // The flag is per instance, and getFunction returns a fresh instance each time, so a value
        // set here does not carry over to later lookups.
        mBigDecimalMode = flag;
    }
}
