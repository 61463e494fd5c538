/*
 * Loads a small nested XML document into a DataSet and reads it back in several ways: plain views,
 * field views, component data built from parsed report templates, list and table views, a list
 * renderer, and a computed field. The document has a title, two departments and five employees.
 * Every test gets its data through load, which writes DATA to a fresh file and loads it with the
 * typed BusinessContext from context(). Templates come from report(), which wraps component markup
 * in a report body. The tests pick each template by its place in that body.
 */
package oracle.xdo.template.mobile.dms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.IPredicate;
import oracle.xdo.template.mobile.dms.common.internal.DMSPredicate;
import oracle.xdo.template.mobile.dms.common.internal.DataTuple;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IFieldView;
import oracle.xdo.template.mobile.dms.dataset.View;
import oracle.xdo.template.mobile.dms.service.xpt.XPTList;
import oracle.xdo.template.mobile.dms.service.xpt.XPTReport;
import oracle.xdo.template.mobile.dms.service.xpt.XPTTable;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XML data loaded into the data store, read through component views and field views.
 */
public class DataSetTest
{
  /**
   * Each test gets a new folder. newFile fails if the name already exists, so a second load in one
   * test must first delete and recreate the folder.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The five EMP rows, in document order, are Ann 300.5, Bob 100, Cid "x", ann-marie 200 and Bob
   * 100. Only the first two have HIRED: one is a plain date, the other a UTC timestamp. The first
   * DNAME has blanks around it, for the trim checks.
   */
  static final String DATA = "<DATA><TITLE>Staff</TITLE>"
    + "<DEPT><DNAME> Sales </DNAME>"
    + "<EMP><ENAME>Ann</ENAME><SAL>300.5</SAL><HIRED>2024-02-01</HIRED></EMP>"
    + "<EMP><ENAME>Bob</ENAME><SAL>100</SAL><HIRED>2023-07-15T10:00:00Z</HIRED></EMP></DEPT>"
    + "<DEPT><DNAME>Admin</DNAME>"
    + "<EMP><ENAME>Cid</ENAME><SAL>x</SAL></EMP>"
    + "<EMP><ENAME>ann-marie</ENAME><SAL>200</SAL></EMP>"
    + "<EMP><ENAME>Bob</ENAME><SAL>100</SAL></EMP></DEPT></DATA>";

  /**
   * Types the four leaf paths by XML Schema name. The context path is set to the EMP level, and
   * createView(null) gives five rows, one per EMP.
   */
  static BusinessContext context()
  {
    Map<String, String> types = new HashMap<String, String>();
    types.put("/DATA/DEPT/DNAME", "xsd:string");
    types.put("/DATA/DEPT/EMP/ENAME", "xsd:string");
    types.put("/DATA/DEPT/EMP/SAL", "xsd:double");
    types.put("/DATA/DEPT/EMP/HIRED", "xsd:date");
    // UTC keeps the timestamp of the second employee comparable with Instant.parse in epoch
    // milliseconds.
    BusinessContext bc = new BusinessContext(types, Locale.US, TimeZone.getTimeZone("UTC"));
    bc.setContextPath("/DATA/DEPT/EMP");
    return bc;
  }

