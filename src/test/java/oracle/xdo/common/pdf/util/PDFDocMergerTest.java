/*
 * Drives PDFDocMerger on small generated documents and checks the output with qpdf and pdftotext
 * through SamplePDF. The inputs mix plain files, object streams, linearized files and one-page
 * forms whose single field is always named "name", so merging two forms must join their widgets
 * under one field. Separate tests cover page numbers and the watermark, encryption from main and
 * setConfig, a catalog with no space before ">>", a write failure and named destinations kept in
 * their own objects.
 */
package oracle.xdo.common.pdf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.XDOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  The older merger on object texts: page order, page numbers, watermark, fields of the same
 *  name joined, security.
 */
public class PDFDocMergerTest
{
  /**
   * Each test gets a fresh directory for its inputs, outputs and the merger's scratch files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One font dictionary object serves both the page resources and the form's /DR, and the widget
   * is both the only field and the page's only annotation. The merger must keep these links while
   * it renumbers objects.
   */
  private File form(String text) throws Exception
  {
    // Only the visible text differs between calls, so every form carries a field with the same
    // name.
    String content = "BT /F1 24 Tf 72 700 Td (" + text + ") Tj ET";
    File f = tmp.newFile();
    Files.write(f.toPath(), SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] /DR << /Font 6 0 R >> >> >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
        + " /Resources << /Font 6 0 R >> /Annots [5 0 R] >>",
      "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
      "<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /Rect [72 600 300 620] /P 3 0 R"
        + " /DA (/F1 12 Tf 0 g) >>",
      "<< /F1 7 0 R >>",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
    return f;
  }

  @Test
  public void mergesWithPageNumbersWatermarkAndJoinedFields() throws Exception
  {
    File a = SamplePDF.file(tmp.newFile(), null, "Alpha one", "Alpha two");
    File b = SamplePDF.file(tmp.newFile(), new String[] { "--object-streams=generate" }, "Beta");
    File out = tmp.newFile();
    // Output follows the array order: two Alpha pages, the first form, Beta and the second form,
    // five pages in all.
    PDFDocMerger merger = new PDFDocMerger(new File[] { a, form("Form one"), b, form("Form two") }, out);
    // Keeps the merger's scratch files inside the test folder.
    merger.setConfig("system-temp-dir", tmp.getRoot().getPath());
    merger.setPageNumberCoordinates(300, 30);
    // Starting at 5, the five pages should read 5 to 9, which the bounding-box check below
    // expects.
    merger.setPageNumberValue(5, 1);
    merger.setTextDefaultWatermark("DRAFT");
    merger.mergePDFDocs();

    String check = SamplePDF.run("qpdf", "--check", out.getPath());
    assertFalse(check, check.contains("WARNING"));
    // pdftotext ends each page with a form feed, so index i holds page i + 1.
    String[] pages = SamplePDF.text(out).split("\f");
    String[] bodies = { "Alpha one", "Alpha two", "Form one", "Beta", "Form two" };
    for (int i = 0; i < bodies.length; i++)
    {
      assertTrue(pages[i], pages[i].contains(bodies[i]));
      // Whitespace is removed before the search for "DR", so the watermark is found even when its
      // letters come out separated.
      assertTrue(pages[i], pages[i].replaceAll("\\s", "").contains("DR"));
    }
    // Matches only words whose left edge is exactly x = 300, the coordinate set above, and
    // captures their digits. Each find must give the next number in page order.
    Matcher n = Pattern.compile("xMin=\"300\\.0+\" yMin=\"([0-9.]+)\"[^>]*>([0-9]+)</word>")
      .matcher(SamplePDF.run("pdftotext", "-bbox", out.getPath(), "-"));
    for (int i = 0; i < bodies.length; i++)
    {
      assertTrue(n.find());
      assertEquals(String.valueOf(5 + i), n.group(2));
    }
    // both widgets are kids of one field "name"
    String fields = SamplePDF.run("qpdf", "--json=2", "--json-key=acroform", out.getPath());
    // Each widget appears in the acroform JSON with its full field name. Both must read "name",
    // and there must be exactly two.
    Matcher names = Pattern.compile("\"fullname\": \"([^\"]*)\"").matcher(fields);
    int widgets = 0;
    while (names.find())
    {
      assertEquals("name", names.group(1));
      widgets++;
    }
    assertEquals(2, widgets);
    // Equal parent references show that the two widgets hang under one field object, not two
    // fields that happen to share a name.
    Matcher parents = Pattern.compile("\"parent\": \"(\\d+ \\d+ R)\"").matcher(fields);
    assertTrue(parents.find());
    String parent = parents.group(1);
    assertTrue(parents.find());
    assertEquals(parent, parents.group(1));
  }

