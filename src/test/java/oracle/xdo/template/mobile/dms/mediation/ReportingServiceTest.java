/*
 * Renders one layout, XPT, over the records that ReportingServiceCreateTest.start sets up, and
 * checks the output in several forms: the XSL-FO of the whole report, a bare crosstab as HTML,
 * answers to data queries, the list as XHTML and a chart as graph XML. Each test builds its own
 * service through service(), which hands start the per-test temporary folder, so no service is
 * shared between tests. The expected numbers all follow from the same records: West has 10 in 2024
 * and 30 in 2025, and East has 20 and 5.
 */
package oracle.xdo.template.mobile.dms.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import oracle.xdo.template.mobile.dms.api.DataQueryRequest.Selector.SortOrder;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.data.ComponentData;
import oracle.xdo.template.mobile.dms.data.ListView;
import oracle.xdo.template.mobile.dms.dataquery.ComponentModel;
import oracle.xdo.template.mobile.dms.dataquery.ComponentPresenter;
import oracle.xdo.template.mobile.dms.dataquery.DataQueryRequestImpl;
import oracle.xdo.template.mobile.dms.service.render.InteractiveChartRenderer;
import oracle.xdo.template.mobile.dms.service.render.ListRenderer;
import oracle.xdo.template.mobile.dms.service.xpt.XPTChart;
import oracle.xdo.template.mobile.dms.service.xpt.XPTList;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A report layout rendered with its data: as XSL-FO, and a crosstab as an HTML page.
 */
public class ReportingServiceTest
{
  /**
   * JUnit creates a fresh folder before each test and deletes it afterwards; its root is passed to
   * ReportingServiceCreateTest.start.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Prefix of every binding path, so R + "REGION" selects a record's region.
   */
  static final String R = "/ROWSET/ROW/";
  /**
   * Regions run down and years across, with the SUM of AMOUNT labelled Sales as the measure; the
   * same string is the last body child of XPT and the whole input of the bare HTML crosstab test.
   */
  static final String CROSSTAB = "<Crosstab id=\"x1\">"
    + "<RowHeader><binding select=\"" + R + "REGION\"/></RowHeader>"
    + "<ColumnHeader><binding select=\"" + R + "YEAR\"/></ColumnHeader>"
    + "<CrosstabMeasure><MeasureItem><Property key=\"measure-label-text\" value=\"Sales\"/>"
    + "<binding select=\"" + R + "AMOUNT\"/><formula expressionText=\"SUM({AMOUNT})\"><function name=\"summation\">"
    + "<parameter><field>" + R + "AMOUNT</field></parameter></function></formula></MeasureItem></CrosstabMeasure></Crosstab>";

  /**
   * Body children in order: text box (0), data table (1), list (2), crosstab (3);
   * listOfTheReportRendersAsXhtmlPage takes the list by index 2, so reordering them breaks that
   * test.
   */
  static final String XPT = "<Report><Page><Property key=\"margin\" value=\"48px 24px 36px 24px\"/><Body>"
    + "<TextBox id=\"tb\"><Property key=\"font-weight\" value=\"bold\"/><Content><div>Sales report</div></Content></TextBox>"
    + "<DataTable id=\"t1\"><DataTableColumn><DataTableHeader><Property key=\"label\" value=\"Region\"/></DataTableHeader>"
    + "<DataTableField>" + R + "REGION</DataTableField></DataTableColumn>"
    + "<DataTableColumn><DataTableHeader><Property key=\"label\" value=\"Amount\"/></DataTableHeader>"
    + "<DataTableField>" + R + "AMOUNT</DataTableField></DataTableColumn></DataTable>"
    + "<List id=\"l1\"><binding select=\"" + R + "REGION\" sortOrder=\"descending\"/></List>"
    + CROSSTAB + "</Body></Page></Report>";

  ReportingService service() throws Exception
  {
    return service(XPT);
  }

  ReportingService service(String xpt) throws Exception
  {
    // The cast needs start to return a ReportingService; later tests use members of the concrete
    // type, such as mXptReport and createDataStore.
    return (ReportingService) ReportingServiceCreateTest.start(xpt, tmp.getRoot());
  }

