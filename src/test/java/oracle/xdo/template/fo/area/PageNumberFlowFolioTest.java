/*
 * Renders a two-page FO sequence to XLSX and searches the shared strings part of the package for
 * the footer text of each page. The pages use lowercase roman numbering starting at 3, and the
 * footer cites the page that holds the block with id "end".
 */
package oracle.xdo.template.fo.area;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.FOProcessorTest;

public class PageNumberFlowFolioTest
{
  /** Flow output numbers pages as the PDF does: page format, initial number and resolved citations. */
  @Test
  public void xlsxFootersShowFormattedNumberAndCitation() throws Exception
  {
    // "One" is on the first page and "Two" is forced onto the next by break-before, so the pages
    // are numbered 3 and 4 (iii and iv) and the citation of "end" resolves to iv on both pages.
    String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='p' page-width='300pt' page-height='300pt' margin='20pt'>"
      + "<fo:region-body margin-bottom='30pt'/><fo:region-after extent='20pt'/></fo:simple-page-master></fo:layout-master-set>"
      + "<fo:page-sequence master-reference='p' format='i' initial-page-number='3'><fo:static-content flow-name='xsl-region-after'>"
      + "<fo:block>Page <fo:page-number/> of <fo:page-number-citation ref-id='end'/></fo:block></fo:static-content>"
      + "<fo:flow flow-name='xsl-region-body'><fo:block>One</fo:block><fo:block break-before='page' id='end'>Two</fo:block>"
      + "</fo:flow></fo:page-sequence></fo:root>";
    // The XLSX output is a zip package; its entries are walked until the end of the stream.
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(FOProcessorTest.generate(fo, FOProcessor.FORMAT_XLSX)));
    // If sharedStrings.xml is missing this stays empty, and the assertion fails with the empty
    // text as its message.
    String strings = "";
    for (ZipEntry e; (e = zip.getNextEntry()) != null;)
      if (e.getName().equals("xl/sharedStrings.xml"))
        strings = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
    // Both footers have to resolve: "Page iii of iv" on the first page and "Page iv of iv" on the
    // second.
    assertTrue(strings, strings.contains("Page iii of iv") && strings.contains("Page iv of iv"));
  }
}
