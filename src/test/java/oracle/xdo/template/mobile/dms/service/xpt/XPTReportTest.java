/*
 * Builds report template trees from small XPT layouts parsed into DOM elements, then checks what
 * each template exposes. The checks cover page lengths, text box items, table groups, totals and
 * filters, crosstab and chart measures, a repeating section with grid, images and fields, and
 * formula evaluation. Most tests call report, which wraps a layout body in one page with a margin
 * and a header, constructs an XPTReport and then casts the body's child templates to their
 * concrete classes. context supplies the typed field map every test shares, with the new or old
 * formula mode chosen per call. A formula that cannot be built is expected to end construction
 * with an IllegalStateException.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import oracle.xdo.common.io.Cache;
import oracle.xdo.common.io.CacheOutputStream;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.api.internal.TextBoxTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Test;

/**
 * Report template trees built from XPT layouts, as the data-model service builds them.
 */
public class XPTReportTest
{
  /**
   * Absolute field paths shared by the layouts and the type map; their common parent /ROWSET/ROW
   * is what templates report as their context path.
   */
  static final String REGION = "/ROWSET/ROW/REGION";
  static final String AMOUNT = "/ROWSET/ROW/AMOUNT";
  static final String ODATE = "/ROWSET/ROW/ODATE";

  /**
   * Maps each of the three paths to an XSD type, so REGION is text, AMOUNT a number and ODATE a
   * date; the flag picks the new or the old formula handling, and two tests below run the old one.
   */
  static BusinessContext context(boolean newFormula)
  {
    Map<String, String> types = new TreeMap<String, String>();
    types.put(REGION, "xsd:string");
    types.put(AMOUNT, "xsd:double");
    types.put(ODATE, "xsd:date");
    // A fixed US locale and UTC time zone keep formatting and date handling the same on any
    // machine.
    BusinessContext bc = new BusinessContext(types, Locale.US, TimeZone.getTimeZone("UTC"));
    bc.setUseNewFormula(newFormula);
    return bc;
  }

  /**
   * Wraps body in a page with margins of 48px top, 24px right, 36px bottom and 24px left, plus a
   * 60px header shown on the first page; the report gets no image resources.
   */
  static XPTReport report(String body, BusinessContext bc)
  {
    String xpt = "<Report><Page><Property key=\"margin\" value=\"48px 24px 36px 24px\"/>"
      + "<Header id=\"ph\"><Property key=\"height\" value=\"60px\"/><Property key=\"showInFirstPage\" value=\"true\"/></Header>"
      + "<Body>" + body + "</Body></Page></Report>";
    // getDocumentElement is typed as a DOM Element; the cast gives the XMLElement that XPTReport
    // takes.
    XMLElement root = (XMLElement)DMSXmlUtil.parse(new ByteArrayInputStream(xpt.getBytes(StandardCharsets.UTF_8)))
      .getDocumentElement();
    return new XPTReport(root, bc, null);
  }

  /**
   * Two columns: Region groups the rows, sorted descending with priority 2, and its repeatWith
   * carries a SUM of AMOUNT as the group total; Amount has a number mask. A table-level total row
   * sums AMOUNT again, and one filter compares ODATE with greater. Later tests edit this text with
   * String.replace, so its exact markup matters.
   */
  static final String TABLE = "<DataTable id=\"t1\">"
    + "<DataTableColumn><DataTableHeader><Property key=\"label\" value=\"Region\"/></DataTableHeader>"
    + "<DataTableField>" + REGION + "</DataTableField>"
    + "<repeatWith sortOrder=\"descending\" sortPriority=\"2\"><binding select=\"" + REGION + "\"/>"
    + "<totalRow><cell><formula expressionText=\"SUM({AMOUNT})\"><function name=\"summation\"><parameter><field>" + AMOUNT
    + "</field></parameter></function></formula></cell></totalRow></repeatWith></DataTableColumn>"
    + "<DataTableColumn><DataTableHeader><Property key=\"label\" value=\"Amount\"/></DataTableHeader>"
    + "<Property key=\"formatMask\" value=\"#,##0.00\"/><DataTableField>" + AMOUNT + "</DataTableField></DataTableColumn>"
    + "<totalRow><cell><formula expressionText=\"SUM({AMOUNT})\"><function name=\"summation\"><parameter><field>" + AMOUNT
    + "</field></parameter></function></formula></cell></totalRow>"
    + "<filters><filter field=\"" + ODATE + "\" operator=\"greater\"><value>2024-01-01</value></filter></filters>"
    + "</DataTable>";