  /**
   * Writes the fixed file name data.xml, so a second call in the same test needs the folder
   * recreated. The flag decides whether text values are trimmed.
   */
  DataSet load(boolean trim) throws Exception
  {
    File f = tmp.newFile("data.xml");
    Files.write(f.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
    BusinessContext bc = context();
    DataSet ds = new DataSet(bc);
    ds.load(new DataSetContext(f, bc), trim);
    return ds;
  }

  @Test
  public void loadsNestedRowsTypedAndReadsAncestorFields() throws Exception
  {
    DataSet ds = load(true);
    View emps = ds.createView(null);
    // Five rows, one for each EMP across both departments.
    assertEquals(5, emps.getRowCount());
    // addColumn returns the column index that the getters take; false is passed for every column
    // here.
    int sal = emps.addColumn("/DATA/DEPT/EMP/SAL", false);
    int dname = emps.addColumn("/DATA/DEPT/DNAME", false);
    int title = emps.addColumn("/DATA/TITLE", false);
    assertEquals(300.5, emps.getDoubleValue(0, sal), 0);
    // SAL is typed xsd:double, so row 1 (Bob) comes back as a Double, not as text.
    assertEquals(Double.valueOf(100), emps.getValue(1, sal));
    // a text that is no number is no value, but its text stays
    assertTrue(emps.isEmptyOrNull(2, sal));
    assertEquals("x", emps.getString(2, sal));
    // each row reads the department and the document it sits in; values are trimmed
    assertEquals("Sales", emps.getString(1, dname));
    // Row 4 is the second Bob, who sits in Admin.
    assertEquals("Admin", emps.getString(4, dname));
    // Row 3 (ann-marie) still reaches TITLE at the document root.
    assertEquals("Staff", emps.getString(3, title));
    int hired = emps.addColumn("/DATA/DEPT/EMP/HIRED", false);
    // Row 1 carries the timestamp, so its Date matches the parsed instant to the millisecond.
    assertEquals(java.time.Instant.parse("2023-07-15T10:00:00Z").toEpochMilli(), emps.getDate(1, hired).getTime());
    // Row 3 has no HIRED element at all.
    assertTrue(emps.isEmptyOrNull(3, hired));
    // a field below the view's rows is not in it
    try
    {
      ds.createView("/DATA/DEPT").addColumn("/DATA/DEPT/EMP/SAL", false);
      // Runs only when no exception was thrown, and then fails the test.
      assertTrue("a child table's field must not be read at the parent", false);
    }
    catch (IllegalArgumentException expected)
    {
    }
    assertEquals(2, ds.createView("/DATA/DEPT").getRowCount());
    // untrimmed, a value keeps its blanks
    tmp.delete();
    // Recreating the folder frees the name data.xml for the second load.
    tmp.create();
    View depts = load(false).createView("/DATA/DEPT");
    assertEquals(" Sales ", depts.getString(0, depts.addColumn("/DATA/DEPT/DNAME", false)));
  }

  @Test
  public void fieldViewsGiveListsOfValuesOrderedRowsAndFilterTests() throws Exception
  {
    DataSet ds = load(true);
    ComponentData cd = new ComponentData(ds, ds.getBusinessContext());
    // Distinct values in first-seen order: the second Bob is dropped. Ann and ann-marie both stay,
    // since they differ.
    IDataFieldView names = cd.getDataFieldView("/DATA/DEPT/EMP/ENAME");
    assertEquals(Arrays.asList("Ann", "Bob", "Cid", "ann-marie"), new ArrayList<String>(names.getListOfValues()));
    IDataFieldView sal = cd.getDataFieldView("/DATA/DEPT/EMP/SAL");
    assertEquals(IData.TYPE.DOUBLE, sal.getType());
    // Only Cid's "x" counts as null.
    assertEquals(1, sal.getNumberOfNulls());

    // descending salaries over all rows, each with its rows; the empty one last
    Map<DataTuple, List<Integer>> bySal = sal.getOrderedViewIndicesMap(null, IData.SORT_ORDER.DESCENDING);
    List<DataTuple> keys = new ArrayList<DataTuple>(bySal.keySet());
    // Keys run 300.5, 200, 100, then the empty value: four distinct entries. The third key, 100,
    // maps to rows 1 and 4.
    assertEquals(300.5, (Double)keys.get(0).get(0), 0);
    assertEquals(Arrays.asList(1, 4), bySal.get(keys.get(2)));
    assertEquals(4, keys.size());
    // the values of some rows only
    List<DataTuple> lov = names.getListOfValues(Arrays.asList(1, 3, 4), IData.SORT_ORDER.ASCENDING);
    assertEquals(2, lov.size());
    assertEquals("Bob", lov.get(0).get(0));
    // A null row list means all rows; Bob appears at rows 1 and 4.
    assertEquals(Arrays.asList(1, 4), names.getLOVsSubIndicesMap(null).get("Bob"));
    // sorting rows by a field
    assertTrue(sal.compareRecords(0, 1) > 0);
    assertTrue(sal.compareRecords(2, 1) < 0);

    // a template filter tests the field view's rows, ignoring case
    Map<String, IDataFieldView> fields = new HashMap<String, IDataFieldView>();
    fields.put("/DATA/DEPT/EMP/ENAME", names);
    // "AN" matches Ann and ann-marie at rows 0 and 3, regardless of case.
    DMSPredicate begins = new DMSPredicate(ds.getBusinessContext(), "/DATA/DEPT/EMP/ENAME", IData.TYPE.STRING,
      IPredicate.OPERATOR.BEGINS_WITH, new String[] { "AN" });
    List<Integer> kept = new ArrayList<Integer>();
    // names.size() is the field view's row count, so i is a row index that evaluate looks up
    // through the map.
    for (int i = 0; i < names.size(); i++)
      if (begins.evaluate(i, fields))
        kept.add(i);
    assertEquals(Arrays.asList(0, 3), kept);
  }

  @Test
  public void componentDataOfATemplateHasItsFieldViews() throws Exception
  {
    DataSet ds = load(true);
    // One table with two columns: the employee name and the department name one level above it.
    String xpt = "<Report><Page><Body><DataTable id=\"t1\">"
      + "<DataTableColumn><DataTableHeader><Property key=\"label\" value=\"Name\"/></DataTableHeader>"
      + "<DataTableField>/DATA/DEPT/EMP/ENAME</DataTableField></DataTableColumn>"
      + "<DataTableColumn><DataTableHeader><Property key=\"label\" value=\"Dept\"/></DataTableHeader>"
      + "<DataTableField>/DATA/DEPT/DNAME</DataTableField></DataTableColumn>"
      + "</DataTable></Body></Page></Report>";
    XMLElement root = (XMLElement)DMSXmlUtil.parse(new ByteArrayInputStream(xpt.getBytes(StandardCharsets.UTF_8)))
      .getDocumentElement();
    XPTReport report = new XPTReport(root, ds.getBusinessContext(), null);
    // The DataTable is the only component in the body.
    Template table = report.getBodyChildTemplates().get(0);
    ComponentData cd = new ComponentData(ds, table);
    assertEquals("/DATA/DEPT/EMP", cd.getContextPath());
    List<IFieldView> views = cd.getTemplateFieldViews();
    assertEquals(2, views.size());
    // Row 2 is Cid, so the name column reads Cid and the ancestor column reads Admin.
    assertEquals("Cid", views.get(0).getString(2));
    assertEquals("Admin", views.get(1).getString(2));
    assertEquals(5, cd.getComponentView().getRowCount());
  }

  /**
   * Parses the wrapped markup with the given context; the third argument is always null here.
   */
  static XPTReport report(String body, BusinessContext bc)
  {
    String xpt = "<Report><Page><Body>" + body + "</Body></Page></Report>";
    XMLElement root = (XMLElement)DMSXmlUtil.parse(new ByteArrayInputStream(xpt.getBytes(StandardCharsets.UTF_8)))
      .getDocumentElement();
    return new XPTReport(root, bc, null);
  }

  @Test
  public void listsGiveTheirFieldsValuesOverTheFilteredRows() throws Exception
  {
    DataSet ds = load(true);
    // SAL above 150 keeps Ann (300.5, row 0) and ann-marie (200, row 3). The two 100s and Cid's
    // non-number fall out.
    String filter = "<filters><filter field=\"/DATA/DEPT/EMP/SAL\" operator=\"greater\"><value>150</value></filter></filters>";
    // l1 sorts names descending, l2 has no sort order, and t1 carries the salary filter.
    XPTReport report = report("<List id=\"l1\"><binding select=\"/DATA/DEPT/EMP/ENAME\" sortOrder=\"descending\"/></List>"
      + "<List id=\"l2\"><binding select=\"/DATA/DEPT/EMP/ENAME\"/></List>"
      + "<DataTable id=\"t1\"><DataTableColumn><DataTableHeader><Property key=\"label\" value=\"Name\"/></DataTableHeader>"
      + "<DataTableField>/DATA/DEPT/EMP/ENAME</DataTableField></DataTableColumn>"
      + filter + "</DataTable>", ds.getBusinessContext());
    List<Template> body = report.getBodyChildTemplates();

    ListView all = new ListView(new ComponentData(ds, body.get(0)), (XPTList)body.get(0));
    // Fills the view before its values are read.
    all.populateView(null);
    List<String> values = new ArrayList<String>();
    for (DataTuple t : all.getListOfValues())
      values.add((String)t.get(0));
    // Four distinct names in descending order; ann-marie, starting lower case, comes before the
    // capitalised ones.
    assertEquals(Arrays.asList("ann-marie", "Cid", "Bob", "Ann"), values);

    // unsorted: the values as they first come
    ListView asRead = new ListView(new ComponentData(ds, body.get(1)), (XPTList)body.get(1));
    asRead.populateView(null);
    assertEquals(4, asRead.getListOfValues().size());
    assertEquals("Ann", asRead.getListOfValues().get(0).get(0));
    assertEquals("ann-marie", asRead.getListOfValues().get(3).get(0));

    // a table keeps the rows its filters pass

    TableView table = new TableView(new ComponentData(ds, body.get(2)), (XPTTable)body.get(2));
    assertEquals(Arrays.asList(0, 3), table.getFilteredRowIndices());
    // The filter's field appears in the map even though the table shows only ENAME.
    assertTrue(table.getDataFieldViewMap().containsKey("/DATA/DEPT/EMP/SAL"));
  }

  @Test
  public void listOfDatesShowsTheMissingDateBlank() throws Exception
  {
    DataSet ds = load(true);
    // Dates sort ascending and are formatted with an Oracle-style mask. Three of the five rows
    // have no date.
    XPTList list = (XPTList)report("<List id=\"l1\"><Property key=\"formatMask\" value=\"DD-MON-YYYY\"/>"
      + "<Property key=\"formatStyle\" value=\"oracle\"/><binding select=\"/DATA/DEPT/EMP/HIRED\" sortOrder=\"ascending\"/>"
      + "</List>", ds.getBusinessContext()).getBodyChildTemplates().get(0);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    new oracle.xdo.template.mobile.dms.service.render.ListRenderer(new ListView(new ComponentData(ds, list), list), list)
      .render(out, null);
    String html = new String(out.toByteArray(), StandardCharsets.UTF_8);
    // The blank entry sits directly before the earliest date, Bob's 2023-07-15, which is formatted
    // as 15-JUL-2023.
    assertTrue(html, html.contains("<span></span></div></td></tr><tr><td class=\"R1\"><div><span>15-JUL-2023</span>"));
  }

  @Test
  public void listOfNumbersShowsTheMissingNumberBlankAndFirst() throws Exception
  {
    // A separate file with three salaries: 5, an empty element and -2.
    File f = tmp.newFile("signed.xml");
    Files.write(f.toPath(), "<DATA><DEPT><EMP><SAL>5</SAL></EMP><EMP><SAL/></EMP><EMP><SAL>-2</SAL></EMP></DEPT></DATA>"
      .getBytes(StandardCharsets.UTF_8));
    BusinessContext bc = context();
    DataSet ds = new DataSet(bc);
    ds.load(new DataSetContext(f, bc), true);
    XPTList list = (XPTList)report("<List id=\"l1\"><binding select=\"/DATA/DEPT/EMP/SAL\" sortOrder=\"ascending\"/></List>", bc)
      .getBodyChildTemplates().get(0);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    new oracle.xdo.template.mobile.dms.service.render.ListRenderer(new ListView(new ComponentData(ds, list), list), list)
      .render(out, null);
    String html = new String(out.toByteArray(), StandardCharsets.UTF_8);
    // the missing value sorts before the negative one and shows blank
    assertTrue(html, html.contains("<span></span></div></td></tr><tr><td class=\"R1\"><div><span>-2</span></div></td></tr>"
      + "<tr><td class=\"R1\"><div><span>5</span>"));
  }

  @Test
  public void computedFieldsAreEvaluatedPerRow() throws Exception
  {
    DataSet ds = load(true);
    BusinessContext bc = ds.getBusinessContext();
    // Set on the same context the report is built with.
    bc.setUseNewFormula(false);
    // The formula is SAL * (SAL + SAL), which is 2 * SAL squared.
    XPTReport report = report("<DataField id=\"f1\"><formula><function name=\"mult\">"
      + "<parameter><field>/DATA/DEPT/EMP/SAL</field></parameter>"
      + "<parameter><function name=\"plus\"><parameter><field>/DATA/DEPT/EMP/SAL</field></parameter>"
      + "<parameter><field>/DATA/DEPT/EMP/SAL</field></parameter></function></parameter>"
      + "</function></formula></DataField>", bc);
    List<IFieldView> views = new ComponentData(ds, report.getBodyChildTemplates().get(0)).getTemplateFieldViews();
    assertTrue(views.get(0) instanceof ExpressionFieldView);
    ExpressionFieldView twice = (ExpressionFieldView)views.get(0);
    assertEquals(IData.FUNC_TYPE.MULT, twice.getFunctorType());
    // Row 1 has SAL 100: 100 * (100 + 100) = 20000.
    assertEquals(2 * 100.0 * 100.0, twice.getDoubleValue(1), 1e-9);
    // a row without a salary counts it as 0
    assertEquals(0.0, twice.getDoubleValue(2), 0);
    // Over all rows the results are 180600.5, 80000, 20000 and 0. The two 100s give one value, so
    // four remain.
    List<DataTuple> lov = twice.getListOfValues(null, IData.SORT_ORDER.DESCENDING);
    assertEquals(4, lov.size());
    assertEquals(2 * 300.5 * 300.5, (Double)lov.get(0).get(0), 1e-9);
  }
}
