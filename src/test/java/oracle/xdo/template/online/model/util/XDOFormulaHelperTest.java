/*
 * Checks how XDOFormulaHelper reads a parsed formula tree of function, parameter, field and
 * literal elements: its operator, its simple functors and their keys, and the XPath it builds,
 * either over a group with per-field predicates or over a plain context. Each expression comes
 * back as an expr element whose first child carries the XPath in its select attribute.
 */
package oracle.xdo.template.online.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;

import org.junit.Test;
import org.w3c.dom.Element;

public class XDOFormulaHelperTest {

    /**
     * Parses the string with the xdo11g DOMParser and returns its root element.
     */
    private static XMLElement parse(String xml) throws Exception {
        DOMParser p = new DOMParser();
        p.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return (XMLElement)p.getDocument().getDocumentElement();
    }

    /**
     * Reads the select attribute of the expression's first child, where the built XPath is kept.
     */
    private static String select(Element expr) {
        return ((Element)expr.getFirstChild()).getAttribute("select");
    }

    @Test
    public void formulaBecomesOneXPathOverTheGroupWithItsFieldsFiltered() throws Exception {
        XMLElement f = parse("<formula dataType=\"number\" runningTotal=\"false\">"
            + "<function name=\"div\">"
            + "<parameter><function name=\"sum\"><parameter><field>/R/G/E/SAL</field></parameter></function></parameter>"
            + "<parameter><function name=\"countd\"><parameter><field>/R/G/E/ID</field></parameter></function></parameter>"
            + "</function></formula>");
        // div with two parameters is binary, and with sum and countd inside the result is real
        // valued.
        assertEquals(XDOFormulaHelper.OP.DIV, XDOFormulaHelper.getFormulaOperatror(f));
        assertTrue(XDOFormulaHelper.isBinaryFunctor(f));
        assertTrue(XDOFormulaHelper.isRealValuedFunction(f));
        List<XMLElement> functors = XDOFormulaHelper.getSimpleFunctors(f);
        assertEquals(2, functors.size());
        // The countd functor's key pairs count_distinct with the field path; getFunctionName maps
        // it back to count and getFieldPath returns the path.
        String key = XDOFormulaHelper.getFunctorKey(functors.get(1));
        assertEquals("count_distinct:/R/G/E/ID", key);
        assertEquals("count", XDOFormulaHelper.getFunctionName(key));
        assertEquals("/R/G/E/ID", XDOFormulaHelper.getFieldPath(key));

        Map<String, String> preds = new TreeMap<String, String>();
        preds.put("/R/G/E/SAL", "SAL > 10");
        // With group path /R/G and reference current-group(), each field path is taken relative to
        // the group, and the SAL > 10 predicate lands on the E step of both field paths, not only
        // SAL's.
        Element expr = XDOFormulaHelper.evaluateFilteredFormulaExpression(new XMLDocument(), f, "/R/G",
                                                                          "current-group()", preds, false);
        assertEquals("expr", expr.getTagName());
        assertEquals("xsl:copy-of", ((Element)expr.getFirstChild()).getTagName());
        // sum skips empty values with [.!=''] and countd becomes count(distinct-values(...)).
        assertEquals("(sum(current-group()/E[SAL > 10]/SAL[.!='']) div count(distinct-values(current-group()/E[SAL > 10]/ID)))",
                     select(expr));
        // Passing /R/G as the reference keeps absolute paths, and with no predicate map no filters
        // are added.
        assertEquals("(sum(/R/G/E/SAL[.!='']) div count(distinct-values(/R/G/E/ID)))",
                     select(XDOFormulaHelper.evaluateFormulaExpression(new XMLDocument(), f, "/R/G", "/R/G", null)));
    }

    @Test
    public void simpleExpressionsTakeTheValueGivenAndUnknownFunctionsGiveNone() throws Exception {
        XMLElement f = parse("<formula><function name=\"round\"><parameter><function name=\"mult\">"
            + "<parameter><field>/R/G/SAL</field></parameter><parameter><literal type=\"number\">1.1</literal></parameter>"
            + "</function></parameter></function></formula>");
        // The field in a simple expression is replaced by the number of the first item of $v, and
        // mult becomes *.
        Element expr = XDOFormulaHelper.makeSimpleExpressionNode(new XDODocument(), f, "$v");
        assertEquals("xsl:value-of", ((Element)expr.getFirstChild()).getTagName());
        assertEquals("round((number(($v)[1]) * 1.1))", select(expr));
        // The top function is round with a single parameter, so it is not binary.
        assertFalse(XDOFormulaHelper.isBinaryFunctor(f));

        XMLElement g = parse("<formula><function name=\"stdevp\"><parameter><field>/R/G/SAL</field></parameter></function></formula>");
        // stdevp is not a known function: it has no operator and no expression is built for it.
        assertNull(XDOFormulaHelper.getFormulaOperatror(g));
        assertNull(XDOFormulaHelper.evaluateFormulaExpression(new XMLDocument(), g, "/R/G", "current()", null));
    }
}
