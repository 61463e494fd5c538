package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns a layout formula into an XPath expression. A formula element holds one function (name
 * attribute, parameter children), field (an absolute xpath) or literal (type attribute); the
 * expression is given in an "expr" element, as the select of an xsl:copy-of, for the evalExpr
 * template to take its value.
 */
public class XDOFormulaHelper {

    private static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";
    /**
     * Appended to an aggregated node set so that nodes with empty text are left out of sum, avg,
     * max and min.
     */
    private static final String FILTER_EMPTY = "[.!='']";

    /**
     * The functions a formula can be turned into XPath with.
     */
    public static enum OP {
        SUM("sum", true), COUNT("count", true), COUNT_DISTINCT("countd", true), AVG("avg", true),
        MAX("max", true), MIN("min", true), FIRST("first", true), LAST("last", true),
        PLUS("plus", false), MINUS("minus", false), MULT("mult", false), DIV("div", false),
        MOD("mod", false), ABS("abs", false), ROUND("round", false), FLOOR("floor", false),
        CEILING("ceiling", false);

        private final String mName;
        private final boolean bAggregate;

        OP(String name, boolean aggregate) {
            mName = name;
            bAggregate = aggregate;
        }

        /**
         * Matches the short names in any case, so "countd" and "COUNTD" both give COUNT_DISTINCT,
         * while "count_distinct" gives null. An unknown or null name also gives null.
         */
        static OP of(String name) {
            for (OP op : values()) {
                if (op.mName.equalsIgnoreCase(name))
                    return op;
            }
            return null;
        }
    }

    private XDOFormulaHelper() {
    }

