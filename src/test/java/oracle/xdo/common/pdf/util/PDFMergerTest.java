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
    merger.setPageNumberValue(7);
    merger.setTextDefaultWatermark("DRAFT");
    merger.addDocument(a);
    merger.addDocument(b);
    merger.close();

    String check = SamplePDF.run("qpdf", "--check", out.getPath());
    assertFalse(check, check.contains("WARNING"));
    String[] pages = SamplePDF.text(out).split("\f");
    String[] bodies = { "Alpha one", "Alpha two", "Beta one" };
    for (int i = 0; i < 3; i++)
    {
      assertTrue(pages[i], pages[i].contains(bodies[i]));
      assertTrue(pages[i], pages[i].replaceAll("\\s", "").contains("DR"));
    }
    // the numbers 7, 8, 9 sit at the bottom centre of the pages
    String bbox = SamplePDF.run("pdftotext", "-bbox", out.getPath(), "-");
    Matcher m = Pattern.compile("xMin=\"([0-9.]+)\" yMin=\"([0-9.]+)\"[^>]*>([789])</word>").matcher(bbox);
    int found = 0;
    while (m.find())
    {
      assertEquals(String.valueOf(7 + found), m.group(3));
      assertEquals(306, Double.parseDouble(m.group(1)), 10);
      assertTrue(m.group(2), Double.parseDouble(m.group(2)) > 740);
      found++;
    }
    assertEquals(3, found);
  }

  @Test
  public void mainMergesAllButTheLastArgumentIntoIt() throws Exception
  {
    File a = SamplePDF.file(tmp.newFile(), null, "one");
    File b = SamplePDF.file(tmp.newFile(), new String[] { "--linearize" }, "two");
    File c = SamplePDF.file(tmp.newFile(), null, "three");
    File out = tmp.newFile();
    PDFMerger.main(new String[] { "-tmp", tmp.getRoot().getPath(), a.getPath(), b.getPath(), c.getPath(), out.getPath() });
    assertEquals("3", SamplePDF.run("qpdf", "--show-npages", out.getPath()).trim());
    String text = SamplePDF.text(out);
    assertTrue(text, text.indexOf("one") < text.indexOf("two") && text.indexOf("two") < text.indexOf("three"));
  }
}