  @Test
  public void buildsReportTreeWithTableTextAndHeader()
  {
    XPTReport report = report("<TextBox id=\"tb\"><Property key=\"font-weight\" value=\"bold\"/>"
      + "<Content><div style=\"text-align: center\">Sales <b>by</b> region<br/></div></Content></TextBox>"
      + TABLE, context(true));

    // page set-up: lengths converted from pixels, the first page's header adds to the top
    assertEquals("36.0pt", report.getPageMarginTop());
    // The 36px bottom margin times 0.75 gives 27.0pt, and the 60px header height gives 45.0 by the
    // same factor.
    assertEquals("27.0pt", report.getPageMarginBottom());
    assertEquals("45.0px", report.getFirstHeaderHeight());
    assertTrue(report.hasPageHeader());
    assertTrue(report.hasFirstPageHeader());

    // Body templates come back in layout order: the text box, then the table.
    List<Template> body = report.getBodyChildTemplates();
    assertEquals(2, body.size());
    assertEquals(Template.TYPE.TEXT_BOX, body.get(0).getTemplateType());
    assertEquals(Template.TYPE.TABLE, body.get(1).getTemplateType());

    XPTTextBox tb = (XPTTextBox)body.get(0);
    // No font-size property is set on the text box, yet 9pt is reported.
    assertEquals("9pt", tb.getTextBoxFontSize());
    // The div's children are, in order, the text Sales, the b element, the text region and the br.
    // Index 1 is therefore the bold run and index 3 the line break, and getTextContent joins their
    // text.
    TextBoxTemplate.Item div = tb.getTextBoxItems().get(0);
    assertTrue(div instanceof TextBoxTemplate.Div);
    assertEquals("center", div.getItemProperties().get("text-align"));
    assertEquals("Sales by region", div.getTextContent());
    assertEquals("bold", div.getChildItems().get(1).getItemProperties().get("font-weight"));
    assertTrue(div.getChildItems().get(3) instanceof TextBoxTemplate.Br);

    XPTTable table = (XPTTable)body.get(1);
    assertEquals(2, table.getColumnCount());
    assertEquals(Arrays.asList("Region", "Amount"), table.getTableHeaderLabels());
    assertEquals(Arrays.asList(REGION, AMOUNT), table.getFieldIDs());
    // Only the Region column has a repeatWith, so there is one group and two summary levels.
    assertEquals(1, table.getNumberOfGroups());
    assertTrue(table.hasGroupings());
    assertEquals("/ROWSET/ROW", table.getContextPath());
    // a grouping column takes its sort from its repeatWith
    assertEquals(IData.SORT_ORDER.DESCENDING, table.getBindingInfo(0).getSortOrder());
    assertEquals(2, table.getBindingInfo(0).getSortPriority());
    // the group's subtotal row at level 0, the grand total at level 1, each one SUM
    assertTrue(table.hasSubtotalRowAt(0));
    assertTrue(table.hasSubtotalRowAt(1));
    assertNotNull(table.getDataAggregatorAt(0));
    assertNotNull(table.getDataAggregatorAt(1));
    // With two summary levels, asking for level 2 gives null rather than an error.
    assertNull(table.getDataAggregatorAt(2));
    // the filter's field is read too
    assertTrue(table.getFilterBindings().contains(ODATE));
    // The used fields join the displayed columns with the filter's field.
    assertTrue(table.getUsedDataFields().containsAll(Arrays.asList(REGION, AMOUNT, ODATE)));
    // The format mask belongs to column index 1, Amount.
    assertEquals("#,##0.00", table.getDataFormatter(1).getFormatMask());
    // Three used templates, one more than the two body templates.
    assertEquals(3, report.getUsedTemplates().size());
  }

  /**
   * Markup for a summation over one field, placed inside formula elements.
   */
  static String sum(String field)
  {
    return "<function name=\"summation\"><parameter><field>" + field + "</field></parameter></function>";
  }

