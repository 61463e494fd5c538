/*
 * Adds documents to PDFMerger one by one, closes it, then checks the output with qpdf, pdftotext
 * and the library's own PDFParser. The tests cover page numbers at the bottom centre, the
 * watermark, one font dictionary shared by a page and a form, pages that take resources from the
 * page tree, and main. Every check reads the output only after close.
 */
package oracle.xdo.common.pdf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Merging documents (plain and with object streams) with page numbers and a text watermark.
 */
public class PDFMergerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mergesInOrderWithPageNumbersAndWatermark() throws Exception
  {
    File a = SamplePDF.file(tmp.newFile(), null, "Alpha one", "Alpha two");
    File b = SamplePDF.file(tmp.newFile(), new String[] { "--object-streams=generate" }, "Beta one");
    File out = tmp.newFile();

    PDFMerger merger = new PDFMerger(out);
    merger.setPageNumberPosition(PDFMerger.PAGENUMBER_POSITION_BOTTOM_CENTER);
    merger.setPageNumberFontInfo("Helvetica", 12);
    // Numbering starts at 7, so the three pages should read 7, 8 and 9.
    merger.setPageNumberValue(7);
    merger.setTextDefaultWatermark("DRAFT");
    merger.addDocument(a);
    merger.addDocument(b);
    merger.close();

    String check = SamplePDF.run("qpdf", "--check", out.getPath());
    assertFalse(check, check.contains("WARNING"));
    // Pages are split on form feeds, so index i holds page i + 1.
    String[] pages = SamplePDF.text(out).split("\f");
    String[] bodies = { "Alpha one", "Alpha two", "Beta one" };
    for (int i = 0; i < 3; i++)
    {
      assertTrue(pages[i], pages[i].contains(bodies[i]));
      // Whitespace is removed first, so the watermark's letters match even when pdftotext splits
      // them.
      assertTrue(pages[i], pages[i].replaceAll("\\s", "").contains("DR"));
    }
    // the numbers 7, 8, 9 sit at the bottom centre of the pages
    String bbox = SamplePDF.run("pdftotext", "-bbox", out.getPath(), "-");
    // Captures the left edge, the top edge and the digit of each one-digit word 7, 8 or 9 in the
    // bounding-box output.
    Matcher m = Pattern.compile("xMin=\"([0-9.]+)\" yMin=\"([0-9.]+)\"[^>]*>([789])</word>").matcher(bbox);
    int found = 0;
    while (m.find())
    {
      assertEquals(String.valueOf(7 + found), m.group(3));
      // 306 is half of the 612-point page width, so each number must be centred to within 10
      // points.
      assertEquals(306, Double.parseDouble(m.group(1)), 10);
      // pdftotext measures y from the top of the page, so above 740 on a 792-point page means
      // within the bottom 52 points.
      assertTrue(m.group(2), Double.parseDouble(m.group(2)) > 740);
      found++;
    }
    assertEquals(3, found);
  }

  @Test
  public void objectsSharedByPagesAndFormsAreStillWritten() throws Exception
  {
    String content = "BT /F1 24 Tf 72 700 Td (Form page) Tj ET";
    File form = tmp.newFile();
    // Font dictionary 6 is referenced by the page resources, the form /DR and the widget /DR, so
    // one object is reached along three paths.
    java.nio.file.Files.write(form.toPath(), SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] /DR << /Font 6 0 R >> >> >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
        + " /Resources << /Font 6 0 R >> /Annots [5 0 R] >>",
      "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
      "<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /Rect [72 600 300 620] /P 3 0 R"
        + " /DR << /Font 6 0 R >> /DA (/F1 12 Tf 0 g) >>",
      "<< /F1 7 0 R >>",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
    File out = tmp.newFile();
    PDFMerger merger = new PDFMerger(out);
    merger.addDocument(form);
    merger.addDocument(SamplePDF.file(tmp.newFile(), null, "Plain page"));
    merger.close();

    // The library's own parser reads the output back so that every stored object text can be
    // inspected.
    oracle.xdo.template.pdf.PDFParser parser =
      new oracle.xdo.template.pdf.PDFParser(new java.io.FileInputStream(out));
    for (Object text: parser.getObjectStorage().values())
    {
      // Only the part before the stream data is searched, so stream bytes cannot pass for
      // references.
      String dict = ((String)text).split("\r\nstream\r\n")[0];
      Matcher ref = Pattern.compile("(\\d+) \\d+ R").matcher(dict);
      while (ref.find())
        assertTrue(ref.group() + " in " + dict, parser.getObjectStorage().containsKey(new Integer(ref.group(1))));
    }
    String text = SamplePDF.text(out);
    assertTrue(text, text.contains("Form page") && text.contains("Plain page"));
  }

  @Test
  public void pagesInheritingResourcesFromThePageTreeAreMerged() throws Exception
  {
    String one = "BT /F1 24 Tf 72 700 Td (Inherited one) Tj ET", two = "BT /F1 24 Tf 72 700 Td (Inherited two) Tj ET";
    File inherits = tmp.newFile();
    // The two pages have no /Resources of their own; their font comes from the /Resources of the
    // page tree node, 7 0 R.
    java.nio.file.Files.write(inherits.toPath(), SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R >>",
      "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /Resources 7 0 R >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 5 0 R >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 6 0 R >>",
      "<< /Length " + one.length() + " >>\nstream\n" + one + "\nendstream",
      "<< /Length " + two.length() + " >>\nstream\n" + two + "\nendstream",
      "<< /Font << /F1 8 0 R >> >>",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
    File out = tmp.newFile();
    PDFMerger merger = new PDFMerger(out);
    merger.setTextDefaultWatermark("DRAFT");
    // The plain page comes first, so the inherited pages are output pages two and three, indexes 1
    // and 2 below.
    merger.addDocument(SamplePDF.file(tmp.newFile(), null, "Plain page"));
    merger.addDocument(inherits);
    merger.close();

    String check = SamplePDF.run("qpdf", "--check", out.getPath());
    assertFalse(check, check.contains("WARNING"));
    String[] pages = SamplePDF.text(out).split("\f");
    assertTrue(pages[1], pages[1].contains("Inherited one") && pages[1].replaceAll("\\s", "").contains("DR"));
    assertTrue(pages[2], pages[2].contains("Inherited two") && pages[2].replaceAll("\\s", "").contains("DR"));
  }

  @Test
  public void mainMergesAllButTheLastArgumentIntoIt() throws Exception
  {
    File a = SamplePDF.file(tmp.newFile(), null, "one");
    File b = SamplePDF.file(tmp.newFile(), new String[] { "--linearize" }, "two");
    File c = SamplePDF.file(tmp.newFile(), null, "three");
    File out = tmp.newFile();
    // "-tmp" and its folder come first, then three inputs, and the last path is the output.
    PDFMerger.main(new String[] { "-tmp", tmp.getRoot().getPath(), a.getPath(), b.getPath(), c.getPath(), out.getPath() });
    assertEquals("3", SamplePDF.run("qpdf", "--show-npages", out.getPath()).trim());
    String text = SamplePDF.text(out);
    // indexOf checks that the pages keep argument order, with the linearized input in the middle.
    assertTrue(text, text.indexOf("one") < text.indexOf("two") && text.indexOf("two") < text.indexOf("three"));
  }
}
