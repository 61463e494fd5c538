/*
 * Exercises the node helpers that turn layout elements into XSL and XSL-FO nodes. A chart's label
 * and value bindings become a tuple tree that Saxon runs, grid columns become an fo:table,
 * crosstab and field cells get value-of blocks, filter lists become XPath predicates, and paths
 * are made relative to a context variable. Every test builds its layout elements in the instance's
 * XDODocument and hands the same type map, model and XSL factory to the helpers.
 */
package oracle.xdo.template.online.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.xdo.template.online.model.dom.XDOGrid;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeHelperTest {

    /**
     * JUnit makes a new instance for each test, so these four start fresh every time; mTypes is
     * given to the model at construction and also passed straight to helpers that take a type map.
     */
    private final XDODocument mDoc = new XDODocument();
    private final Map<String, String> mTypes = new HashMap<String, String>();
    private final XDOModelStateManager mModel = new XDOModelStateManager(mDoc, mTypes);
    private final XslNodeFactory mXsl = new XslNodeFactory(mDoc, mModel);

    /**
     * Creates an element from mDoc, reading attrs as name/value pairs (so it must hold an even
     * count), and appends it to parent unless parent is null, in which case it stays detached.
     */
    private XDOElement element(Element parent, String tag, String... attrs) {
        XDOElement e = (XDOElement)mDoc.createElement(tag);
        for (int i = 0; i < attrs.length; i += 2)
            e.setAttribute(attrs[i], attrs[i + 1]);
        if (parent != null)
            parent.appendChild(e);
        return e;
    }

    /**
     * Serialises a node with an identity transform and no XML declaration, so assertions compare
     * plain markup strings.
     */
    private static String serialize(Node n) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty("omit-xml-declaration", "yes");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(out));
        return out.toString();
    }

    @Test
    public void chartDataBecomesOneTuplePerColumnGroupWithItsMeasure() throws Exception {
        mTypes.put("/ROWSET/ROW/REGION", "xsd:string");
        XDOElement chart = element(null, "Chart");
        XDOElement labels = element(chart, "ColLabels");
        XDOElement repeat = element(labels, "repeatWith", "select", "/ROWSET/ROW");
        element(repeat, "binding", "select", "/ROWSET/ROW/REGION", "sortOrder", "descending");
        XDOElement values = element(chart, "DataValues");
        element(values, "binding", "select", "/ROWSET/ROW/AMOUNT", "formula", "sum", "label", "Amount");

        // Dimension and measure bindings are loaded into the helper before makeTuple and
        // createTupleTree build on them.
        ChartHelper helper = new ChartHelper(mXsl, "BAR", null);
        helper.setFieldTypeMap(mTypes);
        helper.populateDimensionInfo(labels, false);
        helper.populateMeasureInfo(values);
        helper.makeTuple(mXsl);
        // The ctx element's name attribute matches the ctxSet variable declared below, which holds
        // the rows the tuples are built from.
        XDOElement ctx = element(null, "ctx", "name", "ctxSet");

        // A version 2.0 stylesheet is assembled in mDoc itself and run through Saxon, because the
        // generated grouping is XSLT 2.0.
        XDOElement stylesheet = mXsl.createElement("stylesheet");
        stylesheet.setAttribute("version", "2.0");
        mDoc.appendChild(stylesheet);
        XDOElement main = mXsl.createElement("template");
        main.setAttribute("match", "/");
        stylesheet.appendChild(main);
        main.appendChild(mXsl.createVariableWithNameAndSelect("ctxSet", "/ROWSET/ROW"));
        main.appendChild(helper.createTupleTree(mXsl, ctx, "tuples"));
        Element result = mDoc.createElement("tuples");
        main.appendChild(result);
        result.appendChild(mXsl.createElementWithSelect("copy-of", "$tuples"));

        Transformer t = new net.sf.saxon.TransformerFactoryImpl().newTransformer(new DOMSource(mDoc));
        t.setOutputProperty("omit-xml-declaration", "yes");
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<ROWSET>"
            + "<ROW><REGION>East</REGION><AMOUNT>10</AMOUNT></ROW>"
            + "<ROW><REGION>West</REGION><AMOUNT>5</AMOUNT></ROW>"
            + "<ROW><REGION>East</REGION><AMOUNT>3</AMOUNT></ROW></ROWSET>")), new StreamResult(out));
        // Worked result: East rows sum to 10 + 3 = 13 and West has 5; the descending sort on
        // REGION puts West first, with t0 holding the label and m0 the summed measure.
        assertEquals("<tuples><tuple><t0>West</t0><m0>5</m0></tuple><tuple><t0>East</t0><m0>13</m0></tuple></tuples>",
                     out.toString());
        assertEquals("[/ROWSET/ROW/REGION]", helper.getColPaths().toString());
    }

    @Test
    public void gridColumnsBecomeTableColumnsInPoints() throws Exception {
        XDOGrid grid = (XDOGrid)element(null, "LayoutGrid");
        // Two widths in different units: 100px comes back as 75.0px, scaled by 0.75, while 2in is
        // written unchanged.
        for (String width : new String[] { "100px", "2in" }) {
            XDOElement col = element(grid, "Column");
            element(col, "Property", "key", "column-width", "value", width);
        }
        GridHelper helper = new GridHelper(mXsl);
        helper.processGridColumns(grid, mModel.getFoNodeFactory());
        assertEquals("<fo:table xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
                     + "<fo:table-column column-width=\"75.0px\"/><fo:table-column column-width=\"2in\"/></fo:table>",
                     serialize(helper.getTable()));
    }

    @Test
    public void crosstabCellsFormatTypedValuesAndShowTextAsItIs() throws Exception {
        FoNodeFactory fo = mModel.getFoNodeFactory();
        CrosstabHelper helper = new CrosstabHelper(mXsl);
        XDODataUtility number = new XDODataUtility();
        number.setType("number");
        number.setTextAlighment("end");
        XDOElement inline = fo.createElement("inline");
        // A number-typed utility with end alignment puts text-align on the cell, records the same
        // alignment in the helper's label list and wraps the content in one fo:block.
        XDOElement cell = BaseNodeHelper.makeCrosstabLastColumnCell(number, fo, mXsl, helper, inline, "AMOUNT");
        assertEquals("end", cell.getAttribute("text-align"));
        assertEquals("[end]", helper.getLabelTextAlign(false).toString());
        assertEquals(1, cell.getElementsByTagName("fo:block").getLength());

        XDODataUtility text = new XDODataUtility();
        text.setType("text");
        // For text the cell holds just a block with the value-of; the fresh inline passed in does
        // not appear in the output.
        cell = BaseNodeHelper.makeCrosstabLastColumnCell(text, fo, mXsl, helper, fo.createElement("inline"), "NAME");
        assertEquals("<fo:table-cell xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:block>"
                     + "<xsl:value-of xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" select=\"NAME\"/>"
                     + "</fo:block></fo:table-cell>", serialize(cell));
    }

    @Test
    public void fieldBlockWithoutDataUtilityHoldsTheValue() throws Exception {
        FoNodeFactory fo = mModel.getFoNodeFactory();
        // With no data utility the given inline is kept and the value-of for the field goes inside
        // it.
        XDOElement block = BaseNodeHelper.makeFormattedFieldBlock(fo, mXsl, null, fo.createElement("inline"), "AMOUNT");
        assertEquals("<fo:block xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:inline>"
                     + "<xsl:value-of xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" select=\"AMOUNT\"/>"
                     + "</fo:inline></fo:block>", serialize(block));
    }

    @Test
    public void filtersOnOneFieldAllApplyAndAHalfEmptyBetweenKeepsItsOtherBound() {
        mTypes.put("/R/G/SAL", "number");
        XDOElement node = element(null, "table");
        XDOElement filters = element(node, "filters");
        // SAL is typed number, so its literals are wrapped in number() and less puts the bound on
        // the left; AGE's between has an empty upper value and keeps only its lower bound, quoted;
        // NAME has no value and adds nothing.
        String[][] items = { { "/R/G/SAL", "greater", "5" }, { "/R/G/SAL", "less", "10" },
                             { "/R/G/AGE", "between", "18", "" }, { "/R/G/NAME", "equal" } };
        for (String[] item : items) {
            XDOElement filter = element(filters, "filter", "field", item[0], "operator", item[1]);
            XDOElement vals = element(filter, "values");
            for (int i = 2; i < item.length; i++)
                element(vals, "value", "type", "literal").addText(item[i]);
        }
        String pred = BaseNodeHelper.getNodeFilterString(node, mTypes);
        String sal = "SAL > number(5) and number(10) > SAL";
        String age = "AGE >= '18'";
        // Predicates name only the last step of each field, and the order of the SAL and AGE parts
        // is not fixed, so both orders pass.
        assertTrue(pred, pred.equals(sal + " and " + age) || pred.equals(age + " and " + sal));
    }

    @Test
    public void containedAndSiblingPathsGiveRelativePaths() {
        CrosstabHelper helper = new CrosstabHelper(mXsl);
        // Sets the context to /R/G/LONG; paths below it become ./-relative, others climb from
        // $ctxSet to its parent and search below.
        helper.initContextVariable(element(null, "variable"), "/R/G/LONG", element(null, "ctx"), mTypes);
        assertEquals("./X", helper.pathContainmentDifference("/R/G/LONG/X", "/R/G/LONG"));
        assertEquals("$ctxSet/parent::* //X", helper.pathContainmentDifference("/R/G/X", "/R/G/LONG"));
        // XXXXXX is longer than LONG, which checks the result does not depend on the length of the
        // sibling's name.
        assertEquals("$ctxSet/parent::* //XXXXXX", helper.pathContainmentDifference("/R/G/XXXXXX", "/R/G/LONG"));
    }

    @Test
    public void tupleLoopTakesTheMeasureOfEachTuple() throws Exception {
        XDOElement values = element(null, "DataValues");
        element(values, "binding", "select", "/ROWSET/ROW/AMOUNT", "formula", "sum", "label", "Amount");
        ChartHelper helper = new ChartHelper(mXsl, "BAR", null);
        helper.setFieldTypeMap(mTypes);
        helper.populateMeasureInfo(values);
        XDOElement parent = element(null, "parent");
        // With index 0 the loop walks $tuples/tuple, binds argv to the AMOUNT values of the
        // current group and fills the m0 element with their sum.
        helper.makeTuplesForEach(mXsl, parent, element(null, "m0"), 0);
        assertEquals("<parent><xsl:for-each xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" select=\"$tuples/tuple\">"
                     + "<xsl:variable name=\"argv\" select=\"current-group()/AMOUNT\"/>"
                     + "<m0><xsl:value-of select=\"sum($argv)\"/></m0></xsl:for-each></parent>", serialize(parent));
    }
}