  @Test
  public void crosstabGroupsRowsThenColumnsAndSummarizesItsMeasuresAtEachLevel()
  {
    // One row field, one column field and one measure that sums AMOUNT; the measure label's font
    // size comes from the separate measureHeader element.
    XPTReport report = report("<Crosstab id=\"x1\">"
      + "<RowHeader><binding select=\"" + REGION + "\"/></RowHeader>"
      + "<ColumnHeader><binding select=\"" + ODATE + "\"/></ColumnHeader>"
      + "<CrosstabMeasure><MeasureItem><Property key=\"measure-label-text\" value=\"Sales\"/>"
      + "<Property key=\"measure-label-color\" value=\"#000000\"/><binding select=\"" + AMOUNT + "\"/>"
      + "<formula expressionText=\"SUM({AMOUNT})\">" + sum(AMOUNT) + "</formula></MeasureItem></CrosstabMeasure>"
      + "<measureHeader><Property key=\"measure-label-font-size\" value=\"10pt\"/></measureHeader></Crosstab>",
      context(true));
    XPTCrosstab xt = (XPTCrosstab)report.getBodyChildTemplates().get(0);
    assertEquals(Template.TYPE.CROSSTAB, xt.getTemplateType());
    assertEquals(Arrays.asList(REGION), xt.getRowFieldIDs());
    assertEquals(Arrays.asList(ODATE), xt.getColumnFieldIDs());
    // Field ids list row fields first, then column fields, then measures.
    assertEquals(Arrays.asList(REGION, ODATE, AMOUNT), xt.getFieldIDs());
    assertEquals(Arrays.asList("Sales"), xt.getMeasureLabels());
    assertEquals("10pt", xt.getMeasureHeader().getMeasureLabelAttributes().get("font-size"));
    // the measure is summarized per region (0), per region and date (1) and over all rows (2)
    for (int level = 0; level <= 2; level++)
      assertEquals(1, xt.getValueExpressionAt(level).size());
    assertNotNull(xt.getDataAggregatorAt(2));
    assertEquals("/ROWSET/ROW", xt.getContextPath());
    // One binding info per field: region, date and amount.
    assertEquals(3, xt.getBindingInfoMap().size());
  }

  @Test
  public void crosstabWithoutColumnHeadersGroupsItsRowsOnly()
  {
    XPTReport report = report("<Crosstab id=\"x2\"><RowHeader><binding select=\"" + REGION + "\"/></RowHeader>"
      + "<CrosstabMeasure><MeasureItem><binding select=\"" + AMOUNT + "\"/>"
      + "<formula expressionText=\"SUM({AMOUNT})\">" + sum(AMOUNT) + "</formula></MeasureItem></CrosstabMeasure></Crosstab>",
      context(true));
    XPTCrosstab xt = (XPTCrosstab)report.getBodyChildTemplates().get(0);
    assertEquals(Arrays.asList(REGION), xt.getRowFieldIDs());
    // With no ColumnHeader the column field list is empty rather than null.
    assertTrue(xt.getColumnFieldIDs().isEmpty());
    // the measure is summarized per region (0) and over all rows (1)
    assertEquals(1, xt.getValueExpressionAt(1).size());
  }

  @Test
  public void oldFormulaTotalsEvaluateTheirAggregatesAndOperators()
  {
    // An average written as div of a SUM and a COUNT over AMOUNT, used only for the standalone
    // binding below.
    String avg = "<function name=\"div\"><parameter>" + sum(AMOUNT) + "</parameter>"
      + "<parameter><function name=\"count\"><parameter><field>" + AMOUNT + "</field></parameter></function></parameter></function>";
    // In old formula mode the table-level total at level 1 becomes one aggregation whose id is
    // SUM, an underscore and the field path.
    XPTReport report = report(TABLE, context(false));
    XPTTable table = (XPTTable)report.getBodyChildTemplates().get(0);
    IValueExpression total = table.getValueExpressionAt(1).get(0);
    assertTrue(total.isUnaryAggregation());
    assertEquals("SUM_" + AMOUNT, total.getUnaryAggregationID());

    // Parses a cell around the average and builds its binding directly under the name mean,
    // outside any table.
    XPTFormulaBinding mean = new XPTFormulaBinding((XMLElement)DMSXmlUtil.parse(new ByteArrayInputStream(
      ("<cell><formula>" + avg + "</formula></cell>").getBytes(StandardCharsets.UTF_8))).getDocumentElement(),
      context(false), "mean");
    assertEquals(IData.FUNC_TYPE.DIV, mean.getFuncType());
    // its two aggregations, each once
    assertEquals(2, mean.getValueExpression().getSubAggregations().size());
    // evaluate looks the aggregated values up by the same SUM_ and COUNT_ ids, so 500.0 / 4 gives
    // 125.0.
    Map<String, Object> values = new TreeMap<String, Object>();
    values.put("SUM_" + AMOUNT, 500.0);
    values.put("COUNT_" + AMOUNT, 4);
    assertEquals(125.0, (Double)mean.evaluate(values).getValue(), 1e-9);
    // no rows: division by zero gives no number
    values.put("COUNT_" + AMOUNT, 0);
    assertTrue(mean.evaluate(values).isNaN());
  }

