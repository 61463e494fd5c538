/*
 * Renders the List of an XPT layout to HTML and checks the output. The list is parsed from a
 * report string, and its data comes from a two-column Table in the column store wrapped in
 * DataFieldViews. A ListRenderer writes to a byte stream, and the tests search that stream for the
 * list's values, CSS classes and style, or expect a failure when the output file cannot be made.
 */
package oracle.xdo.template.online.dms.service.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.XDODmsException;
import oracle.xdo.template.online.dms.data.DataFieldView;
import oracle.xdo.template.online.dms.data.ListView;
import oracle.xdo.template.online.dms.dataset.Table;
import oracle.xdo.template.online.dms.dataset.TableColumn;
import oracle.xdo.template.online.dms.dataset.TableColumnDefault2;
import oracle.xdo.template.online.dms.dataset.TableColumnString2;
import oracle.xdo.template.online.dms.service.xpt.XPTList;
import oracle.xdo.template.online.dms.service.xpt.XPTReport;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Test;

public class ListRendererTest
{
  static final String REGION = "/ROWSET/ROW/REGION";
  static final String AMOUNT = "/ROWSET/ROW/AMOUNT";

  /** The renderer of the list of an XPT layout, over rows held in the column store. */
  static ListRenderer renderer(String listProperties) throws Exception
  {
    // listProperties goes in before the fixed width, height and colour, so a test can add an
    // orientation.
    Map<String, String> types = new HashMap<String, String>();
    types.put(REGION, "xsd:string");
    types.put(AMOUNT, "xsd:double");
    BusinessContext bc = new BusinessContext(types, Locale.US, TimeZone.getTimeZone("UTC"));
    String xpt = "<Report><Page><Body><List id=\"l1\">" + listProperties
      + "<Property key=\"width\" value=\"200px\"/><Property key=\"height\" value=\"80px\"/>"
      + "<Property key=\"color\" value=\"red\"/>"
      + "<binding select=\"" + REGION + "\" sortOrder=\"descending\"/>"
      + "</List></Body></Page></Report>";
    XMLElement root = (XMLElement)DMSXmlUtil.parse(new ByteArrayInputStream(xpt.getBytes(StandardCharsets.UTF_8)))
      .getDocumentElement();
    XPTReport report = new XPTReport(root, bc, null);
    // The List is the only body item.
    Template list = report.getBodyChildTemplates().get(0);

    Table rows = new Table("ROW", null);
    TableColumn region = new TableColumnString2();
    TableColumn amount = new TableColumnDefault2();
    rows.addColumn(REGION, IData.TYPE.STRING, region);
    rows.addColumn(AMOUNT, IData.TYPE.DOUBLE, amount);
    // West appears twice, so the list should show four distinct values.
    String[] regions = { "West", "East", "West", "North", "South" };
    double[] amounts = { 10, 20, 30, 1, 8 };
    for (int i = 0; i < regions.length; i++)
    {
      // addRow gives the new row's index, which both columns use.
      int r = rows.addRow();
      region.setString(r, regions[i]);
      amount.setDoubleValue(r, amounts[i]);
    }
    // Committed once every row is in, before the views read the columns.
    rows.commitData();
    Map<String, DataFieldView> views = new HashMap<String, DataFieldView>();
    // Views are keyed by path, and each is told the row count.
    views.put(REGION, new DataFieldView(REGION, region, rows.getRowCount(), Locale.US));
    views.put(AMOUNT, new DataFieldView(AMOUNT, amount, rows.getRowCount(), Locale.US));

    return new ListRenderer(new ListView((XPTList)list, views), (XPTList)list);
  }

  static String render(String listProperties) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The second argument is null; the HTML goes to out.
    renderer(listProperties).render(out, null);
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  static String spans(String html)
  {
    StringBuilder sb = new StringBuilder();
    // Collects the text of each span that has no nested tag and joins them with commas, so
    // <span>A</span><span>B</span> gives A,B.
    Matcher m = Pattern.compile("<span>([^<]*)</span>").matcher(html);
    while (m.find())
      sb.append(sb.length() == 0 ? "" : ",").append(m.group(1));
    return sb.toString();
  }

  @Test
  public void rendersEachValueOfTheListFieldOnceInItsSortOrder() throws Exception
  {
    String html = render("");
    // each region once, descending
    assertEquals("West,South,North,East", spans(html));
    // Vertical by default: each value sits in a body row cell of class R1.
    assertTrue(html, html.contains("<tr><td class=\"R1\">"));
    // The colour property becomes a CSS rule scoped to the list id l1.
    assertTrue(html, html.contains(".Tl1 .R1{color:red;}"));
    // Width and height go into an inline style that also clips overflow.
    assertTrue(html, html.contains("style=\"width:200px; height:80px; overflow:hidden;\""));
  }

  @Test
  public void horizontalListPutsTheValuesInOneHeaderRow() throws Exception
  {
    String html = render("<Property key=\"orientation\" value=\"horizontal\"/>");
    assertEquals("West,South,North,East", spans(html));
    // Horizontal: the values sit in the table head in cells of class C1.
    assertTrue(html, html.contains("<thead><tr><td class=\"C1\">"));
  }

  @Test(expected = XDODmsException.class)
  public void anOutputFileThatCannotBeCreatedFailsTheRender() throws Exception
  {
    ListRenderer renderer = renderer("");
    // The folder does not exist, so the file cannot be created; render gets no stream and must
    // throw XDODmsException.
    renderer.setOutputFilePath(new File("target/no-such-folder/out.xml").getAbsolutePath());
    renderer.render(null, null);
  }
}
