/*
 * Renders small PDFs from XSL-FO, writes a book description in the xdobb namespace whose items
 * point at them and at a contents stylesheet, and runs TOCProcessor on it. The processor writes an
 * annotated copy of the description and a rendered contents PDF. The tests read page numbers,
 * labels, page counts and levels back from the copy's items. They check the rendered list with
 * pdftotext and pdfinfo, that the configured temp folder is left empty, and how a volume break
 * changes numbering.
 */
package oracle.xdo.template.pdf.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.FOProcessorTest;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

public class TOCProcessorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each page holds one block reading "name page i"; the file is named after name in the temporary
   * root, so the test knows its path.
   */
  private File pdfOfPages(String name, int pages) throws Exception
  {
    StringBuilder fo = new StringBuilder("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
      + "<fo:layout-master-set><fo:simple-page-master master-name='p' page-width='300pt' page-height='300pt'>"
      + "<fo:region-body margin='20pt'/></fo:simple-page-master></fo:layout-master-set>"
      + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>");
    // Only blocks after the first start a new page, so the PDF has exactly pages pages.
    for (int i = 1; i <= pages; i++)
      fo.append("<fo:block" + (i > 1 ? " break-before='page'" : "") + ">" + name + " page " + i + "</fo:block>");
    fo.append("</fo:flow></fo:page-sequence></fo:root>");
    File pdf = new File(tmp.getRoot(), name + ".pdf");
    Files.write(pdf.toPath(), FOProcessorTest.generate(fo.toString(), FOProcessor.FORMAT_PDF));
    return pdf;
  }

  /** A contents stylesheet: one page holding itemBlock for each xdobb:item. */
  private File tocStylesheet(String name, String itemBlock) throws Exception
  {
    // The // selection visits nested items too, in document order, so a chapter and its section
    // both get a line in the single flow.
    File xsl = tmp.newFile(name);
    // The xdobb prefix is bound to the book namespace so itemBlock can select xdobb:title and
    // xdobb:page-label.
    Files.write(xsl.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
      + " xmlns:fo='http://www.w3.org/1999/XSL/Format' xmlns:xdobb='" + TOCUtil.XDOBB_NAMESPACE + "'>"
      + "<xsl:template match='/'><fo:root><fo:layout-master-set><fo:simple-page-master master-name='p'"
      + " page-width='300pt' page-height='300pt'><fo:region-body margin='20pt'/></fo:simple-page-master>"
      + "</fo:layout-master-set><fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
      + "<xsl:for-each select='//xdobb:item'>" + itemBlock + "</xsl:for-each>"
      + "</fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
    return xsl;
  }

  private static String run(String... cmd) throws Exception
  {
    // stderr is merged into stdout so tool errors end up in assertion messages; all output is read
    // before waitFor so a full pipe cannot stall the child.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    return out;
  }

  /** The table of contents of a chapter (2 pages) and a section in it (3 pages) after a one-page contents list. */
  @Test
  public void numbersItemsAndRendersTheContents() throws Exception
  {
    File a = pdfOfPages("Intro", 2), b = pdfOfPages("Body", 3);
    File xsl = tocStylesheet("toc.xsl", "<fo:block><fo:basic-link external-destination='http://localhost/'>"
      + "<xsl:value-of select='xdobb:title'/> .. p<xsl:value-of select='xdobb:page-label'/>"
      + "<fo:page-number-citation ref-id='x'/></fo:basic-link></fo:block>");
    File xml = tmp.newFile("toc.xml");
    // The book uses xdobb as its default namespace. Body is nested inside Introduction, which
    // makes it a level 2 item.
    Files.write(xml.toPath(), ("<book xmlns='" + TOCUtil.XDOBB_NAMESPACE + "'><outline>"
      + "<toc-template>" + xsl + "</toc-template>"
      + "<item><title>Introduction</title><content>" + a + "</content>"
      + "<item><title>Body</title><content>" + b + "</content></item></item>"
      + "</outline></book>").getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "out.xml"), pdf = new File(tmp.getRoot(), "toc.pdf");
    File work = tmp.newFolder("work");

    TOCProcessor toc = new TOCProcessor(xml.getPath(), out.getPath(), pdf.getPath());
    java.util.Properties config = new java.util.Properties();
    // The temp folder is set to an empty work folder so the test can later check that nothing is
    // left behind.
    config.put("system-temp-dir", work.getPath());
    toc.setConfig(config);
    assertTrue(toc.process());

    XMLDocument doc = TOCUtil.createXMLDocument(out.getPath());
    NodeList items = doc.selectNodes("//xdobb:item", TOCUtil.getNSResolver());
    assertEquals(2, items.getLength());
    // Per item: page-number, page-label, pages, level. The contents list is page 1, so Intro
    // starts at page 2 with label 1 and spans 2 pages. Body starts at 2 + 2 = 4 with label 1 + 2 =
    // 3 and spans 3 pages.
    String[][] expected = { {"2", "1", "2", "1"}, {"4", "3", "3", "2"} };
    for (int i = 0; i < 2; i++)
    {
      oracle.xml.parser.v2.XMLElement item = (oracle.xml.parser.v2.XMLElement)items.item(i);
      assertEquals(expected[i][0], ((oracle.xml.parser.v2.XMLElement)item.selectSingleNode("xdobb:page-number", TOCUtil.getNSResolver())).getText());
      assertEquals(expected[i][1], ((oracle.xml.parser.v2.XMLElement)item.selectSingleNode("xdobb:page-label", TOCUtil.getNSResolver())).getText());
      assertEquals(expected[i][2], ((oracle.xml.parser.v2.XMLElement)item.selectSingleNode("xdobb:pages", TOCUtil.getNSResolver())).getText());
      assertEquals(expected[i][3], item.getAttribute("level"));
    }
    String text = run("pdftotext", pdf.getPath(), "-");
    // The title and page-label selected by the template must appear in the rendered contents text.
    assertTrue(text, text.contains("Introduction .. p1") && text.contains("Body .. p3"));
    // pdfinfo runs twice: once for the message and once for the one-page check.
    assertTrue(run("pdfinfo", pdf.getPath()), run("pdfinfo", pdf.getPath()).matches("(?s).*Pages:\\s+1\n.*"));
    // The processor must have removed every temporary file it made in the configured folder.
    assertEquals(0, work.list().length);
  }

  /** A page-number-citation inside the template's link shows the item's page label. */
  @Test
  public void citationsShowThePageLabels() throws Exception
  {
    File a = pdfOfPages("One", 1), b = pdfOfPages("Two", 2);
    File xsl = tocStylesheet("cite.xsl", "<fo:block><fo:basic-link internal-destination='x'>"
      + "<xsl:value-of select='xdobb:title'/> at <fo:page-number-citation ref-id='x'/></fo:basic-link></fo:block>");
    File xml = tmp.newFile("cite.xml");
    Files.write(xml.toPath(), ("<book xmlns='" + TOCUtil.XDOBB_NAMESPACE + "'><outline><toc-template>" + xsl
      + "</toc-template><item><title>One</title><content>" + a + "</content></item><item><title>Two</title>"
      + "<content>" + b + "</content></item></outline></book>").getBytes(StandardCharsets.UTF_8));
    File pdf = new File(tmp.getRoot(), "cite.pdf");

    // No configuration is set here, so the processor's default temp folder is used.
    assertTrue(new TOCProcessor(xml.getPath(), new File(tmp.getRoot(), "cite-out.xml").getPath(), pdf.getPath()).process());
    String text = run("pdftotext", pdf.getPath(), "-");
    // One fills 1 page, so Two's label is 2, and each citation prints that label.
    assertTrue(text, text.contains("One at 1") && text.contains("Two at 2"));
  }

  /** After a volume break the items start again after the one-page contents list. */
  @Test
  public void itemsAfterAVolumeBreakFollowTheContents() throws Exception
  {
    File a = pdfOfPages("First", 1), b = pdfOfPages("Second", 2);
    File xsl = tocStylesheet("vol.xsl", "<fo:block><fo:basic-link external-destination='http://localhost/'>"
      + "<xsl:value-of select='xdobb:title'/></fo:basic-link></fo:block>");
    File xml = tmp.newFile("vol.xml");
    // The break between the items names the second volume's file.
    Files.write(xml.toPath(), ("<book xmlns='" + TOCUtil.XDOBB_NAMESPACE + "'><outline><toc-template>" + xsl
      + "</toc-template><item><title>First</title><content>" + a + "</content></item>"
      + "<volume-break><filename>vol2.pdf</filename></volume-break>"
      + "<item><title>Second</title><content>" + b + "</content></item></outline></book>").getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "vol-out.xml");

    assertTrue(new TOCProcessor(xml.getPath(), out.getPath(), new File(tmp.getRoot(), "vol.pdf").getPath()).process());
    NodeList numbers = TOCUtil.createXMLDocument(out.getPath()).selectNodes("//xdobb:item/xdobb:page-number",
                                                                            TOCUtil.getNSResolver());
    // First sits after the one-page contents at page 2. Second also gets 2, so numbering restarts
    // with the new volume's own contents page.
    assertEquals("2", ((oracle.xml.parser.v2.XMLElement)numbers.item(0)).getText());
    assertEquals("2", ((oracle.xml.parser.v2.XMLElement)numbers.item(1)).getText());
  }
}