  @Test
  public void chartMeasuresWithoutFormulaAreSummed()
  {
    // A clustered vertical bar chart with REGION as row labels and AMOUNT as the only data value,
    // which has no formula element.
    XPTReport report = report("<Chart id=\"c1\"><Property key=\"chartGType\" value=\"BAR_VERT_CLUST\"/>"
      + "<Property key=\"chartX1TitleText\" value=\"Regions\"/><Graph><LocalGridData>"
      + "<RowLabels><repeatWith><binding select=\"" + REGION + "\"/></repeatWith></RowLabels><ColLabels/>"
      + "<DataValues><RowData><repeatWith><binding select=\"" + AMOUNT + "\"/></repeatWith></RowData></DataValues>"
      + "</LocalGridData></Graph></Chart>", context(true));
    XPTChart chart = (XPTChart)report.getBodyChildTemplates().get(0);
    assertEquals(Template.TYPE.CHART, chart.getTemplateType());
    assertEquals(Arrays.asList(REGION), chart.getRowFieldIDs());
    assertEquals(1, chart.getMeasureFieldCount());
    // the measure became a summation: an aggregation over the region groups and over all rows
    XPTAggregateField measure = chart.getMeasureBindings().get(0);
    // isSimpleAggregation confirms the summation, while getBindingSelect still gives the raw field
    // path.
    assertTrue(measure.getFormulaBinding().isSimpleAggregation());
    assertEquals(AMOUNT, measure.getFormulaBinding().getBindingSelect());
    assertNotNull(chart.getDataAggregatorAt(0));
    assertEquals("/ROWSET/ROW", chart.getContextPath());
  }

