/*
 * Drives ODTGenerator through the FlowGenerator calls (open, header, pages, paragraphs, lists,
 * tables, close) into a byte array. It then unzips the package and queries content.xml, styles.xml
 * and the manifest with a namespace-aware DOM and XPath. unzip keeps every part and records the
 * entry order, xpath maps the prefixes to OpenDocument namespaces, eval returns string results,
 * and names lists element names. The three tests cover a whole document, the column layout of
 * tables, and an image used as a list label.
 */
package oracle.xdo.flowgenerator.odt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.List;
import oracle.xdo.flowgenerator.ListItem;
import oracle.xdo.flowgenerator.ListStyleManager;
import oracle.xdo.flowgenerator.PageInfo;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.chunks.PageNumber;
import oracle.xdo.flowgenerator.chunks.Text;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ODTGeneratorTest {

  /**
   * The folder holds the PNG file that the image-label test points its Image at.
   */
  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  private static Paragraph para(String s, Font f) {
    Paragraph p = new Paragraph();
    p.addChunk(new Text(s, f));
    return p;
  }

  /**
   * Entries are read fully in zip order. order gets each name, followed by "(stored)" if the entry
   * is not compressed, and then a space. For example, a correct package begins "mimetype(stored)
   * ".
   */
  private static Map<String, byte[]> unzip(byte[] odt, StringBuilder order) throws Exception {
    Map<String, byte[]> parts = new HashMap<String, byte[]>();
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(odt));
    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
      order.append(e.getName()).append(e.getMethod() == ZipEntry.STORED ? "(stored)" : "")
        .append(' ');
      parts.put(e.getName(), in.readAllBytes());
    }
    return parts;
  }

  /**
   * Namespace awareness is needed for the prefixed XPath steps to match. Without it the elements
   * carry no namespace URIs.
   */
  private static Document dom(byte[] xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  private static XPath xpath() {
    XPath xp = XPathFactory.newInstance().newXPath();
    // xlink and fo have their own URIs. Every other prefix is built by pattern; for example,
    // "table" maps to urn:oasis:names:tc:opendocument:xmlns:table:1.0.
    xp.setNamespaceContext(new NamespaceContext() {
        public String getNamespaceURI(String prefix) {
          if (prefix.equals("xlink"))
            return "http://www.w3.org/1999/xlink";
          if (prefix.equals("fo"))
            return "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0";
          return "urn:oasis:names:tc:opendocument:xmlns:" + prefix + ":1.0";
        }

        public String getPrefix(String uri) {
          return null;
        }

        public Iterator getPrefixes(String uri) {
          return null;
        }
      });
    return xp;
  }

  /**
   * evaluate returns the string value of the expression. A count() comes back as text such as "3",
   * and a path that finds nothing gives "".
   */
  private static String eval(XPath xp, Object doc, String expr) throws Exception {
    return xp.evaluate(expr, doc);
  }

  /**
   * Job: a document written through the FlowGenerator API is an OpenDocument text package whose
   * content, header, page layout, list numbering and page break are where a reader looks.
   */
  @Test
  public void writesOpenDocumentText() throws Exception {
    // This is a one-level list template with decimal numbers and a "." suffix.
    ListStyleManager lsm = new ListStyleManager();
    Hashtable decimal = new Hashtable();
    decimal.put(ListStyleManager.KEY_FORMAT, ListStyleManager.FORMAT_DECIMAL);
    decimal.put(ListStyleManager.KEY_SUFFIX, ".");
    Vector levels = new Vector();
    levels.add(decimal);
    // List ID 3 is bound to the template, and the ListItem below uses that same ID 3.
    lsm.addList(3, lsm.addTemplate(levels));

    ODTGenerator gen = new ODTGenerator();
    gen.setListStyles(lsm);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    gen.open(out);
    Font f = gen.getFont("sans-serif", Font.BOLD, 11f, 0xff0000);
    gen.startHeader();
    Paragraph h = para("Page ", f);
    h.addChunk(new PageNumber(f));
    gen.addParagraph(h);
    gen.endHeader();
    // Only the 595-point width is checked, and it appears as page-width "595.0pt".
    gen.newPage(new PageInfo(595f, 842f, 72f, 72f, 54f, 54f, 30f, 30f));
    // The ampersand and angle brackets must be escaped in the XML. Of the two spaces, the second
    // becomes one text:s element.
    gen.addParagraph(para("Fish & <chips>  x", f));
    List list = new List();
    ListItem item = new ListItem(0, 3, 36f, -18f);
    item.addParagraph(para("first", null));
    list.addListItem(item);
    gen.addList(list);
    // newPage without a PageInfo puts a page break only before the next paragraph.
    gen.newPage();
    gen.addParagraph(para("after break", null));
    gen.close();

    StringBuilder order = new StringBuilder();
    Map<String, byte[]> parts = unzip(out.toByteArray(), order);
    // An OpenDocument package must begin with an uncompressed mimetype entry.
    assertTrue(order.toString(), order.toString().startsWith("mimetype(stored) "));
    assertEquals("application/vnd.oasis.opendocument.text", new String(parts.get("mimetype")));
    assertNotNull(parts.get("META-INF/manifest.xml"));

    XPath xp = xpath();
    Document content = dom(parts.get("content.xml"));
    Document styles = dom(parts.get("styles.xml"));
    Node body = (Node) xp.evaluate("//office:text", content, XPathConstants.NODE);
    // The span's string value skips the empty text:s element, so its first 14 characters are
    // exactly "Fish & <chips>".
    assertEquals("Fish & <chips>", eval(xp, body, "text:p[1]/text:span").substring(0, 14));
    assertEquals("1", eval(xp, body, "count(text:p[1]/text:span/text:s)"));
    // The span's automatic style in content.xml must carry the bold weight and the color 0xff0000,
    // written as "#ff0000".
    String spanStyle = eval(xp, body, "text:p[1]/text:span/@text:style-name");
    assertEquals("bold", eval(xp, content, "//style:style[@style:name='" + spanStyle +
                                            "']/style:text-properties/@fo:font-weight"));
    assertEquals("#ff0000", eval(xp, content, "//style:style[@style:name='" + spanStyle +
                                               "']/style:text-properties/@fo:color"));

    // the first paragraph starts the page layout given by newPage(PageInfo)
    String pStyle = eval(xp, body, "text:p[1]/@text:style-name");
    // The page width is found through a chain of lookups. The paragraph style names a master page,
    // the master page in styles.xml names a page layout, and the layout holds the width.
    String master = eval(xp, content, "//style:style[@style:name='" + pStyle +
                                      "']/@style:master-page-name");
    String layout = eval(xp, styles, "//style:master-page[@style:name='" + master +
                                     "']/@style:page-layout-name");
    assertEquals("595.0pt",
                 eval(xp, styles, "//style:page-layout[@style:name='" + layout +
                                  "']/style:page-layout-properties/@fo:page-width"));
    // The header's string value is "Page " plus the page-number field's text, "1".
    assertEquals("Page 1", eval(xp, styles, "//style:master-page[@style:name='" + master +
                                            "']/style:header/text:p"));

    // the list is numbered "1." by its list ID's template
    String lStyle = eval(xp, body, "text:list/@text:style-name");
    assertEquals("first", eval(xp, body, "text:list/text:list-item/text:p"));
    // The "." suffix comes from the template that was bound to list ID 3.
    assertEquals(".", eval(xp, content, "//text:list-style[@style:name='" + lStyle +
                                        "']/text:list-level-style-number/@style:num-suffix"));

    // newPage() breaks before the next paragraph only
    String p2Style = eval(xp, body, "text:p[2]/@text:style-name");
    // The list is not a text:p, so the paragraph after the break is p[2].
    assertEquals("after break", eval(xp, body, "text:p[2]"));
    assertEquals("page", eval(xp, content, "//style:style[@style:name='" + p2Style +
                                           "']/style:paragraph-properties/@fo:break-before"));
  }

  /**
   * Every table row holds one position per column: cells spanning columns or rows are followed
   * by covered cells (also in the rows below), skipped columns get empty cells, and a table
   * started inside a cell is nested in that cell.
   */
  @Test
  public void tableRowsHoldEveryColumn() throws Exception {
    ODTGenerator gen = new ODTGenerator();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    gen.open(out);
    // The table has three columns, each 100 points wide.
    TableAttribute ta = new TableAttribute();
    ta.setColumnWidth(100f);
    ta.setColumnWidth(100f);
    ta.setColumnWidth(100f);
    gen.startTable(ta);
    gen.startRow();
    // Judging by the assertions, the arguments are a 1-based start column, a column span and a row
    // span. This cell spans columns 1 and 2, so a covered cell follows it.
    gen.startCell(new CellAttribute(1, 2, 1));
    gen.addParagraph(para("wide", null));
    gen.endCell();
    // This cell starts at column 3 and spans two rows, so row 2 gets a covered cell in column 3.
    gen.startCell(new CellAttribute(3, 1, 2));
    gen.addParagraph(para("tall", null));
    gen.endCell();
    gen.endRow();
    gen.startRow();
    // Row 2 starts at column 2, so column 1 is filled with an empty cell. That gives the expected
    // order: cell, cell, covered.
    gen.startCell(new CellAttribute(2, 1, 1));
    TableAttribute inner = new TableAttribute();
    inner.setColumnWidth(50f);
    // Starting a table while a cell is open nests the new table inside that cell.
    gen.startTable(inner);
    gen.startRow();
    gen.startCell(new CellAttribute(1, 1, 1));
    gen.addParagraph(para("inner", null));
    gen.endCell();
    gen.endRow();
    gen.endTable();
    gen.endCell();
    gen.endRow();
    gen.endTable();
    gen.addParagraph(para("after", null));
    gen.close();

    Map<String, byte[]> parts = unzip(out.toByteArray(), new StringBuilder());
    XPath xp = xpath();
    Node body = (Node) xp.evaluate("//office:text", dom(parts.get("content.xml")),
                                   XPathConstants.NODE);
    assertEquals("3", eval(xp, body, "count(table:table/table:table-column)"));
    assertEquals("2", eval(xp, body, "table:table/table:table-row[1]/table:table-cell[1]" +
                                     "/@table:number-columns-spanned"));
    assertEquals("covered-table-cell table-cell ",
                 names(xp, body, "table:table/table:table-row[1]/*[position()>1]"));
    assertEquals("table-cell table-cell covered-table-cell ",
                 names(xp, body, "table:table/table:table-row[2]/*"));
    // The nested table is in table-cell[2] because the empty cell added for column 1 comes first.
    assertEquals("inner", eval(xp, body, "table:table/table:table-row[2]/table:table-cell[2]" +
                                         "/table:table/table:table-row/table:table-cell/text:p"));
    // "after" is the only paragraph directly in the body, which shows that endTable went back to
    // the body flow.
    assertEquals("after", eval(xp, body, "text:p"));
  }

  /**
   * An image made the label of a list level is stored in the package and named by that level
   * of the list style, at its size in points.
   */
  @Test
  public void imageLevelLabelIsStored() throws Exception {
    final File png = mTmp.newFile("dot.png");
    // The 24 by 12 pixel PNG sits on disk, and the Image below returns its path as its URI.
    ImageIO.write(new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB), "png", png);
    // The single level starts empty, and addListImage below fills it in. The template just added
    // is expected at index 0.
    Hashtable level = new Hashtable();
    Vector levels = new Vector();
    levels.add(level);
    ListStyleManager lsm = new ListStyleManager();
    lsm.addList(5, lsm.addTemplate(levels));
    lsm.addListImage(new oracle.xdo.generator.Image() {
        public String getURI() { return png.getPath(); }
        public int getWidth() { return 24; }
        public int getHeight() { return 12; }
        public int getXResolution() { return 0; }
        public int getYResolution() { return 0; }
        public int getType() { return 0; }
        public String getName() { return "dot"; }
      }, "dot", (Hashtable) lsm.getListLevelStylesForTemplate(0).get(0));

    ODTGenerator gen = new ODTGenerator();
    gen.setListStyles(lsm);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    gen.open(out);
    List list = new List();
    ListItem item = new ListItem(0, 5, 36f, -18f);
    item.addParagraph(para("pictured", null));
    list.addListItem(item);
    gen.addList(list);
    gen.close();

    Map<String, byte[]> parts = unzip(out.toByteArray(), new StringBuilder());
    XPath xp = xpath();
    Document content = dom(parts.get("content.xml"));
    // The href must name a part that exists in the zip and is listed in the manifest.
    String href = eval(xp, content, "//text:list-level-style-image[@text:level='1']/@xlink:href");
    assertTrue(href, parts.containsKey(href));
    // 18pt is 24 pixels at 96 per inch: 24 × 72 / 96.
    assertEquals("18pt", eval(xp, content, "//text:list-level-style-image" +
                                          "/style:list-level-properties/@fo:width"));
    assertTrue(new String(parts.get("META-INF/manifest.xml"), "UTF-8").contains(href));
  }

  /**
   * Returns each matched node's local name followed by a space, for example "table-cell
   * covered-table-cell ". The expected strings include that trailing space.
   */
  private static String names(XPath xp, Node ctx, String expr) throws Exception {
    org.w3c.dom.NodeList nl = (org.w3c.dom.NodeList) xp.evaluate(expr, ctx,
                                                                   XPathConstants.NODESET);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < nl.getLength(); i++)
      sb.append(nl.item(i).getLocalName()).append(' ');
    return sb.toString();
  }
}
