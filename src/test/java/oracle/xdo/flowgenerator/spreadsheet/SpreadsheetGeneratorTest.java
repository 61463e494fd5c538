/*
 * Drives SpreadsheetGenerator through the FlowGenerator calls into an in-memory XLSX and reads it
 * back into a Book. A Book holds the sheet names in order, each sheet's cells by reference with
 * shared strings resolved, the merged ranges, and each valued cell's numFmtId. The tests check
 * that the header repeats on each sheet, that page breaks start named sheets, where cells land in
 * columns and rows, spans and merges, the xlsx-keep-values-in-same-column property, nested tables,
 * formatted-number markup, and the rows an image takes.
 */
package oracle.xdo.flowgenerator.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.FlowGenBorder;
import oracle.xdo.flowgenerator.ListItem;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.PageInfo;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.RowAttribute;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.chunks.Image;
import oracle.xdo.flowgenerator.chunks.Text;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SpreadsheetGeneratorTest {

  /**
   * One plain font is shared by every paragraph that para builds.
   */
  private static final Font FONT = new Font("Arial", Font.NORMAL, 10f, 0);

  private static Paragraph para(String s) {
    Paragraph p = new Paragraph();
    p.addChunk(new Text(s, FONT));
    return p;
  }

  /**
   * The cell gets one paragraph per string, in order. Two strings give two sheet rows, as with B1
   * and B2 in the row-span test.
   */
  private static void cell(SpreadsheetGenerator g, CellAttribute ca, String... paras) {
    g.startCell(ca);
    for (String s : paras)
      g.addParagraph(para(s));
    g.endCell();
  }

  /** The written workbook: per sheet name, its cells (reference to text) and merged ranges. */
  private static final class Book {
    /**
     * Sheet names are kept in workbook.xml order.
     */
    List<String> mSheets = new ArrayList<String>();
    /**
     * Cells are keyed by sheet name and held in a TreeMap, so toString sorts them by reference as
     * text. For example, A10 would sort before A2, so the tests keep to single-digit rows.
     */
    Map<String, Map<String, String>> mCells = new HashMap<String, Map<String, String>>();
    Map<String, List<String>> mMerges = new HashMap<String, List<String>>();
    /**
     * Keys are "sheet!ref", for example "Sales!C3".
     */
    Map<String, String> mNumFmt = new HashMap<String, String>();
  }

  private static Document dom(byte[] b) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(b));
  }

  /**
   * Every workbook read here must contain the shared strings, styles and workbook parts. A missing
   * part would be parsed from null.
   */
  private static Book read(byte[] xlsx) throws Exception {
    Map<String, byte[]> parts = new HashMap<String, byte[]>();
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(xlsx));
    for (ZipEntry e; (e = in.getNextEntry()) != null; )
      parts.put(e.getName(), in.readAllBytes());
    List<String> strings = new ArrayList<String>();
    // getTextContent joins all text under an si, so a string made of several runs reads as one.
    NodeList si = dom(parts.get("xl/sharedStrings.xml")).getElementsByTagName("si");
    for (int i = 0; i < si.getLength(); i++)
      strings.add(si.item(i).getTextContent());
    // A cell's s attribute is an index into the xf list of the first cellXfs element.
    NodeList xfs = ((Element) dom(parts.get("xl/styles.xml")).getElementsByTagName("cellXfs")
                    .item(0)).getElementsByTagName("xf");
    Book book = new Book();
    NodeList sheets = dom(parts.get("xl/workbook.xml")).getElementsByTagName("sheet");
    for (int s = 0; s < sheets.getLength(); s++) {
      String name = ((Element) sheets.item(s)).getAttribute("name");
      book.mSheets.add(name);
      // The sheet at position s in workbook.xml is read from part sheet(s+1).xml.
      Document sheet = dom(parts.get("xl/worksheets/sheet" + (s + 1) + ".xml"));
      Map<String, String> cells = new TreeMap<String, String>();
      NodeList cs = sheet.getElementsByTagName("c");
      for (int i = 0; i < cs.getLength(); i++) {
        Element c = (Element) cs.item(i);
        NodeList v = c.getElementsByTagName("v");
        // Cells without a v element are skipped, such as covered cells of a merge. Only cells with
        // values reach the map.
        if (v.getLength() == 0)
          continue;
        String val = v.item(0).getTextContent();
        cells.put(c.getAttribute("r"),
                  "s".equals(c.getAttribute("t")) ? strings.get(Integer.parseInt(val)) : val);
        // Every cell with a value must carry an s attribute. An absent one reads as "", which
        // parseInt rejects.
        Element xf = (Element) xfs.item(Integer.parseInt(c.getAttribute("s")));
        book.mNumFmt.put(name + "!" + c.getAttribute("r"), xf.getAttribute("numFmtId"));
      }
      book.mCells.put(name, cells);
      List<String> merges = new ArrayList<String>();
      NodeList mc = sheet.getElementsByTagName("mergeCell");
      for (int i = 0; i < mc.getLength(); i++)
        merges.add(((Element) mc.item(i)).getAttribute("ref"));
      book.mMerges.put(name, merges);
    }
    return book;
  }

  /**
   * Job: flow content written through the FlowGenerator API becomes an XLSX workbook: the header
   * on top of every sheet, a page break starting a new named sheet, table cells in their own
   * columns, a merged heading, and a typed number cell with its format.
   */
  @Test
  public void writesWorkbookFromFlow() throws Exception {
    SpreadsheetGenerator g = new SpreadsheetGenerator();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    g.open(out);
    PageInfo page = new PageInfo();
    g.setPageInfo(page);
    // The header is set up before the first page, and its "Report" becomes A1 of every sheet. The
    // body then starts in row 2.
    g.startHeader();
    g.addParagraph(para("Report"));
    g.endHeader();
    g.newPage(page);
    // The name applies to the sheet just started by newPage.
    g.newSheetName("Sales");
    TableAttribute ta = new TableAttribute();
    ta.setColumnWidth(100f);
    ta.setColumnWidth(120f);
    ta.setColumnWidth(80f);
    g.startTable(ta);
    g.startRow(new RowAttribute(15f));
    // Column 1 spanning two columns gives the merge A2:B2, and "Amount" at column 3 lands in C2.
    cell(g, new CellAttribute(1, 2, 1), "Name and city");
    cell(g, new CellAttribute(3, 1, 1), "Amount");
    g.endRow();
    g.startRow();
    cell(g, new CellAttribute(1, 1, 1), "Smith");
    cell(g, new CellAttribute(2, 1, 1), "Oslo");
    // The markup holds the value 1234.5, the format #,##0.00 and the text 1,234.50. The whole cell
    // must become the number 1234.5 with that format.
    cell(g, new CellAttribute(3, 1, 1), "[@?(N|1234.5|#,##0.00|M|1,234.50|)?]");
    g.endRow();
    g.endTable();
    // This break starts the second sheet. The header repeats in its A1, so its paragraph goes to
    // A2.
    g.newPage();
    g.newSheetName("Notes");
    g.addParagraph(para("second sheet"));
    g.close();
    // A null result means the generator recorded no errors.
    assertNull(g.getErrors());

    Book book = read(out.toByteArray());
    assertEquals("[Sales, Notes]", book.mSheets.toString());
    Map<String, String> sales = book.mCells.get("Sales");
    assertEquals("Report", sales.get("A1"));
    assertEquals("Name and city", sales.get("A2"));
    assertEquals("Amount", sales.get("C2"));
    assertEquals("Smith", sales.get("A3"));
    assertEquals("Oslo", sales.get("B3"));
    assertEquals(1234.5, Double.parseDouble(sales.get("C3")), 0);
    assertEquals("4", book.mNumFmt.get("Sales!C3")); // #,##0.00
    assertTrue(book.mMerges.get("Sales").toString(), book.mMerges.get("Sales").contains("A2:B2"));
    // Only A1 and A2 hold values on the second sheet.
    assertEquals("{A1=Report, A2=second sheet}", book.mCells.get("Notes").toString());
  }

  /**
   * Writes a heading, an indented list item, and a two-column table of 101 and 99 points into one
   * sheet. The only difference between calls is the keep-values-in-same-column flag.
   */
  private static Book listAndTable(boolean keepValuesInSameColumn) throws Exception {
    SpreadsheetGenerator g = new SpreadsheetGenerator();
    Properties props = new Properties();
    props.setProperty("xlsx-keep-values-in-same-column", String.valueOf(keepValuesInSameColumn));
    g.setProperties(props);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    g.open(out);
    g.newPage(new PageInfo());
    g.addParagraph(para("heading"));
    oracle.xdo.flowgenerator.List list = new oracle.xdo.flowgenerator.List();
    ListItem item = new ListItem(0, -1, 18f, -18f);
    item.addParagraph(para("item"));
    list.addListItem(item);
    g.addList(list);
    TableAttribute ta = new TableAttribute();
    // The unequal widths put the table's inner edge at 101pt. By default the list item's edge
    // inside that first column splits it into sheet columns A and B.
    ta.setColumnWidth(101f);
    ta.setColumnWidth(99f);
    g.startTable(ta);
    g.startRow();
    cell(g, new CellAttribute(1, 1, 1), "a");
    cell(g, new CellAttribute(2, 1, 1), "b");
    g.endRow();
    g.endTable();
    g.close();
    return read(out.toByteArray());
  }

  /**
   * By default every content edge is a column edge, so indented list items get a column of
   * their own and a table column spreads over the columns it covers; with
   * xlsx-keep-values-in-same-column the values that start near the same place share one column
   * and table cells are not merged.
   */
  @Test
  public void keepValuesInSameColumnAvoidsIndentColumns() throws Exception {
    Book merged = listAndTable(false);
    // By default the item gets column B of its own, "a" spans A3:B3, and "b" moves to C3.
    assertEquals("{A1=heading, A3=a, B2=item, C3=b}", merged.mCells.get("Sheet1").toString());
    assertTrue(merged.mMerges.get("Sheet1").contains("A3:B3"));

    Book kept = listAndTable(true);
    // With the flag set, the item shares column A with the heading and "a", "b" sits in B3, and no
    // merge touches row 3.
    assertEquals("{A1=heading, A2=item, A3=a, B3=b}", kept.mCells.get("Sheet1").toString());
    assertTrue(kept.mMerges.toString(), !kept.mMerges.get("Sheet1").toString().contains("A3"));
  }

  /**
   * A cell spanning rows covers all sheet rows of the rows it spans, including the extra row a
   * two-paragraph cell adds; a table nested in a cell gets its own columns; content after the
   * table starts below it.
   */
  @Test
  public void rowSpanCoversEveryRowItSpans() throws Exception {
    SpreadsheetGenerator g = new SpreadsheetGenerator();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    g.open(out);
    g.newPage(new PageInfo());
    TableAttribute ta = new TableAttribute();
    ta.setColumnWidth(100f);
    ta.setColumnWidth(100f);
    g.startTable(ta);
    g.startRow();
    // Column 1 spans three table rows. The border is set but not checked.
    CellAttribute tall = new CellAttribute(1, 1, 3);
    tall.setBorder(FlowGenBorder.START, FlowGenBorder.BORDER_SOLID, 1f, 0);
    cell(g, tall, "tall");
    // Two paragraphs make table row 1 take sheet rows 1 and 2.
    cell(g, new CellAttribute(2, 1, 1), "r1", "r1b");
    g.endRow();
    g.startRow();
    cell(g, new CellAttribute(2, 1, 1), "r2");
    g.endRow();
    g.startRow();
    g.startCell(new CellAttribute(2, 1, 1));
    TableAttribute inner = new TableAttribute();
    inner.setColumnWidth(50f);
    inner.setColumnWidth(50f);
    // The inner table's 50-point edge splits outer column 2 into sheet columns B and C, so i1 goes
    // to B4 and i2 to C4.
    g.startTable(inner);
    g.startRow();
    cell(g, new CellAttribute(1, 1, 1), "i1");
    cell(g, new CellAttribute(2, 1, 1), "i2");
    g.endRow();
    g.endTable();
    g.endCell();
    g.endRow();
    g.endTable();
    g.addParagraph(para("end"));
    g.close();

    Book book = read(out.toByteArray());
    Map<String, String> cells = book.mCells.get("Sheet1");
    assertEquals("{A1=tall, A5=end, B1=r1, B2=r1b, B3=r2, B4=i1, C4=i2}", cells.toString());
    // The three spanned table rows fill sheet rows 1 to 4: two rows for row 1, then one each for
    // r2 and the nested table. That gives the merge A1:A4, and "end" lands in A5.
    assertTrue(book.mMerges.toString(), book.mMerges.get("Sheet1").contains("A1:A4"));
  }

  /**
   * A single character after the last formatted expression stays in the cell text, and text
   * after an image starts below the rows the image covers.
   */
  @Test
  public void keepsLastCharacterAndRowsOfImage() throws Exception {
    SpreadsheetGenerator g = new SpreadsheetGenerator();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    g.open(out);
    g.newPage(new PageInfo());
    // A single character after the last expression must stay. Here "%" gives "1,234.50%", and in
    // the next paragraph "!" gives "Sum 1,234.50!".
    g.addParagraph(para("[@?(N|1234.5|#,##0.00|M|1,234.50|)?]%"));
    g.addParagraph(para("Sum [@?(N|1234.5|#,##0.00|M|1,234.50|)?]!"));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
    Paragraph p = new Paragraph();
    // The image is 40 by 45 points in row 3. The text after it in the same paragraph lands in A6,
    // below the rows 3 to 5 that the image covers.
    p.addChunk(new Image(png.toByteArray(), 40f, 45f, null, null, null));
    p.addChunk(new Text("after", FONT));
    g.addParagraph(p);
    g.close();

    Map<String, String> cells = read(out.toByteArray()).mCells.get("Sheet1");
    assertEquals("{A1=1,234.50%, A2=Sum 1,234.50!, A6=after}", cells.toString());
  }
}
