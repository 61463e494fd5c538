package oracle.xdo.template;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * Runs FOProcessor over XML data with an XSL-FO stylesheet, or over FO documents with no template,
 * and checks the output in PDF, PDF/A, XLSX, ODT and HTML. PDF output is turned back into text
 * with the pdftotext program, zip-based formats are read entry by entry with the tags stripped,
 * and HTML is searched directly. One test uses qpdf to expand the PDF so its drawing operators can
 * be read. The tests therefore need those programs installed and several FO resource files beside
 * the class.
 */
public class FOProcessorTest
{
  /**
   * One A4 page sequence whose header prints "Page n of m", where m comes from the page of the
   * closing block with id end. The body holds the title, one line per order, a one-item list and a
   * closing block forced onto a new page.
   */
  static final String XSL =
    "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
    + " xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
    + "<xsl:template match='/'><fo:root>"
    + "<fo:layout-master-set><fo:simple-page-master master-name='A4' page-width='210mm' page-height='297mm' margin='20mm'>"
    + "<fo:region-body margin-top='15mm'/><fo:region-before extent='10mm'/></fo:simple-page-master></fo:layout-master-set>"
    + "<fo:page-sequence master-reference='A4'>"
    + "<fo:static-content flow-name='xsl-region-before'><fo:block>Page <fo:page-number/> of <fo:page-number-citation ref-id='end'/></fo:block></fo:static-content>"
    + "<fo:flow flow-name='xsl-region-body'>"
    + "<fo:block font-size='16pt' font-weight='bold' space-after='6pt'><xsl:value-of select='/orders/title'/></fo:block>"
    + "<xsl:for-each select='/orders/order'><fo:block>Order <xsl:value-of select='@id'/> for <fo:inline font-style='italic'><xsl:value-of select='customer'/></fo:inline></fo:block></xsl:for-each>"
    + "<fo:list-block><fo:list-item><fo:list-item-label end-indent='label-end()'><fo:block>*</fo:block></fo:list-item-label>"
    + "<fo:list-item-body start-indent='body-start()'><fo:block>Listed item</fo:block></fo:list-item-body></fo:list-item></fo:list-block>"
    + "<fo:block break-before='page' id='end'>Closing words</fo:block>"
    + "</fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";