  @Test
  public void mainMergesAndSecurityEncrypts() throws Exception
  {
    File a = SamplePDF.file(tmp.newFile(), null, "first");
    File b = SamplePDF.file(tmp.newFile(), new String[] { "--linearize" }, "second");
    File out = tmp.newFile();
    // "-tmp" names the scratch directory, the paths after it are the inputs in order, and the last
    // path is the output.
    PDFDocMerger.main(new String[] { "-tmp", tmp.getRoot().getPath(), a.getPath(), b.getPath(), out.getPath() });
    String text = SamplePDF.text(out);
    assertTrue(text, text.indexOf("first") >= 0 && text.indexOf("second") > text.indexOf("first"));

    File enc = tmp.newFile();
    PDFDocMerger merger = new PDFDocMerger(new File[] { a, b }, enc);
    // Only the open password is set here, and qpdf opened with it must report AESv2.
    merger.setConfig("pdf-security", "true");
    merger.setConfig("pdf-open-password", "pw");
    merger.mergePDFDocs();
    assertTrue(SamplePDF.run("qpdf", "--password=pw", "--show-encryption", enc.getPath()).contains("AESv2"));
    File dec = tmp.newFile();
    // Decrypting with qpdf shows that the password opens the file and that the page text survives
    // encryption.
    SamplePDF.run("qpdf", "--password=pw", "--decrypt", enc.getPath(), dec.getPath());
    assertTrue(SamplePDF.text(dec).contains("second"));
  }

  /**
   *  A target catalog without /AcroForm whose last entry is a reference right against ">>" takes
   *  the form of the next document intact; an output file that cannot be written is an error.
   */
  @Test
  public void adoptsFormIntoTightCatalogAndReportsWriteFailure() throws Exception
  {
    String content = "BT /F1 24 Tf 72 700 Td (Plain) Tj ET";
    File plain = tmp.newFile();
    Files.write(plain.toPath(), SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R>>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
        + " /Resources << /Font << /F1 5 0 R >> >> >>",
      "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
    File out = tmp.newFile();
    // process is called directly, with no configuration set.
    new PDFDocMerger(new File[] { plain, form("Form one") }, out).process();
    String check = SamplePDF.run("qpdf", "--check", out.getPath());
    assertFalse(check, check.contains("WARNING"));
    String fields = SamplePDF.run("qpdf", "--json=2", "--json-key=acroform", out.getPath());
    // The form's field must reach the output even though the first catalog had no /AcroForm.
    assertTrue(fields, fields.contains("\"fullname\": \"name\""));

    // The folder "missing" is never created, so writing the output fails and process must throw
    // XDOException.
    File unwritable = new File(tmp.getRoot(), "missing/out.pdf");
    try
    {
      new PDFDocMerger(new File[] { plain, form("Form two") }, unwritable).process();
      fail("no error for an output file that cannot be written");
    } catch (XDOException expected)
    {
    }
  }

  @Test
  public void joinsNamedDestinationsHeldInObjects() throws Exception
  {
    File[] in = new File[2];
    for (int i = 0; i < 2; i++)
    {
      String content = "BT /F1 24 Tf 72 700 Td (Doc " + i + ") Tj ET";
      in[i] = tmp.newFile();
      // Each document keeps its /Dests in its own object, 5 0 R. That object holds one name, dest0
      // or dest1, pointing at the document's only page.
      Files.write(in[i].toPath(), SamplePDF.objects(
        "<< /Type /Catalog /Pages 2 0 R /Dests 5 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
          + " /Resources << /Font << /F1 6 0 R >> >> >>",
        "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
        "<< /dest" + i + " [3 0 R /Fit] >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
    }
    File out = tmp.newFile();
    PDFDocMerger merger = new PDFDocMerger(in, out);
    // Asks the merger to join the /Dests of all inputs.
    merger.setConfig("pdf_merge_dests", "true");
    merger.process();
    // Reads object 1 of the output, which the test takes to be the merged catalog, and expects
    // both names in it.
    String catalog = SamplePDF.run("qpdf", "--show-object=1", out.getPath());
    assertTrue(catalog, catalog.contains("/dest0") && catalog.contains("/dest1"));
  }
}