    private static List<XMLElement> childElements(Element e) {
        List<XMLElement> li = new ArrayList<XMLElement>();
        // Only element children count; text, comments and whitespace between them are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof XMLElement)
                li.add((XMLElement)n);
        }
        return li;
    }

    /** The expression element of a formula: its first element child. */
    private static XMLElement root(XMLElement formulaNode) {
        // A node that is not a formula element is taken as the expression itself. A formula with
        // no element child gives null, which the callers turn into null or false.
        if (!"formula".equals(formulaNode.getTagName()))
            return formulaNode;
        List<XMLElement> li = childElements(formulaNode);
        return li.isEmpty() ? null : li.get(0);
    }

    /** The argument expressions of a function element (the first element of each parameter). */
    private static List<XMLElement> arguments(XMLElement function) {
        List<XMLElement> args = new ArrayList<XMLElement>();
        // A parameter with no element child is dropped, so argument counts here and in toXPath
        // count only filled parameters.
        for (XMLElement p : childElements(function)) {
            List<XMLElement> li = childElements(p);
            if (!li.isEmpty())
                args.add(li.get(0));
        }
        return args;
    }

    private static OP op(XMLElement e) {
        return e != null && "function".equals(e.getTagName()) ? OP.of(e.getAttribute("name")) : null;
    }

    /**
     * The function of the formula's top expression, or null when that is no function known here.
     */
    public static OP getFormulaOperatror(XMLElement formulaNode) {
        return op(root(formulaNode));
    }

    /**
     * Whether the formula's top function takes two arguments.
     */
    public static boolean isBinaryFunctor(XMLElement formulaNode) {
        XMLElement r = root(formulaNode);
        return op(r) != null && arguments(r).size() == 2;
    }

    /**
     * Whether the formula computes a number from values (arithmetic), not an aggregate.
     */
    public static boolean isRealValuedFunction(XMLElement formulaNode) {
        OP op = getFormulaOperatror(formulaNode);
        return op != null && !op.bAggregate;
    }

    private static boolean isSimpleFunctor(XMLElement e) {
        OP op = op(e);
        if (op == null || !op.bAggregate)
            return false;
        List<XMLElement> args = arguments(e);
        // Only an aggregate over exactly one field counts; a sum over an arithmetic expression
        // does not.
        return args.size() == 1 && "field".equals(args.get(0).getTagName());
    }

    private static void collectSimpleFunctors(XMLElement e, List<XMLElement> li) {
        // A simple functor is taken whole and not searched further. Other functions, aggregates
        // included, are searched argument by argument, depth first.
        if (isSimpleFunctor(e)) {
            li.add(e);
            return;
        }
        if (e != null && "function".equals(e.getTagName())) {
            for (XMLElement a : arguments(e))
                collectSimpleFunctors(a, li);
        }
    }

    /**
     * The aggregates of a single field in the formula, in document order.
     */
    public static List<XMLElement> getSimpleFunctors(XMLElement formulaNode) {
        List<XMLElement> li = new ArrayList<XMLElement>();
        collectSimpleFunctors(root(formulaNode), li);
        return li;
    }

    /**
     * "function:field xpath" of a simple functor, e.g. "sum:/R/G/AMOUNT" or
     * "count_distinct:/R/G/ID".
     */
    public static String getFunctorKey(XMLElement functor) {
        OP op = op(functor);
        // Precondition: functor is a simple functor, and any other element throws here. The key
        // uses the constant name, so COUNT_DISTINCT gives "count_distinct", not its short name
        // "countd".
        String field = arguments(functor).get(0).getText().trim();
        return op.name().toLowerCase() + ":" + field;
    }

    /**
     * The XPath function of a functor key.
     */
    public static String getFunctionName(String functorKey) {
        // Splits at the first colon, so the field path may hold colons itself. A key with no colon
        // throws.
        String name = functorKey.substring(0, functorKey.indexOf(':'));
        return "count_distinct".equals(name) ? "count" : name;
    }

    /**
     * The field xpath of a functor key.
     */
    public static String getFieldPath(String functorKey) {
        // A key with no colon comes back whole.
        return functorKey.substring(functorKey.indexOf(':') + 1);
    }

    /** Turns field paths into the paths that reach them. */
    private interface FieldResolver {
        String resolve(String fieldPath);
    }

    private static String literal(XMLElement e) {
        String v = e.getText();
        if ("number".equals(e.getAttribute("type")))
            return v.trim();
        // A quote inside the text is doubled, as XPath 2.0 string literals need: it's becomes
        // 'it''s'. Number literals go out unquoted and are not checked.
        return v.indexOf('\'') < 0 ? "'" + v + "'" : "'" + v.replace("'", "''") + "'";
    }

    private static String toXPath(XMLElement e, FieldResolver fields) {
        if (e == null)
            return null;
        String tag = e.getTagName();
        if ("field".equals(tag))
            return "number((" + fields.resolve(e.getText().trim()) + ")[1])";
        if ("literal".equals(tag))
            return literal(e);
        OP op = op(e);
        if (op == null)
            return null;
        List<XMLElement> args = arguments(e);
        // Aggregates take exactly one argument. A field argument is passed as the whole node set,
        // not its first value.
        if (op.bAggregate) {
            if (args.size() != 1)
                return null;
            String arg;
            if ("field".equals(args.get(0).getTagName()))
                arg = fields.resolve(args.get(0).getText().trim());
            else
                arg = toXPath(args.get(0), fields);
            if (arg == null)
                return null;
            switch (op) {
            case COUNT:
                return "count(" + arg + ")";
            case COUNT_DISTINCT:
                return "count(distinct-values(" + arg + "))";
            case FIRST:
                return "(" + arg + ")[1]";
            case LAST:
                return "(" + arg + ")[last()]";
            default:
                // sum, avg, max and min, e.g. sum(/R/G/AMT[.!='']).
                return op.mName + "(" + arg + FILTER_EMPTY + ")";
            }
        }
        List<String> xs = new ArrayList<String>();
        for (XMLElement a : args) {
            String x = toXPath(a, fields);
            // One argument that cannot be turned into XPath makes the whole formula null.
            if (x == null)
                return null;
            xs.add(x);
        }
        String binary = null;
        switch (op) {
        case PLUS: binary = " + "; break;
        case MINUS: binary = " - "; break;
        case MULT: binary = " * "; break;
        case DIV: binary = " div "; break;
        case MOD: binary = " mod "; break;
        default:
            // abs, round, floor and ceiling need exactly one argument.
            return xs.size() == 1 ? op.mName + "(" + xs.get(0) + ")" : null;
        }
        // Arithmetic needs exactly two arguments and is wrapped in parentheses so it nests: ((a +
        // b) * c).
        return xs.size() == 2 ? "(" + xs.get(0) + binary + xs.get(1) + ")" : null;
    }

    private static Element makeExpr(XMLDocument doc, String xpath, String xslTag) {
        // No expression element is made for a formula that XPath cannot compute.
        if (xpath == null)
            return null;
        Element expr = doc.createElement("expr");
        Element v = doc.createElementNS(XSL_NS, "xsl:" + xslTag);
        v.setAttribute("select", xpath);
        expr.appendChild(v);
        return expr;
    }

    /**
     * The formula's expression for the nodes sel selects at ctxPath; null when the formula is
     * not one that XPath can compute.
     */
    public static Element evaluateFormulaExpression(XMLDocument doc, XMLElement formulaNode,
                                                    final String ctxPath, final String sel,
                                                    Map<String, String> functorIndexMap) {
        return evaluateFilteredFormulaExpression(doc, formulaNode, ctxPath, sel, null, false);
    }

    /**
     * As evaluateFormulaExpression, the paths to the fields taking the predicates of the map.
     */
    public static Element evaluateFilteredFormulaExpression(XMLDocument doc, XMLElement formulaNode,
                                                            final String ctxPath, final String sel,
                                                            final Map<String, String> predMap,
                                                            final boolean bApplyAtBase) {
        // Each field path is resolved through the filter helper with the predicates and the
        // context, so the expression reads relative to the nodes sel selects.
        FieldResolver fields = new FieldResolver() {
            public String resolve(String fieldPath) {
                return XDOFilterHelper.getFilteredPath(predMap, fieldPath, bApplyAtBase, ctxPath, sel);
            }
        };
        return makeExpr(doc, toXPath(root(formulaNode), fields), "copy-of");
    }

    /**
     * The formula's value for one value of its field(s), given by argv.
     */
    public static Element makeSimpleExpressionNode(XDODocument doc, XMLElement formulaNode,
                                                   final String argv) {
        FieldResolver fields = new FieldResolver() {
            public String resolve(String fieldPath) {
                // Every field, whatever its path, stands for argv here, so sum over a field
                // becomes sum(argv[.!='']).
                return argv;
            }
        };
        return makeExpr(doc, toXPath(root(formulaNode), fields), "value-of");
    }
}
