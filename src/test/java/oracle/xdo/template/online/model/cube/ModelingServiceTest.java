/*
 * Generates crosstab and table XSL with ModelingService and related helpers, then checks either
 * the generated elements themselves or the result of running that XSL over small ROWSET data with
 * Saxon. ModelInstanceContext carries the row, column and measure fields the generators read;
 * runCrosstab and context fill the rest with empty maps and false flags, so only the fields, their
 * sort and the context type vary. run places the generated for-each in a stylesheet whose root
 * template binds ctxSet first, transforms the data and returns the output without an XML
 * declaration.
 */
package oracle.xdo.template.online.model.cube;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.util.ModelInstanceContext;
import oracle.xdo.template.online.model.util.XDOFieldInfo;
import oracle.xdo.template.online.model.util.XslModelContext;
import oracle.xdo.template.online.model.util.XslTemplateFactory;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;

import org.junit.Test;
import org.w3c.dom.Element;

public class ModelingServiceTest {

    /**
     * Per region and year: East 2020 is 10 + 3 = 13, East 2021 is 7, West 2020 is 5, and West 2021
     * has an empty AMOUNT.
     */
    private static final String DATA =
        "<ROWSET>"
        + "<ROW><REGION>East</REGION><YEAR>2020</YEAR><AMOUNT>10</AMOUNT></ROW>"
        + "<ROW><REGION>West</REGION><YEAR>2020</YEAR><AMOUNT>5</AMOUNT></ROW>"
        + "<ROW><REGION>East</REGION><YEAR>2021</YEAR><AMOUNT>7</AMOUNT></ROW>"
        + "<ROW><REGION>East</REGION><YEAR>2020</YEAR><AMOUNT>3</AMOUNT></ROW>"
        + "<ROW><REGION>West</REGION><YEAR>2021</YEAR><AMOUNT></AMOUNT></ROW>"
        + "</ROWSET>";

    /** The crosstab's XSL for regions by years, run over DATA. */
    private static String runCrosstab(String sortOrder) throws Exception {
        XMLDocument doc = new XMLDocument();
        XslTemplateFactory fac = new XslTemplateFactory(doc);

        // TreeMaps keyed by position, so the fields are read in index order.
        Map<Integer, XDOFieldInfo> rowFields = new TreeMap<Integer, XDOFieldInfo>();
        Map<Integer, XDOFieldInfo> colFields = new TreeMap<Integer, XDOFieldInfo>();
        Map<Integer, XDOFieldInfo> measures = new TreeMap<Integer, XDOFieldInfo>();
        XDOFieldInfo region = new XDOFieldInfo("/ROWSET/ROW/REGION", "text");
        // null keeps the regions in their default order; "descending" reverses them.
        region.setSort(sortOrder, null);
        rowFields.put(0, region);
        colFields.put(0, new XDOFieldInfo("/ROWSET/ROW/YEAR", "number"));
        XDOFieldInfo amount = new XDOFieldInfo("/ROWSET/ROW/AMOUNT", "number");
        // The measure is summed over each group and cell.
        amount.setFuncName("sum");
        measures.put(0, amount);
        XslModelContext model = new XslModelContext(TagDef.CROSSTAB, TagDef.XML_DATA, Locale.US, "/ROWSET/ROW");
        ModelInstanceContext ctx = new ModelInstanceContext("/ROWSET/ROW", model, fac, rowFields, colFields,
            measures, null, new TreeMap<Integer, Map<String, String>>(), new TreeMap<Integer, Map<String, String>>(),
            new TreeMap<Integer, Map<String, String>>(), new TreeMap<Integer, Map<String, String>>(),
            new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(),
            new HashMap<String, String>(), false, false, false, false, false, false, false, false);
        return run(doc, fac, ctx, DATA);
    }

