/*
 * Tests conversion of a graph description in XML into a DrawingML chart part plus a workbook
 * written to a second stream. grid builds a two-row, three-column graph of a given type. chart
 * runs the conversion and parses the chart XML. eval runs XPath over the result. sheet pulls the
 * text of the workbook's shared strings and first sheet. Each test builds one graph and checks the
 * series, categories, cell ranges, axes and formats that come out.
 */
package oracle.xdo.generator.util.ooxml.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class ChartConverterTest
{
  /**
   * Rows are North (10, 20, 30) and South (1, 50, 3). The columns are Q1, Q2 & Q3 and Q4, and the
   * middle label is escaped so its parsed text is "Q2 & Q3". The series fragment goes between the
   * legend and the grid data; an empty string means no series items.
   */
  private static String grid(String type, String series)
  {
    return "<Graph graphType='" + type + "'><LegendArea visible='true'/>" + series
      + "<LocalGridData colCount='3' rowCount='2'>"
      + "<RowLabels><Label>North</Label><Label>South</Label></RowLabels>"
      + "<ColLabels><Label>Q1</Label><Label>Q2 &amp; Q3</Label><Label>Q4</Label></ColLabels>"
      + "<DataValues><RowData><Cell>10</Cell><Cell>20</Cell><Cell>30</Cell></RowData>"
      + "<RowData><Cell>1</Cell><Cell>50</Cell><Cell>3</Cell></RowData></DataValues>"
      + "</LocalGridData></Graph>";
  }

  /**
   * The empty Properties, relationship id "rId1" and the 400 by 300 size are the same for every
   * test. The factory must be namespace aware, because every XPath used here selects elements by
   * namespace prefix.
   */
  private static Document chart(String dvt, ByteArrayOutputStream xlsx) throws Exception
  {
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    Properties props = new Properties();
    new ChartConverter(props).convertDVTToDrawingMLChart(dvt, xml, xlsx, "rId1", 400f, 300f);
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.toByteArray()));
  }

  private static String eval(Document doc, String xpath) throws Exception
  {
    XPath x = XPathFactory.newInstance().newXPath();
    // Prefix "c" maps to the chart namespace and every other prefix, such as the "a" used for text
    // properties, maps to the DrawingML main namespace.
    x.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String p) {
        return p.equals("c") ? "http://schemas.openxmlformats.org/drawingml/2006/chart"
          : "http://schemas.openxmlformats.org/drawingml/2006/main";
      }
      public String getPrefix(String uri) { return null; }
      public Iterator<String> getPrefixes(String uri) { return null; }
    });
    return x.evaluate(xpath, doc);
  }

  /**
   * readAllBytes reads only the current zip entry, up to its end. Matching entries are
   * concatenated, so the assertion can look for text in either the shared strings or the sheet.
   */
  private static String sheet(ByteArrayOutputStream xlsx) throws Exception
  {
    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(xlsx.toByteArray()));
    StringBuilder sb = new StringBuilder();
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      if (e.getName().contains("sharedStrings") || e.getName().contains("sheet1")) {
        sb.append(new String(zin.readAllBytes(), "UTF-8"));
      }
    }
    return sb.toString();
  }

  /** A pie: the rows become the slices (categories), each column one pie (series). */
  @Test
  public void pie() throws Exception
  {
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    Document doc = chart(grid("PIE", ""), xlsx);
    // Three columns give three pies. ser[2] is the Q2 & Q3 column, and category index 1 is the
    // second row, South.
    assertEquals("3", eval(doc, "count(//c:pieChart/c:ser)"));
    assertEquals("Q2 & Q3", eval(doc, "//c:pieChart/c:ser[2]/c:tx//c:v"));
    assertEquals("South", eval(doc, "//c:pieChart/c:ser[1]/c:cat//c:pt[@idx='1']/c:v"));
    // second pie (Q2 & Q3): North 20, South 50, in sheet column C rows 2-3
    assertEquals("Sheet1!$C$2:$C$3", eval(doc, "//c:pieChart/c:ser[2]/c:val/c:numRef/c:f"));
    // Index 1 of the second pie is South in column Q2 & Q3, which is 50.
    assertEquals("50.0", eval(doc, "//c:pieChart/c:ser[2]/c:val//c:pt[@idx='1']/c:v"));
    assertEquals("1400", eval(doc, "//c:txPr//a:defRPr/@sz"));
    String s = sheet(xlsx);
    // The workbook is XML, so the ampersand in the label appears there escaped.
    assertTrue(s, s.contains("Q2 &amp; Q3") && s.contains("South"));
  }

  /** Bars of the percent type keep their grouping through the ChartProps names. */
  @Test
  public void percentBars() throws Exception
  {
    // The horizontal percent type must produce barDir "bar" and percentStacked grouping, and the
    // value axis must show percentages.
    Document doc = chart(grid("BAR_HORIZ_PERCENT", ""), new ByteArrayOutputStream());
    assertEquals("bar", eval(doc, "//c:barChart/c:barDir/@val"));
    assertEquals("percentStacked", eval(doc, "//c:barChart/c:grouping/@val"));
    assertEquals("0%", eval(doc, "//c:valAx/c:numFmt/@formatCode"));
  }

  /** A graph without a known type but with series items: each series as its marker type says. */
  @Test
  public void combination() throws Exception
  {
    // With no graph type, series 0 (the North row) becomes a bar series and series 1 (South), a
    // marker series assigned to Y2, becomes a line series.
    String series = "<SeriesItems><Series id='0' markerType='MT_BAR'/>"
      + "<Series id='1' markerType='MT_MARKER' assignedToY2='true'/></SeriesItems>";
    Document doc = chart(grid("", series), new ByteArrayOutputStream());
    assertEquals("North", eval(doc, "//c:barChart/c:ser/c:tx//c:v"));
    assertEquals("South", eval(doc, "//c:lineChart/c:ser/c:tx//c:v"));
    // The line series must use a different axis pair from the bars. The axis identified by the
    // other id must cross at "max".
    assertEquals("57926528", eval(doc, "//c:lineChart/c:axId[1]/@val"));
    assertEquals("max", eval(doc, "//c:valAx[c:axId/@val='57928064']/c:crosses/@val"));
  }

  /** Pareto: categories by total, largest first, and the cumulative share as a line. */
  @Test
  public void pareto() throws Exception
  {
    // Column totals sort descending as Q2 & Q3 70, Q4 33, Q1 11. So category 0 is Q2 & Q3 and
    // category 2 is Q1.
    Document doc = chart(grid("PARETO", ""), new ByteArrayOutputStream());
    // totals: Q1 11, Q2&Q3 70, Q4 33
    assertEquals("Q2 & Q3", eval(doc, "//c:barChart/c:ser[1]/c:cat//c:pt[@idx='0']/c:v"));
    assertEquals("Q1", eval(doc, "//c:barChart/c:ser[1]/c:cat//c:pt[@idx='2']/c:v"));
    assertEquals("Cumulative %", eval(doc, "//c:lineChart/c:ser/c:tx//c:v"));
    // The grand total is 114. The cumulative share at index 1 is (70 + 33) / 114 = 103/114.
    assertEquals(103.0 / 114, Double.parseDouble(eval(doc, "//c:lineChart/c:ser/c:val//c:pt[@idx='1']/c:v")), 1e-9);
  }

  /** A candle stock chart with volume: volume bars, price series named by role, up-down bars. */
  @Test
  public void stockWithVolume() throws Exception
  {
    // Two columns are two points. The rows are open (10, 11), close (12, 9) and volume (500, 700).
    // High takes the larger of open and close, and low the smaller.
    String dvt = "<Graph graphType='STOCK_CANDLE_VOLUME'><LocalGridData colCount='2' rowCount='3'>"
      + "<DataValues><RowData><Cell>10</Cell><Cell>11</Cell></RowData>"
      + "<RowData><Cell>12</Cell><Cell>9</Cell></RowData>"
      + "<RowData><Cell>500</Cell><Cell>700</Cell></RowData></DataValues></LocalGridData></Graph>";
    Document doc = chart(dvt, new ByteArrayOutputStream());
    assertEquals("Volume", eval(doc, "//c:barChart/c:ser/c:tx//c:v"));
    // open-close candles get high and low (the larger and smaller price), as a stock chart needs
    assertEquals("Open", eval(doc, "//c:stockChart/c:ser[1]/c:tx//c:v"));
    assertEquals("High", eval(doc, "//c:stockChart/c:ser[2]/c:tx//c:v"));
    // At point 0, high is max(10, 12) = 12.
    assertEquals("12.0", eval(doc, "//c:stockChart/c:ser[2]/c:val//c:pt[@idx='0']/c:v"));
    // At point 1, low is min(11, 9) = 9.
    assertEquals("9.0", eval(doc, "//c:stockChart/c:ser[3]/c:val//c:pt[@idx='1']/c:v"));
    assertEquals("Close", eval(doc, "//c:stockChart/c:ser[4]/c:tx//c:v"));
    // Column A holds the categories, then B through E hold open, high, low and close, and F holds
    // volume. Two points fill rows 2 to 3.
    assertEquals("Sheet1!$E$2:$E$3", eval(doc, "//c:stockChart/c:ser[4]/c:val/c:numRef/c:f"));
    assertEquals("Sheet1!$F$2:$F$3", eval(doc, "//c:barChart/c:ser/c:val/c:numRef/c:f"));
    assertEquals("1", eval(doc, "count(//c:stockChart/c:upDownBars)"));
  }
}
