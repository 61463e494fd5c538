/*
 * Converts small HTML pages into XSL-FO with HTML2FOProcessor, then checks the result by parsing
 * the FO file and looking up elements in the XSL-FO namespace. The pages are written to a JUnit
 * temporary folder or served by a local HTTP server. Each test follows the same order: give the
 * processor its input, set the output, optionally add configuration, call process, then parse the
 * output. The helpers share only the temporary folder, which is the base that relative stylesheet,
 * image and base references resolve against. Assertions cover CSS cascading and comment handling,
 * lists, tables, links, images, page configuration and character sets.
 */
package oracle.xdo.template.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HTML2FOProcessorTest
{
  /**
   * JUnit creates a fresh folder before each test and deletes it afterwards, so the tests cannot
   * see each other's files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The page uses the &amp; and &copy; entities, a linked s.css next to the page, an embedded
   * class rule, and an ordered list starting at 3 with unclosed li tags. It also has a bullet
   * list, a bordered table, one external and one fragment link, an unclosed br and an image.
   */
  private static final String PAGE =
    "<html><head><title>T &amp; C</title><link rel=\"stylesheet\" type=\"text/css\" href=\"s.css\">"
    + "<style>p.note { color: red }</style></head><body>\n"
    + "<h1>Heading</h1>\n<p class=\"note\">Plain <b>bold</b> <i>italic</i> &copy; text</p>\n"
    + "<ol start=\"3\"><li>three<li>four</ol>\n<ul><li>dot</li></ul>\n"
    + "<table border=\"1\"><tr><td>c1</td><td>c2</td></tr></table>\n"
    + "<p><a href=\"http://example.invalid/x\">link</a><a href=\"#top\">up</a><br><img src=\"i.png\" width=\"10\"></p>\n"
    + "</body></html>";

  /**
   * The output path is set before process, and props is applied only when it is not null, so tests
   * without configuration pass null.
   */
  private Document convert(File html, File fo, Properties props) throws Exception
  {
    HTML2FOProcessor p = new HTML2FOProcessor(html);
    p.setOutput(fo.getPath());
    if (props != null) p.setConfig(props);
    p.process();
    return parse(fo);
  }

  private static Document parse(File fo) throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // getElementsByTagNameNS in fo finds nothing unless the parser is namespace aware.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(fo);
  }

  private static NodeList fo(Document doc, String name)
  {
    // Elements are matched by namespace and local name, so the prefix the processor writes does
    // not matter.
    return doc.getElementsByTagNameNS("http://www.w3.org/1999/XSL/Format", name);
  }

  private File write(String name, byte[] data) throws Exception
  {
    // A page and the stylesheet or image it names by a relative href land in one folder. A name
    // such as sub/s.css needs its folder created first.
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), data);
    return f;
  }

  @Test
  public void convertsPageWithStylesListsTableLinkAndImage() throws Exception
  {
    write("s.css", "h1 { font-size: 20pt }".getBytes(StandardCharsets.UTF_8));
    File html = write("page.html", PAGE.getBytes(StandardCharsets.UTF_8));
    Document doc = convert(html, new File(tmp.getRoot(), "page.fo"), null);

    assertEquals("T & C", fo(doc, "title").item(0).getTextContent());
    String text = doc.getDocumentElement().getTextContent();
    assertTrue(text.contains("Heading") && text.contains("\u00a9 text"));

    boolean big = false, red = false, bold = false, italic = false;
    NodeList blocks = fo(doc, "block");
    for (int i = 0; i < blocks.getLength(); i++) {
      Element b = (Element) blocks.item(i);
      // The h1 size comes only from the linked s.css, so a 20.0pt Heading block shows the external
      // sheet was read. Red comes from the embedded p.note rule and is expected as a hex colour.
      big |= b.getTextContent().equals("Heading") && b.getAttribute("font-size").equals("20.0pt");
      red |= b.getTextContent().startsWith("Plain") && b.getAttribute("color").equals("#ff0000");
    }
    NodeList inlines = fo(doc, "inline");
    for (int i = 0; i < inlines.getLength(); i++) {
      Element in = (Element) inlines.item(i);
      bold |= in.getTextContent().equals("bold") && in.getAttribute("font-weight").startsWith("bold");
      italic |= in.getTextContent().equals("italic") && in.getAttribute("font-style").equals("italic");
    }
    assertTrue("external stylesheet", big);
    assertTrue("class style", red);
    assertTrue(bold && italic);

    NodeList labels = fo(doc, "list-item-label");
    // There are three labels in document order: two for the ordered list and one for the bullet
    // list. The second li has no end tag but still gets its own item, numbered on from start=3 as
    // 4.
    assertEquals(3, labels.getLength());
    assertEquals("3.", labels.item(0).getTextContent());
    assertEquals("4.", labels.item(1).getTextContent());
    assertEquals("\u2022", labels.item(2).getTextContent());
    assertEquals(2, fo(doc, "table-cell").getLength());

    NodeList links = fo(doc, "basic-link");
    // The absolute href is wrapped in url(...) as an external destination, while #top becomes an
    // internal destination without the hash.
    assertEquals("url(http://example.invalid/x)", ((Element) links.item(0)).getAttribute("external-destination"));
    assertEquals("top", ((Element) links.item(1)).getAttribute("internal-destination"));
    String src = ((Element) fo(doc, "external-graphic").item(0)).getAttribute("src");
    // The relative image src is expected as an absolute path under the canonical temporary folder,
    // so the expected side is made canonical too.
    assertEquals(new File(tmp.getRoot().getCanonicalFile(), "i.png").getPath(), src);
  }

  @Test
  public void baseElementResolvesInsideTheDocumentFolder() throws Exception
  {
    // With the relative base sub/, both s.css and i.png are looked up in the sub folder, which
    // holds the stylesheet.
    tmp.newFolder("sub");
    write("sub/s.css", "p { color: red }".getBytes(StandardCharsets.UTF_8));
    String body = "<link rel=\"stylesheet\" type=\"text/css\" href=\"s.css\"></head><body><p>x<img src=\"i.png\"></p></body></html>";
    Document rel = convert(write("rel.html", ("<html><head><base href=\"sub/\">" + body).getBytes(StandardCharsets.UTF_8)),
                           new File(tmp.getRoot(), "rel.fo"), null);
    Element img = (Element) fo(rel, "external-graphic").item(0);
    // The red from sub/s.css lands on the block around the image, which shows the stylesheet was
    // found through the base.
    assertEquals("#ff0000", ((Element) img.getParentNode()).getAttribute("color"));
    assertEquals(new File(tmp.getRoot().getCanonicalFile(), "sub" + File.separator + "i.png").getPath(), img.getAttribute("src"));

    // With an absolute base pointing to another host, the image src still resolves inside the
    // document folder.
    Document abs = convert(write("abs.html", ("<html><head><base href=\"http://example.invalid/sub/\">" + body)
                           .getBytes(StandardCharsets.UTF_8)), new File(tmp.getRoot(), "abs.fo"), null);
    assertEquals(new File(tmp.getRoot().getCanonicalFile(), "i.png").getPath(),
                 ((Element) fo(abs, "external-graphic").item(0)).getAttribute("src"));
  }

  @Test
  public void rowGroupDrawsTheFrameOnlyAtTheTableEdges() throws Exception
  {
    // The table has border=1 with rules=none and three rows in one tbody, so the frame should
    // appear only on the outer edges.
    File html = write("g.html", ("<html><body><table border=\"1\" rules=\"none\"><tbody><tr><td>a</td></tr>"
      + "<tr><td>b</td></tr><tr><td>c</td></tr></tbody></table></body></html>").getBytes(StandardCharsets.UTF_8));
    NodeList cells = fo(convert(html, new File(tmp.getRoot(), "g.fo"), null), "table-cell");
    for (int i = 0; i < 3; i++) {
      Element cell = (Element) cells.item(i);
      // Only the first cell carries a top border and only the last a bottom border, so the middle
      // cell has neither.
      assertEquals(i == 0, cell.hasAttribute("border-top-width"));
      assertEquals(i == 2, cell.hasAttribute("border-bottom-width"));
    }
  }

  @Test
  public void commentsAndImportantFlagsKeepTheRulesAfterThem() throws Exception
  {
    // The sheet opens with a doubled-asterisk comment and hides a brace and an exclamation mark in
    // a comment between rules. The h1 rule and the p rule after them must still apply.
    write("c.css", "/** banner **/\nh1 { color: red !important }\n/* not { a rule ! */\np { color: blue }"
          .getBytes(StandardCharsets.UTF_8));
    // The embedded style sits inside HTML comment markers and has a comment holding a closing
    // brace inside the h2 block, so the green colour after it must survive.
    File html = write("c.html", ("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"c.css\">"
      + "<style><!--/** x **/ h2 { font-size: 112.5%; /* } */ color: green !important }--></style></head>"
      + "<body><h1>A</h1><h2>B</h2><p>C</p></body></html>").getBytes(StandardCharsets.UTF_8));
    Document doc = convert(html, new File(tmp.getRoot(), "c.fo"), null);
    String[] texts = { "A", "B", "C" };
    String[] colors = { "#ff0000", "#008000", "#0000ff" };
    NodeList blocks = fo(doc, "block");
    for (int k = 0; k < texts.length; k++) {
      Element found = null;
      for (int i = 0; i < blocks.getLength(); i++)
        if (blocks.item(i).getTextContent().equals(texts[k]))
          found = (Element) blocks.item(i);
      // The text doubles as the assertion message. found stays null, and this line throws, if no
      // block has exactly that text.
      assertEquals(texts[k], colors[k], found.getAttribute("color"));
      if (k == 1)
        assertEquals("13.5pt", found.getAttribute("font-size"));
    }
  }

  @Test
  public void unquotedUrlWithSchemeKeepsTheDeclaration() throws Exception
  {
    File html = write("u.html", "<p style=\"background-image: url(http://example.invalid/b.png)\">u</p>"
                      .getBytes(StandardCharsets.UTF_8));
    // The colon of the scheme inside an unquoted url(...) must not cut the declaration short. The
    // check reads the second fo:block in document order.
    Element block = (Element) fo(convert(html, new File(tmp.getRoot(), "u.fo"), null), "block").item(1);
    assertEquals("url(http://example.invalid/b.png)", block.getAttribute("background-image"));
  }

  @Test
  public void configFileAndPropertiesAreMerged() throws Exception
  {
    // The config file supplies A4 and the Properties add landscape. Both are set before process,
    // so both must take effect together.
    File cfg = write("cfg.xml", ("<config><property name=\"html2fo-page-size\">A4</property></config>")
                     .getBytes(StandardCharsets.UTF_8));
    File html = write("p.html", "<p>x</p>".getBytes(StandardCharsets.UTF_8));
    HTML2FOProcessor p = new HTML2FOProcessor(html);
    File out = new File(tmp.getRoot(), "p.fo");
    p.setOutput(out.getPath());
    p.setConfig(cfg.getPath());
    Properties props = new Properties();
    props.put("html2fo-page-orientation", "landscape");
    p.setConfig(props);
    p.process();
    Element master = (Element) fo(parse(out), "simple-page-master").item(0);
    // A4 is 21cm by 29.7cm, and landscape swaps the two, giving height 21cm and width 29.7cm.
    assertEquals("21cm", master.getAttribute("page-height"));
    assertEquals("29.7cm", master.getAttribute("page-width"));
  }

  @Test
  public void declaredCharsetRestartsParse() throws Exception
  {
    // é is written as a single ISO-8859-1 byte, so the text reads café only if the charset named
    // in the meta tag is used for decoding.
    byte[] page = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"></head><body><p>caf\u00e9</p></body></html>"
      .getBytes(StandardCharsets.ISO_8859_1);
    Document doc = convert(write("l1.html", page), new File(tmp.getRoot(), "l1.fo"), null);
    assertTrue(doc.getDocumentElement().getTextContent().contains("caf\u00e9"));
  }

  @Test
  public void readsPageAndStylesheetFromURL() throws Exception
  {
    // Port 0 on the loopback address lets the system pick a free port, which is read back below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // Any path ending in .css gets the blue rule and every other path gets the page. The page's
      // relative s.css resolves to /dir/s.css.
      byte[] body = ex.getRequestURI().getPath().endsWith(".css")
        ? "p { color: blue }".getBytes(StandardCharsets.UTF_8)
        : "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"s.css\"></head><body><p>web</p></body></html>".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    });
    server.start();
    try {
      int port = server.getAddress().getPort();
      HTML2FOProcessor p = new HTML2FOProcessor(new URL("http://127.0.0.1:" + port + "/dir/page.html"));
      File out = new File(tmp.getRoot(), "w.fo");
      // Here the output goes to a stream, which try-with-resources closes before the file is
      // parsed.
      try (FileOutputStream os = new FileOutputStream(out)) {
        p.setOutput(os);
        p.process();
      }
      Document doc = parse(out);
      Element block = (Element) fo(doc, "block").item(1);
      assertEquals("web", block.getTextContent());
      assertEquals("#0000ff", block.getAttribute("color"));
    } finally {
      // The server stops in finally, with no delay, so a failed assertion does not leave it
      // running.
      server.stop(0);
    }
  }
}