    /** The for-each that ModelingService makes for the context, in a stylesheet of doc, run over the data. */
    private static String run(XMLDocument doc, XslTemplateFactory fac, ModelInstanceContext ctx, String data) throws Exception {
        // The stylesheet is declared as version 2.0.
        Element stylesheet = fac.createXslElement("stylesheet", "version", "2.0");
        doc.appendChild(stylesheet);
        Element main = fac.createXslElement("template", "match", "/");
        stylesheet.appendChild(main);
        // Binds ctxSet to all records in the root template, ahead of the generated loop.
        main.appendChild(fac.createVariable("ctxSet", "/ROWSET/ROW"));
        Element rows = fac.createElement("rows");
        main.appendChild(rows);
        // Makes the level-0 loop; rows is passed as its parent and also receives it.
        rows.appendChild(ModelingService.makeForEach(0, rows, true, ctx));

        // Saxon's factory is named directly because the stylesheet is XSLT 2.0, which the JDK's
        // built-in processor does not implement.
        Transformer t = new net.sf.saxon.TransformerFactoryImpl().newTransformer(new DOMSource(doc));
        t.setOutputProperty("omit-xml-declaration", "yes");
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader(data)), new StreamResult(out));
        return out.toString();
    }

    @Test
    public void crosstabXslSumsTheMeasurePerRowGroupAndPerCell() throws Exception {
        // East's group m0 is 10 + 7 + 3 = 20, split by year into 13 and 7; West's 2021 cell sums
        // an empty AMOUNT to 0.
        assertEquals("<rows><width>51</width>"
                     + "<d1><m0>20</m0><d2><m0>13</m0><v>2020</v></d2><d2><m0>7</m0><v>2021</v></d2><v>East</v></d1>"
                     + "<d1><m0>5</m0><d2><m0>5</m0><v>2020</v></d2><d2><m0>0</m0><v>2021</v></d2><v>West</v></d1>"
                     + "</rows>", runCrosstab(null));
        // The descending region sort puts West's group, with m0 = 5, first.
        assertEquals(true, runCrosstab("descending").matches("<rows><width>51</width><d1><m0>5</m0>.*<v>West</v></d1><d1>.*<v>East</v></d1></rows>"));
    }

    @Test
    public void selectorBecomesACrosstabWhoseLabelsRepeatWithTheBinding() throws Exception {
        XMLDocument doc = new XMLDocument();
        XMLElement selector = (XMLElement)doc.createElement("selector");
        selector.setAttribute("id", "s1");
        // orientation and columns do not appear in the crosstab; horizontalCellWidth becomes the
        // label width, and width is kept on the builder.
        String[][] props = { { "orientation", "horizontal" }, { "horizontalCellWidth", "80px" },
                             { "width", "200px" }, { "height", "30px" }, { "font-size", "9pt" },
                             { "columns", "3" } };
        for (String[] p : props) {
            Element e = doc.createElement("property");
            e.setAttribute("key", p[0]);
            e.setAttribute("value", p[1]);
            selector.appendChild(e);
        }
        Element binding = doc.createElement("binding");
        binding.setAttribute("select", "/D/G/CITY");
        binding.setAttribute("sortOrder", "ascending");
        selector.appendChild(binding);
        XslCrosstabModeler builder = new XslCrosstabModeler();

        // The selector becomes a one-column crosstab whose labels repeat, grouped, over /D/G, the
        // parent of the binding, and the binding keeps its sort order.
        XMLElement crosstab = ModelingService.makeXDOCrosstab(selector, builder);
        StringWriter out = new StringWriter();
        // A default identity transformer is enough here, since it only serializes the element.
        Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty("omit-xml-declaration", "yes");
        t.transform(new DOMSource(crosstab), new StreamResult(out));
        assertEquals("<Crosstab id=\"s1\"><Column><ColLabels>"
                     + "<Property key=\"width\" value=\"80px\"/><Property key=\"height\" value=\"30px\"/>"
                     + "<Property key=\"font-size\" value=\"9pt\"/>"
                     + "<repeatWith group=\"true\" select=\"/D/G\"><binding select=\"/D/G/CITY\" sortOrder=\"ascending\"/></repeatWith>"
                     + "<formula runningTotal=\"false\"><field>/D/G/CITY</field></formula>"
                     + "</ColLabels></Column></Crosstab>", out.toString().trim());
        // Width 200px is kept only on the builder, while height 30px goes both there and into the
        // labels.
        assertEquals("200px", builder.getSelectorWidth());
        assertEquals("30px", builder.getSelectorHeight());
    }

    /**
     * Builds a context with one row field and the given measures at indices 0, 1 and so on, and no
     * column fields.
     */
    private static ModelInstanceContext context(XslTemplateFactory fac, TagDef.ModelContextType type,
                                                XDOFieldInfo row, XDOFieldInfo... measure) {
        Map<Integer, XDOFieldInfo> rowFields = new TreeMap<Integer, XDOFieldInfo>();
        Map<Integer, XDOFieldInfo> measures = new TreeMap<Integer, XDOFieldInfo>();
        rowFields.put(0, row);
        for (int i = 0; i < measure.length; i++)
            measures.put(i, measure[i]);
        XslModelContext model = new XslModelContext(type, TagDef.XML_DATA, Locale.US, "/ROWSET/ROW");
        return new ModelInstanceContext("/ROWSET/ROW", model, fac, rowFields, new TreeMap<Integer, XDOFieldInfo>(),
            measures, null, new TreeMap<Integer, Map<String, String>>(), new TreeMap<Integer, Map<String, String>>(),
            new TreeMap<Integer, Map<String, String>>(), new TreeMap<Integer, Map<String, String>>(),
            new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(),
            new HashMap<String, String>(), false, false, false, false, false, false, false, false);
    }

    @Test
    public void sliceLoopKeepsASubtotalPlacedAfterTheDetail() {
        XMLDocument doc = new XMLDocument();
        XslTemplateFactory fac = new XslTemplateFactory(doc);
        ModelInstanceContext ctx = context(fac, TagDef.CROSSTAB, new XDOFieldInfo("/ROWSET/ROW/REGION", "text"),
                                           new XDOFieldInfo("/ROWSET/ROW/AMOUNT", "number"));
        Element loop = fac.createElement("loop");
        Element dd = fac.createElement("d1");
        Element d = fac.createElement("d2");
        loop.appendChild(dd);
        loop.appendChild(d);
        Element var = fac.createVariable("sliceSet1", "x");
        // With the subtotal placed after the detail at level 1, dd and d are moved into a new
        // for-each that replaces them in loop.
        ModelingService.embedForEachIfNeeded(ctx, var, dd, d, loop, "after", 1, true);
        Element forEach = (Element)loop.getFirstChild();
        // The for-each holds one node ahead of dd and d, and those two keep their order.
        assertEquals(1, loop.getChildNodes().getLength());
        assertEquals(3, forEach.getChildNodes().getLength());
        assertEquals(dd, forEach.getChildNodes().item(1));
        assertEquals(d, forEach.getChildNodes().item(2));
    }

    @Test
    public void tableRowsShowTheValueOfAMeasureFormula() throws Exception {
        XMLDocument doc = new XMLDocument();
        XslTemplateFactory fac = new XslTemplateFactory(doc);
        XMLElement formula = (XMLElement)doc.createElement("formula");
        // The formula adds AMOUNT to itself, so each row should show twice its amount.
        Element plus = doc.createElement("function");
        plus.setAttribute("name", "plus");
        formula.appendChild(plus);
        for (int i = 0; i < 2; i++) {
            Element param = doc.createElement("parameter");
            Element field = doc.createElement("field");
            field.setTextContent("/ROWSET/ROW/AMOUNT");
            param.appendChild(field);
            plus.appendChild(param);
        }
        XDOFieldInfo amount = new XDOFieldInfo("/ROWSET/ROW/AMOUNT", "number");
        amount.setFuncName("sum");
        amount.setFormulaNode(formula);
        ModelInstanceContext ctx = context(fac, TagDef.ModelContextType.TABLE,
                                           new XDOFieldInfo("/ROWSET/ROW/REGION", "text"), amount);
        String out = run(doc, fac, ctx, "<ROWSET>"
            + "<ROW><REGION>East</REGION><AMOUNT>10</AMOUNT></ROW>"
            + "<ROW><REGION>West</REGION><AMOUNT>5</AMOUNT></ROW></ROWSET>");
        // East gives 10 + 10 = 20 and West 5 + 5 = 10, one table row per region.
        assertEquals(true, out.matches(".*<d1><tr><m1><expr>20</expr></m1></tr><v>East</v></d1>"
                                                  + "<d1><tr><m1><expr>10</expr></m1></tr><v>West</v></d1>.*"));
    }

    @Test
    public void measuresOfEqualSortPriorityAllSortTheRows() {
        XslTemplateFactory fac = new XslTemplateFactory(new XMLDocument());
        XDOFieldInfo amount = new XDOFieldInfo("/ROWSET/ROW/AMOUNT", "number");
        XDOFieldInfo year = new XDOFieldInfo("/ROWSET/ROW/YEAR", "number");
        // Both measures have sort priority 1, in opposite directions.
        amount.setSort("descending", "1");
        year.setSort("ascending", "1");
        ModelInstanceContext ctx = context(fac, TagDef.CROSSTAB, new XDOFieldInfo("/ROWSET/ROW/REGION", "text"),
                                           amount, year);
        Element forEach = fac.createElement("loop");
        ctx.applySortIfAny(forEach, fac.createElement("tr"), false, 0);
        // The sorts come in measure-index order, AMOUNT then YEAR, followed by one more child, and
        // each select names the element relative to the record.
        assertEquals(3, forEach.getChildNodes().getLength());
        assertEquals("AMOUNT", ((Element)forEach.getFirstChild()).getAttribute("select"));
        assertEquals("YEAR", ((Element)forEach.getChildNodes().item(1)).getAttribute("select"));
    }
}