  /**
   * Orders are numbered from 1, and order i has the customer "Customer i".
   */
  static byte[] data(int orders)
  {
    StringBuffer sb = new StringBuffer("<orders><title>Order Report</title>");
    for (int i = 1; i <= orders; i++)
      sb.append("<order id='").append(i).append("'><customer>Customer ").append(i).append("</customer></order>");
    return sb.append("</orders>").toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Applies the stylesheet to generated order data and returns the output bytes in the given
   * format.
   */
  static byte[] run(byte format, int orders) throws Exception
  {
    FOProcessor p = new FOProcessor();
    p.setData(new ByteArrayInputStream(data(orders)));
    p.setTemplate(new ByteArrayInputStream(XSL.getBytes(StandardCharsets.UTF_8)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.setOutputFormat(format);
    p.generate();
    return out.toByteArray();
  }

  /** The output of an FO document in the given format. */
  public static byte[] generate(String fo, byte format) throws Exception
  {
    // No template is set, so the data must itself be an FO document.
    FOProcessor p = new FOProcessor();
    p.setData(new ByteArrayInputStream(fo.getBytes(StandardCharsets.UTF_8)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.setOutputFormat(format);
    p.generate();
    return out.toByteArray();
  }

  static String pdfText(byte[] pdf) throws Exception
  {
    File f = File.createTempFile("fotest", ".pdf");
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(pdf); }
    // -layout keeps the horizontal spacing that tests below match with runs of spaces or dots. "-"
    // sends the text to standard output, which is read in full before waiting for the process.
    Process pr = new ProcessBuilder("pdftotext", "-layout", f.getPath(), "-").start();
    String text = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    pr.waitFor();
    f.delete();
    return text;
  }

  static String zipText(byte[] zip, String entry) throws Exception
  {
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
    // Returns the entry as text with all tags removed, or an empty string when no such entry
    // exists, which lets a test check that a part is missing.
    for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null;)
      if (e.getName().equals(entry))
        return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
    return "";
  }

  /** Chart XML in an instream object goes to the chart renderer; its SVG is drawn in the object's box. */
  @Test
  public void chartObjectIsDrawnInItsBox() throws Exception
  {
    // A clustered bar chart with one row and two data columns, placed in an object 300 by 200
    // points.
    String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='p' page-width='8.5in' page-height='11in'><fo:region-body margin='1in'/>"
      + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'><fo:flow flow-name='region-body'>"
      + "<fo:block><fo:instream-foreign-object content-type='application/dvt' width='300pt' height='200pt'>"
      + "<Graph graphType='BAR_VERT_CLUST'><LocalGridData colCount='2' rowCount='1'><RowLabels><Label>Sales</Label></RowLabels>"
      + "<ColLabels><Label>2023</Label><Label>2024</Label></ColLabels><DataValues><RowData><Cell>10</Cell><Cell>20</Cell>"
      + "</RowData></DataValues></LocalGridData></Graph></fo:instream-foreign-object></fo:block></fo:flow></fo:page-sequence></fo:root>";
    FOProcessor p = new FOProcessor();
    p.setData(new ByteArrayInputStream(fo.getBytes(StandardCharsets.UTF_8)));
    // The cast picks the String overload; with a null template, the data is taken as FO.
    p.setTemplate((String)null);
    File f = File.createTempFile("fochart", ".pdf");
    p.setOutput(f.getPath());
    p.setOutputFormat(FOProcessor.FORMAT_PDF);
    p.generate();
    // --qdf with object streams disabled writes the content streams uncompressed, so the drawing
    // operators can be searched. ISO-8859-1 maps each byte to exactly one character.
    Process pr = new ProcessBuilder("qpdf", "--qdf", "--object-streams=disable", f.getPath(), "-").start();
    String pdf = new String(pr.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    pr.waitFor();
    f.delete();
    // A 300 by 200 rectangle set as the clipping path, which confines the chart to the object's
    // width and height.
    assertTrue(pdf, pdf.contains(" 300 200 re W n"));
  }

  @Test
  public void flowFormatsGetTheSameText() throws Exception
  {
    byte[] book = run(FOProcessor.FORMAT_XLSX, 3);
    String xlsx = zipText(book, "xl/sharedStrings.xml");
    assertTrue(xlsx, xlsx.contains("Order Report") && xlsx.contains("Order 3 for Customer 3"));
    // header, footer and page come before the body: one sheet, and the closing block's page break a second
    assertNotEquals("", zipText(book, "xl/worksheets/sheet2.xml"));
    // An empty string means the part does not exist, because zipText returns "" for a missing
    // entry.
    assertEquals("", zipText(book, "xl/worksheets/sheet3.xml"));
    String odt = zipText(run(FOProcessor.FORMAT_ODT, 3), "content.xml");
    assertTrue(odt, odt.contains("Order 2 for Customer 2") && odt.contains("Listed item"));
    String html = new String(run(FOProcessor.FORMAT_HTML, 3), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
    assertTrue(html, html.contains("Order 1 for Customer 1") && html.contains("Closing words"));
  }

  @Test
  public void xmlAndTemplateGivePdfPagesWithHeadersAndBreaks() throws Exception
  {
    String text = pdfText(run(FOProcessor.FORMAT_PDF, 60));
    assertTrue(text, text.contains("Order Report"));
    assertTrue(text, text.contains("Order 60 for Customer 60"));
    assertTrue(text, text.contains("Listed item"));
    String[] pages = text.split("\f");
    int n = 0;
    // Only pages containing text are counted, since the split can leave an empty piece after the
    // last form feed.
    for (String p : pages)
      if (p.trim().length() > 0) n++;
    // 60 orders take two pages, the closing block starts a third
    assertEquals(3, n);
    // The citation points at the closing block, and that block opens the last page, so it yields
    // the total page count.
    assertTrue(text, text.contains("Page 1 of 3"));
    assertTrue(pages[2], pages[2].contains("Page 3 of 3") && pages[2].contains("Closing words"));
  }

  @Test
  public void foDataWithoutTemplateLaysTablesOutInColumnsWithTheFooterLast() throws Exception
  {
    String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='p' page-width='300pt' page-height='300pt' margin='20pt'><fo:region-body/>"
      + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
      + "<fo:table><fo:table-column column-width='60pt'/><fo:table-column column-width='proportional-column-width(1)'/>"
      + "<fo:table-footer><fo:table-row><fo:table-cell><fo:block>Total</fo:block></fo:table-cell>"
      + "<fo:table-cell><fo:block text-align='right'>30</fo:block></fo:table-cell></fo:table-row></fo:table-footer>"
      + "<fo:table-body><fo:table-row><fo:table-cell><fo:block>Apples</fo:block></fo:table-cell>"
      + "<fo:table-cell><fo:block text-align='right'>10</fo:block></fo:table-cell></fo:table-row></fo:table-body></fo:table>"
      + "<fo:block>Dots<fo:leader leader-pattern='dots' leader-length='100pt'/>End</fo:block>"
      + "</fo:flow></fo:page-sequence></fo:root>";
    String[] lines = pdfText(generate(fo, FOProcessor.FORMAT_PDF)).trim().split("\n");
    // At least ten spaces: the value is right-aligned in the proportional column, well away from
    // the fixed 60pt first column.
    assertTrue(lines[0], lines[0].matches("Apples\\s{10,}10"));
    // The footer row is expected after the body row even though it comes first in the FO.
    assertTrue(lines[1], lines[1].matches("Total\\s{10,}30"));
    // The leader fills its 100pt length with dots between the two words.
    assertTrue(lines[2], lines[2].matches("Dots\\.{10,}End"));
  }

  @Test
  public void leftAlignedBlockStaysLeftInRightToLeftText() throws Exception
  {
    // The outer block is right-to-left; the inner blocks test an explicit left alignment against
    // the default start alignment.
    String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='p' page-width='300pt' page-height='300pt' margin='20pt'><fo:region-body/>"
      + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
      + "<fo:block writing-mode='rl-tb'><fo:block text-align='left'>Left</fo:block><fo:block>Start</fo:block></fo:block>"
      + "</fo:flow></fo:page-sequence></fo:root>";
    String[] lines = pdfText(generate(fo, FOProcessor.FORMAT_PDF)).split("\n");
    assertEquals("Left", lines[0]);
    // In right-to-left text, start alignment means the right edge, so leading spaces come before
    // the word.
    assertTrue(lines[1], lines[1].matches("\\s+Start"));
  }

  @Test
  public void htmlInsideFoIsConvertedAndShowHideSectionsStartHidden() throws Exception
  {
    // The FO resource is read from the class path as UTF-8 text.
    String fo = new String(java.nio.file.Files.readAllBytes(new File(
      FOProcessorTest.class.getResource("dhtml.fo").toURI()).toPath()), StandardCharsets.UTF_8);
    String html = new String(generate(fo, FOProcessor.FORMAT_HTML), StandardCharsets.UTF_8);
    assertTrue(html, html.replaceAll("<[^>]*>", "").contains("Converted bold HTML"));
    // The collapsible section's content must start with display:none, and the header with id
    // DSH1_h0 must have a click handler that names that content.
    assertTrue(html, html.contains("id=\"DSH1_c\" style=\"display:none\""));
    assertTrue(html, html.matches("(?s).*id=\"DSH1_h0\" onclick=\"[^\"]*DSH1_c.*"));
  }

  static String foToHtml(String statics, String flow) throws Exception
  {
    // Wraps the given static content and flow in a page with header, body and footer regions, then
    // returns the HTML output.
    String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='p'><fo:region-body margin='1in'/><fo:region-before extent='1in'/>"
      + "<fo:region-after extent='1in'/></fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'>"
      + statics + "<fo:flow flow-name='xsl-region-body'>" + flow + "</fo:flow></fo:page-sequence></fo:root>";
    return new String(generate(fo, FOProcessor.FORMAT_HTML), StandardCharsets.UTF_8);
  }

  @Test
  public void htmlHasTheImagesOfTheFo() throws Exception
  {
    // A small PNG in base64, expected back unchanged in the image's data URI.
    String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
    String html = foToHtml("", "<fo:block>A <fo:external-graphic src='url(data:image/png;base64," + png + ")'"
      + " content-width='20pt' content-height='10pt'/></fo:block><fo:block><fo:instream-foreign-object width='30pt' height='30pt'>"
      + "<svg xmlns='http://www.w3.org/2000/svg' width='30' height='30'><rect width='30' height='30'/></svg>"
      + "</fo:instream-foreign-object></fo:block>");
    // The image keeps its data URI and its content size, written in points with one decimal place.
    assertTrue(html, html.contains("<img src=\"data:image/png;base64," + png + "\" style=\"width:20.0pt;height:10.0pt\""));
    // The inline SVG also becomes an image, embedded as a base64 SVG data URI.
    assertTrue(html, html.contains("<img src=\"data:image/svg+xml;base64,"));
  }

  @Test
  public void htmlHasTheLinksOfTheFo() throws Exception
  {
    // The &amp; in the FO is a single ampersand, which the HTML must escape again inside the href.
    String html = foToHtml("", "<fo:block><fo:basic-link external-destination=\"url('http://example.com/a?b=1&amp;c=2')\">Site</fo:basic-link>"
      + " <fo:basic-link internal-destination='end'>End</fo:basic-link></fo:block><fo:block id='end'>Last</fo:block>");
    assertTrue(html, html.matches("(?s).*<a href=\"http://example.com/a\\?b=1&amp;c=2\"><span[^>]*>Site</span></a>.*"));
    // The internal link points to #end, and an empty anchor with that id is placed before the
    // target block's text.
    assertTrue(html, html.matches("(?s).*<a href=\"#end\"><span[^>]*>End</span></a>.*<a id=\"end\"></a><span[^>]*>Last<.*"));
  }

  @Test
  public void htmlHasTheHeaderAtTheTopOfTheBodyAndTheFooterAtItsEnd() throws Exception
  {
    String html = foToHtml("<fo:static-content flow-name='xsl-region-before'><fo:block>Head text</fo:block></fo:static-content>"
      + "<fo:static-content flow-name='xsl-region-after'><fo:block>Foot text</fo:block></fo:static-content>",
      "<fo:block>Body text</fo:block>");
    assertTrue(html, html.matches("(?s).*<body>.*Head text.*Body text.*Foot text.*</body>.*"));
  }

  @Test
  public void aTableGoingOnToTheNextPagesRepeatsItsHeaderThere() throws Exception
  {
    // The header row holds "Name"; forty body rows of one line each follow it.
    StringBuffer fo = new StringBuffer("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='p' page-width='300pt' page-height='300pt' margin='20pt'><fo:region-body/>"
      + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
      + "<fo:table><fo:table-header><fo:table-row><fo:table-cell><fo:block>Name</fo:block></fo:table-cell></fo:table-row>"
      + "</fo:table-header><fo:table-body>");
    for (int i = 1; i <= 40; i++)
      fo.append("<fo:table-row><fo:table-cell><fo:block>Row ").append(i).append("</fo:block></fo:table-cell></fo:table-row>");
    fo.append("</fo:table-body></fo:table></fo:flow></fo:page-sequence></fo:root>");
    String[] pages = pdfText(generate(fo.toString(), FOProcessor.FORMAT_PDF)).split("\f");
    // 17 lines of 14.4pt fit the 260pt body: the header and 17, 17, 6 rows
    assertTrue(pages[0], pages[0].trim().startsWith("Name") && pages[0].contains("Row 17") && !pages[0].contains("Row 18"));
    assertTrue(pages[1], pages[1].trim().startsWith("Name") && pages[1].contains("Row 18") && pages[1].contains("Row 34"));
    assertTrue(pages[2], pages[2].trim().startsWith("Name") && pages[2].trim().endsWith("Row 40"));
  }

  @Test
  public void retrieveMarkerShowsTheMarkerOfEachPage() throws Exception
  {
    FOProcessor p = new FOProcessor();
    p.setData(FOProcessorTest.class.getResourceAsStream("markers.fo"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.setOutputFormat(FOProcessor.FORMAT_PDF);
    p.generate();
    String[] pages = pdfText(out.toByteArray()).split("\f");
    // Page i must show section i's marker in its header, together with that section's body.
    for (int i = 1; i <= 3; i++)
      assertTrue(pages[i - 1], pages[i - 1].contains("Header: Section " + i)
                 && pages[i - 1].contains("Body of section " + i));
  }

  @Test
  public void aKeepTogetherBlockThatDoesNotFitGoesWholeToTheNextPage() throws Exception
  {
    FOProcessor p = new FOProcessor();
    p.setData(FOProcessorTest.class.getResourceAsStream("keep.fo"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.setOutputFormat(FOProcessor.FORMAT_PDF);
    p.generate();
    String[] pages = pdfText(out.toByteArray()).split("\f");
    // 16 filler lines and the first kept line would fit the page, but the three kept lines do not
    assertTrue(pages[0], pages[0].contains("Filler 16") && !pages[0].contains("Kept"));
    assertTrue(pages[1], pages[1].contains("Kept A") && pages[1].contains("Kept C"));
  }

  @Test(expected = ProcessCancelledException.class)
  public void aCancelledProcessStopsTheLayout() throws Exception
  {
    FOProcessor p = new FOProcessor();
    p.setData(FOProcessorTest.class.getResourceAsStream("keep.fo"));
    p.setOutput(new ByteArrayOutputStream());
    p.setOutputFormat(FOProcessor.FORMAT_PDF);
    // Cancelling before generate is enough: the layout is expected to stop with
    // ProcessCancelledException instead of producing output.
    p.cancelProcess();
    p.generate();
  }

  @Test
  public void pdfaFormatWritesAnArchivePdfWithEmbeddedFonts() throws Exception
  {
    // Helvetica in normal, bold and italic is mapped to a DejaVu Sans TrueType file, so a font
    // file is available to embed, as PDF/A requires.
    String ttf = "truetype./usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    java.util.Properties config = new java.util.Properties();
    for (String style: new String[] { "normal.normal", "normal.bold", "italic.normal" })
      config.setProperty("font.Helvetica." + style, ttf);
    config.setProperty("pdfa-version", "PDF/A-1B");
    FOProcessor p = new FOProcessor();
    p.setData(new ByteArrayInputStream(data(1)));
    p.setTemplate(new ByteArrayInputStream(XSL.getBytes(StandardCharsets.UTF_8)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.setOutputFormat(FOProcessor.FORMAT_PDFA);
    p.setConfig(config);
    p.generate();
    // Decoded as ISO-8859-1 so each byte stays one character and the metadata markers can be found
    // in the raw file.
    String pdf = out.toString("ISO-8859-1");
    // The XMP part number 1 and the GTS_PDFA1 output intent are what mark the file as PDF/A-1.
    assertTrue(pdf.contains("<pdfaid:part>1</pdfaid:part>") && pdf.contains("/GTS_PDFA1"));
    assertTrue(pdfText(out.toByteArray()).contains("Order 1 for Customer 1"));
  }
}