  @Test
  public void reportRendersItsTextTableListAndCrosstabAsFo() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    service().generateReport(out, IData.FORMAT.FO);
    // Whitespace before each tag is removed so the contains checks below do not depend on how the
    // FO output is indented.
    String fo = new String(out.toByteArray(), StandardCharsets.UTF_8).replaceAll("\\s+<", "<");
    assertTrue(fo, fo.contains("xmlns:fo=\"http://www.w3.org/1999/XSL/Format\""));
    assertTrue(fo, fo.contains("font-weight=\"bold\"><fo:block>Sales report</fo:block>"));
    // the table: its header, then a row per record
    assertTrue(fo, fo.contains("<fo:block>Region</fo:block></fo:table-cell><fo:table-cell><fo:block>Amount</fo:block>"));
    // A table row pairs a region with one record's amount, not a total: East with 5.
    assertTrue(fo, fo.contains("<fo:block>East</fo:block></fo:table-cell><fo:table-cell><fo:block>5</fo:block>"));
    // the list's regions, descending
    assertTrue(fo, fo.contains("<fo:block>West</fo:block><fo:block>East</fo:block></fo:block>"));
    // the crosstab: East's years, then its total; the total row last
    assertTrue(fo, fo.contains("<fo:block>East</fo:block></fo:table-cell><fo:table-cell><fo:block>20</fo:block></fo:table-cell>"
      + "<fo:table-cell><fo:block>5</fo:block></fo:table-cell><fo:table-cell><fo:block>25</fo:block>"));
    // The total row sums each year over both regions: for 2024, West 10 plus East 20 gives 30.
    assertTrue(fo, fo.contains("<fo:block>Total</fo:block></fo:table-cell><fo:table-cell><fo:block>30</fo:block>"));
  }

  @Test
  public void tableCellsTakeTheirColumnsFormatMask() throws Exception
  {
    // formatStyle ms marks the mask as MS-style; #,##0.00 turns an amount of 10 into 10.00.
    String xpt = "<Report><Page><Body><DataTable id=\"t1\"><DataTableColumn>"
      + "<Property key=\"formatMask\" value=\"#,##0.00\"/><Property key=\"formatStyle\" value=\"ms\"/>"
      + "<DataTableHeader><Property key=\"label\" value=\"Amount\"/></DataTableHeader>"
      + "<DataTableField>" + R + "AMOUNT</DataTableField></DataTableColumn></DataTable></Body></Page></Report>";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    service(xpt).generateReport(out, IData.FORMAT.FO);
    String fo = new String(out.toByteArray(), StandardCharsets.UTF_8).replaceAll("\\s+<", "<");
    // Two consecutive rows, 10.00 then 20.00, show the mask applied to each record in record
    // order.
    assertTrue(fo, fo.contains("<fo:block>10.00</fo:block></fo:table-cell></fo:table-row><fo:table-row><fo:table-cell><fo:block>20.00</fo:block>"));
  }

  @Test
  public void dataFieldOfTheBodyShowsTheFirstRecord() throws Exception
  {
    // The data field sits directly in the body with a path that matches every record, and it
    // renders only the first one, West.
    String xpt = "<Report><Page><Body><DataField id=\"f1\"><binding select=\"" + R + "REGION\"/></DataField>"
      + "</Body></Page></Report>";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    service(xpt).generateReport(out, IData.FORMAT.FO);
    assertTrue(new String(out.toByteArray(), StandardCharsets.UTF_8).contains("<fo:block>West</fo:block>"));
  }

  @Test
  public void bareCrosstabRendersAsHtmlTable() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Only the crosstab element is parsed here, not a whole report; its values come from the
    // service's data.
    service().renderHtmlCrosstab(new ByteArrayInputStream(CROSSTAB.getBytes(StandardCharsets.UTF_8)), out);
    String html = new String(out.toByteArray(), StandardCharsets.UTF_8);
    // Each year header carries the measure label, as in 2024 Sales; the last column, headed by the
    // label alone, is the row total.
    assertTrue(html, html.contains("<thead><tr><th>REGION</th><th>2024 Sales</th><th>2025 Sales</th><th>Sales</th></tr></thead>"));
    // West's total is 10 + 30 = 40; the Total row sums both regions: 10 + 20 = 30, 30 + 5 = 35,
    // and 65 in all.
    assertTrue(html, html.contains("<tr><td>West</td><td>10</td><td>30</td><td>40</td></tr><tr><td>Total</td><td>30</td><td>35</td><td>65</td></tr>"));
  }

  @Test
  public void dataStoreOfTheServiceAnswersDataQueries() throws Exception
  {
    ReportingService rs = service();
    // Column 0 is the total over all years, so with YEAR descending, column 1 is 2025 and column 2
    // is 2024.
    DataQueryRequestImpl req = new DataQueryRequestImpl(rs.getBusinessContext(), "/ROWSET/ROW");
    req.addColumn(R + "YEAR", SortOrder.DESCENDING);
    req.addDatum("MAX({" + R + "AMOUNT})");
    ComponentPresenter p = new ComponentPresenter(new ComponentModel(req), rs.createDataStore("/ROWSET/ROW"));
    assertEquals("2025", p.getColumnLabels(1));
    // Row 0 is the total over all regions: the largest 2025 amount is max(30, 5) = 30, and for
    // 2024 it is max(10, 20) = 20.
    assertEquals(30.0, ((Number) p.getData(0, 1).get(0)).doubleValue(), 0);
    assertEquals(20.0, ((Number) p.getData(0, 2).get(0)).doubleValue(), 0);
  }

  @Test
  public void listOfTheReportRendersAsXhtmlPage() throws Exception
  {
    ReportingService rs = service();
    // Index 2 of the body children is the List of XPT.
    XPTList list = (XPTList) rs.mXptReport.getBodyChildTemplates().get(2);
    ListView view = new ListView((ComponentData) rs.createComponentData(list), list);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ListRenderer(view, list).render(out, rs.createViewContext(list, null, null));
    String html = new String(out.toByteArray(), StandardCharsets.UTF_8);
    // The binding's descending sort puts West before East, each value in its own row with cell
    // class R1.
    assertTrue(html, html.contains("<td class=\"R1\"><div><span>West</span></div></td></tr><tr><td class=\"R1\"><div><span>East</span>"));
  }

  @Test
  public void chartOfAQueryRendersAsGraphXml() throws Exception
  {
    ReportingService rs = service();
    String xpt = "<Chart id=\"c1\"><Property key=\"chartGType\" value=\"BAR_VERT_CLUST\"/>"
      + "<Property key=\"chartWidth\" value=\"400px\"/><Property key=\"chartHeight\" value=\"300px\"/>"
      + "<Property key=\"chartX1TitleText\" value=\"Regions\"/><Graph><LocalGridData>"
      + "<RowLabels><repeatWith><binding select=\"" + R + "REGION\"/></repeatWith></RowLabels><ColLabels/>"
      + "<DataValues><RowData><repeatWith><binding select=\"" + R + "AMOUNT\"/></repeatWith></RowData></DataValues>"
      + "</LocalGridData></Graph></Chart>";
    // The chart XML is parsed on its own and tied to the service's report; its cells are then
    // filled from presenter p.
    XPTChart chart = new XPTChart((XMLElement) DMSXmlUtil.parse(new ByteArrayInputStream(xpt.getBytes(StandardCharsets.UTF_8)))
      .getDocumentElement(), rs.mXptReport, false);
    DataQueryRequestImpl req = new DataQueryRequestImpl(rs.getBusinessContext(), "/ROWSET/ROW");
    req.addRow(R + "REGION", SortOrder.ASCENDING);
    // Sorting on datum 0 descending orders the rows by their sums and overrides the ascending
    // REGION order: West, 10 + 30 = 40, comes before East, 20 + 5 = 25.
    req.addDatum("SUM({" + R + "AMOUNT})").setSort(SortOrder.DESCENDING, 0);
    ComponentPresenter p = new ComponentPresenter(new ComponentModel(req), rs.createDataStore("/ROWSET/ROW"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new InteractiveChartRenderer(chart, p).render(out, null);
    String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
    // The chart's id, c1, becomes its cache key.
    assertTrue(xml, xml.contains("cacheKey=\"c1\""));
    // the regions by their amount, largest first
    assertTrue(xml, xml.contains("<LocalGridData rowCount=\"2\" colCount=\"1\"><RowLabels><Label>West</Label><Label>East</Label></RowLabels>"));
    assertTrue(xml, xml.contains("<DataValues><RowData><Cell>40.0</Cell></RowData><RowData><Cell>25.0</Cell></RowData></DataValues>"));
  }
}
