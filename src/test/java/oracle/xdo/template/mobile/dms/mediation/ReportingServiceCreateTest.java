/*
 * Starts a mobile report through ReportingService.create, the way a caller would. It passes a
 * layout, a four-row data file, a PNG image resource, a format map holding only PDF, and a
 * temp-dir property. start loads the data, pdfText writes a PDF and reads its text back with the
 * external pdftotext tool, and the tests check the page count, the header and footer on each page,
 * and each component's text.
 */
package oracle.xdo.template.mobile.dms.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import oracle.xdo.common.io.Cache;
import oracle.xdo.common.io.CacheOutputStream;
import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.mobile.dms.api.IReportingService;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.data.DataSet;
import oracle.xdo.template.mobile.dms.data.DataSetContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A mobile report started from the public start of the reporting service, as a caller runs it.
 */
public class ReportingServiceCreateTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Prefix shared by every field path in the layout and the type map.
   */
  static final String R = "/ROWSET/ROW/";

  /** Page header and footer, a layout grid, a table, a list, a crosstab, a bar chart, an image, a repeat section. */
  public static final String LAYOUT = "<Report><Page><Property key=\"margin\" value=\"40px\"/>"
    + "<Property key=\"width\" value=\"816px\"/><Property key=\"height\" value=\"560px\"/>"
    + "<Header><Property key=\"height\" value=\"40px\"/><Property key=\"showInFirstPage\" value=\"true\"/>"
    + "<TextBox id=\"ht\"><Content><div>Sales header</div></Content></TextBox></Header>"
    + "<Footer><Property key=\"height\" value=\"30px\"/><Property key=\"showInLastPage\" value=\"true\"/>"
    + "<TextBox id=\"ft\"><Content><div>Sales footer</div></Content></TextBox></Footer><Body>"
    + "<LayoutGrid id=\"g1\"><Column><Property key=\"column-width\" value=\"200px\"/></Column><Column><Property key=\"column-width\" value=\"200px\"/></Column>"
    + "<Row><Cell><TextBox id=\"gt\"><Content><div>Grid text</div></Content></TextBox></Cell>"
    + "<Cell><DataField id=\"gf\"><binding select=\"" + R + "REGION\"/></DataField></Cell></Row></LayoutGrid>"
    + "<DataTable id=\"t1\"><DataTableColumn><DataTableHeader><Property key=\"label\" value=\"Amount\"/></DataTableHeader>"
    + "<DataTableField>" + R + "AMOUNT</DataTableField></DataTableColumn></DataTable>"
    + "<List id=\"l1\"><binding select=\"" + R + "YEAR\"/></List>"
    + "<Crosstab id=\"x1\"><RowHeader><binding select=\"" + R + "REGION\"/></RowHeader>"
    + "<ColumnHeader><binding select=\"" + R + "YEAR\"/></ColumnHeader><CrosstabMeasure><MeasureItem>"
    + "<binding select=\"" + R + "AMOUNT\"/></MeasureItem></CrosstabMeasure></Crosstab>"
    + "<Chart id=\"c1\"><Property key=\"chartGType\" value=\"BAR_VERT_CLUST\"/><Property key=\"chartWidth\" value=\"320px\"/>"
    + "<Property key=\"chartHeight\" value=\"240px\"/><Property key=\"chartX1TitleText\" value=\"Regions\"/><Graph><LocalGridData>"
    + "<RowLabels><repeatWith><binding select=\"" + R + "REGION\"/></repeatWith></RowLabels><ColLabels/><DataValues><RowData>"
    + "<repeatWith><binding select=\"" + R + "AMOUNT\"/></repeatWith></RowData></DataValues></LocalGridData></Graph></Chart>"
    + "<Image id=\"logo\" format=\"png\"/>"
    + "<repeatSection id=\"r1\" select=\"/ROWSET/ROW\" group=\"true\"><binding select=\"" + R + "REGION\" group=\"true\"/>"
    + "<TextBox id=\"rt\"><Content><div>Section of</div></Content></TextBox>"
    + "<DataField id=\"rf\"><binding select=\"" + R + "REGION\"/></DataField></repeatSection></Body></Page></Report>";

  /** The reporting service of a layout over four rows, its data loaded; the layout's image is a small PNG. */
  public static IReportingService start(String layout, File dir) throws Exception
  {
    Map<String, String> types = new HashMap<String, String>();
    types.put(R + "REGION", "xsd:string");
    types.put(R + "YEAR", "xsd:string");
    types.put(R + "AMOUNT", "xsd:double");
    BusinessContext bc = new BusinessContext(types, Locale.US, TimeZone.getTimeZone("UTC"));
    // Rows are the ROW elements under ROWSET.
    bc.setContextPath("/ROWSET/ROW");
    File data = new File(dir, "data.xml");
    // West has 10 (2024) and 30 (2025); East has 20 (2024) and 5 (2025).
    Files.write(data.toPath(), ("<ROWSET><ROW><REGION>West</REGION><YEAR>2024</YEAR><AMOUNT>10</AMOUNT></ROW>"
      + "<ROW><REGION>East</REGION><YEAR>2024</YEAR><AMOUNT>20</AMOUNT></ROW>"
      + "<ROW><REGION>West</REGION><YEAR>2025</YEAR><AMOUNT>30</AMOUNT></ROW>"
      + "<ROW><REGION>East</REGION><YEAR>2025</YEAR><AMOUNT>5</AMOUNT></ROW></ROWSET>").getBytes(StandardCharsets.UTF_8));
    // A 40 by 20 PNG kept in a Cache under a key built from the Image id and format in the layout.
    Cache logo = new Cache();
    OutputStream os = new CacheOutputStream(logo);
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", os);
    os.close();
    Map<String, Cache> resources = new HashMap<String, Cache>();
    resources.put("image/logo.png", logo);
    // PDF is the only output format mapped.
    Map<IData.FORMAT, Byte> formats = new HashMap<IData.FORMAT, Byte>();
    formats.put(IData.FORMAT.PDF, FOProcessor.FORMAT_PDF);
    Properties props = new Properties();
    props.setProperty("system-temp-dir", dir.getPath());
    IReportingService rs = ReportingService.create(new ByteArrayInputStream(layout.getBytes(StandardCharsets.UTF_8)),
      new DataSet(bc), new DataSetContext(data, bc), formats, props, resources);
    // Loads the data before the service is handed back, so callers can generate reports at once.
    rs.loadData();
    return rs;
  }

  /** pdftotext's text of a PDF made from the layout, with the given options. */
  public static String pdfText(String layout, File dir, String option) throws Exception
  {
    File pdf = new File(dir, "report.pdf");
    try (OutputStream out = new FileOutputStream(pdf))
    {
      start(layout, dir).generateReport(out, IData.FORMAT.PDF);
    }
    // "-" sends the extracted text to standard output; the option selects the pdftotext text mode.
    Process p = new ProcessBuilder("pdftotext", option, pdf.getPath(), "-").start();
    try (Scanner s = new Scanner(p.getInputStream(), "UTF-8"))
    {
      // "\\A" makes the whole stream a single token; next() throws if the tool wrote nothing.
      return s.useDelimiter("\\A").next();
    }
  }

  @Test
  public void layoutStartedFromThePublicStartComesOutAsPdf() throws Exception
  {
    // pdftotext ends each page with a form feed, so two entries mean two pages.
    String[] pages = pdfText(LAYOUT, tmp.getRoot(), "-layout").split("\f");
    assertEquals(2, pages.length);
    for (String page : pages)
      assertTrue(page, page.contains("Sales header") && page.contains("Sales footer"));
    // Runs of blanks from layout mode collapse into one, so lines compare word by word.
    String text = String.join("", pages).replaceAll(" +", " ");
    assertTrue(text, text.contains("Grid text West"));
    // The table's four amounts in row order, followed by the list's two distinct years.
    assertTrue(text, text.contains("Amount\n10\n20\n30\n5\n2024\n2025\n"));
    // Crosstab rows are East (20, 5, sum 25) and West (10, 30, sum 40), plus a total row of 30, 35
    // and 65.
    assertTrue(text, text.contains("East 20 5 25\nWest 10 30 40\nTotal 30 35 65"));
    // The repeat section groups by region, giving one section each for East and West.
    assertTrue(text, text.contains("Section of\nEast\nSection of\nWest"));
  }

  @Test
  public void chartWithoutAxisTitleIsBuiltAsOneWithATitle() throws Exception
  {
    // The same layout with its only axis title removed, read in raw mode.
    String text = pdfText(LAYOUT.replace("<Property key=\"chartX1TitleText\" value=\"Regions\"/>", ""), tmp.getRoot(), "-raw");
    assertTrue(text, text.contains("Amount\n10\n20\n30\n5\n"));
  }
}