  @Test
  public void repeatSectionHoldsGridCellsWithImageAndFields() throws Exception
  {
    // The bytes written to the cache that the Image template must return.
    byte[] png = { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R' };
    Cache logo = new Cache();
    OutputStream os = new CacheOutputStream(logo);
    os.write(png);
    os.close();
    // Resources are keyed by path; the image with id logo and format png is expected to resolve to
    // this entry.
    Map<String, Cache> resources = new TreeMap<String, Cache>();
    resources.put("image/logo.png", logo);
    // A grouped repeating section over /ROWSET/ROW, grouped by REGION descending. It holds a grid
    // of two columns, 200px and 1in, and two rows: a logo spanning both columns, then AMOUNT in
    // one cell and ODATE with a dynamic image fed by REGION in the other.
    String xpt = "<Report><Page><Body><repeatSection id=\"r1\" select=\"/ROWSET/ROW\" group=\"true\">"
      + "<binding select=\"" + REGION + "\" group=\"true\" sortOrder=\"descending\"/>"
      + "<LayoutGrid id=\"g1\"><Column><Property key=\"column-width\" value=\"200px\"/></Column><Column><Property key=\"column-width\" value=\"1in\"/></Column>"
      + "<Row><Cell><Property key=\"number-columns-spanned\" value=\"2\"/><Image id=\"logo\" format=\"png\"/></Cell></Row>"
      + "<Row><Cell><DataField id=\"f1\"><formula expressionText=\"{AMOUNT}\"><field>" + AMOUNT + "</field></formula></DataField></Cell>"
      + "<Cell><DataField id=\"f2\"><formula expressionText=\"{ODATE}\"><field>" + ODATE + "</field></formula></DataField>"
      + "<DynamicImage id=\"d1\"><formula expressionText=\"{REGION}\"><field>" + REGION + "</field></formula></DynamicImage></Cell></Row>"
      + "</LayoutGrid></repeatSection></Body></Page></Report>";
    XMLElement root = (XMLElement)DMSXmlUtil.parse(new ByteArrayInputStream(xpt.getBytes(StandardCharsets.UTF_8)))
      .getDocumentElement();
    XPTReport report = new XPTReport(root, context(true), resources);

    XPTRepeatSection rs = (XPTRepeatSection)report.getBodyChildTemplates().get(0);
    assertEquals(1, rs.getDepth());
    assertEquals("/ROWSET/ROW", rs.getContextPath());
    assertEquals(IData.SORT_ORDER.DESCENDING, rs.getSortOrder());
    XPTLayoutGrid grid = (XPTLayoutGrid)rs.getChildTemplates().get(0);
    assertEquals(rs, grid.getParent());
    // 200px times 0.75 gives 150.0pt, while 1in is not in pixels and is kept as written.
    assertEquals(Arrays.asList("150.0pt", "1in"), grid.getGridColumnWidths());
    assertEquals(2, grid.getGridCellRows().size());
    XPTLayoutGridCell top = (XPTLayoutGridCell)grid.getGridCellRows().get(0).get(0);
    assertEquals(2, top.getColumnSpan());
    XPTImage image = (XPTImage)top.getChildTemplates().get(0);
    assertEquals("image/png", image.getContentType());
    // Whitespace is removed from the stored base64 before comparing, so only the encoded
    // characters count.
    assertEquals(java.util.Base64.getEncoder().encodeToString(png), image.getBase64ImageData().replaceAll("\\s", ""));
    XPTDataField amount = (XPTDataField)grid.getGridCellRows().get(1).get(0).getChildTemplates().get(0);
    assertEquals(AMOUNT, amount.getFieldID());
    // The field name is the last step of the path.
    assertEquals("AMOUNT", amount.getFieldName());
    assertTrue(amount.hasRepeatingAncester());
    // an image whose source is a field's value is a data field of its own type
    XPTDynamicImage flag = (XPTDynamicImage)grid.getGridCellRows().get(1).get(1).getChildTemplates().get(1);
    assertEquals(Template.TYPE.DYNAMIC_IMAGE, flag.getTemplateType());
    assertEquals(REGION, flag.getFieldID());
    // Fields inside the grid reach the section through the cell and grid parents.
    assertEquals(rs, amount.getAncestorRepeater());
    // the section reads its binding and the fields of its components
    assertTrue(rs.getUsedDataFields().contains(REGION));
  }

  @Test
  public void filterFormulaThatFailsStopsTheTableInsteadOfShowingAllRows()
  {
    // AMOUNT compared with a text: the filter cannot be built
    final String table = TABLE.replace("<filters>", "<filters><filter><formula><function name=\">\"><parameter><field>"
      + AMOUNT + "</field></parameter><parameter><literal type=\"text\">b</literal></parameter></function></formula></filter>");
    assertThrows(IllegalStateException.class, () -> report(table, context(true)));
  }

  @Test
  public void dataFieldWhoseFormulaFailsStopsTheReportInsteadOfShowingItsName()
  {
    // The same bad comparison as a data field's formula must also make construction throw.
    assertThrows(IllegalStateException.class, () -> report("<DataField id=\"f1\"><formula><function name=\">\"><parameter><field>"
      + AMOUNT + "</field></parameter><parameter><literal type=\"text\">b</literal></parameter></function></formula></DataField>",
      context(true)));
  }

  @Test
  public void totalCellsWithoutAFieldPathAreBuiltInBothFormulaModes()
  {
    // the region column has no total; the count reads a field by a relative name
    String table = TABLE.replace("<totalRow><cell><formula expressionText=\"SUM({AMOUNT})\">" + sum(AMOUNT) + "</formula></cell></totalRow><filters>",
      "<totalRow><cell/><cell><formula><function name=\"count\"><parameter><field>AMOUNT</field></parameter></function></formula></cell>"
      + "</totalRow><filters>");
    // Guards the replacement: if the search text stopped matching TABLE, replace would return it
    // unchanged and the loop would check the original totals.
    assertTrue(!table.equals(TABLE));
    // Both formula modes must still yield a grand total row at level 1 from the count cell.
    for (boolean newFormula : new boolean[] { false, true })
    {
      XPTTable t = (XPTTable)report(table, context(newFormula)).getBodyChildTemplates().get(0);
      assertTrue(t.hasSubtotalRowAt(1));
    }
  }

  @Test
  public void textBoxWithoutContentHasNoItems()
  {
    // A TextBox with no Content element gives an empty item list.
    XPTTextBox tb = (XPTTextBox)report("<TextBox id=\"tb\"/>", context(true)).getBodyChildTemplates().get(0);
    assertTrue(tb.getTextBoxItems().isEmpty());
  }
}
