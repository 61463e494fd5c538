package oracle.xdo.template.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import oracle.xdo.common.pdf.util.SamplePDF;
import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.util.XDOTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Repeating the rows of a PDF form template: a body between the BODY_START and BODY_END fields
 *  filled row by row with the data of the group fields ITEM and QTY, going on over copies of
 *  the page.
 */
public class RepeatEngineTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A one page form: HEADER (value "Orders"), the body from y 680 down to bodyEnd, a row of 25. */
  private static byte[] template(int bodyEnd, String itemAA) throws Exception
  {
    String w = "/Type /Annot /Subtype /Widget /FT /Tx /P 3 0 R /DA (/Helv 10 Tf 0 g) ";
    return SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [6 0 R 7 0 R 8 0 R 9 0 R 10 0 R]"
        + " /DR << /Font << /Helv 4 0 R >> >> /DA (/Helv 0 Tf 0 g) >> >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 5 0 R"
        + " /Resources << /ProcSet [/PDF] >> /Annots [6 0 R 7 0 R 8 0 R 9 0 R 10 0 R] >>",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
      "<< /Length 24 >>\nstream\n50 702 m 550 702 l S\nendstream",
      "<< " + w + "/T (HEADER) /V (Orders) /Rect [50 740 300 760] >>",
      "<< " + w + "/T (BODY_START) /Rect [50 680 550 700] >>",
      "<< " + w + "/T (ITEM) /Rect [50 655 300 675] " + itemAA + ">>",
      "<< " + w + "/T (QTY) /Q 2 /Rect [320 655 400 675] >>",
      "<< " + w + "/T (BODY_END) /Rect [50 " + (bodyEnd - 10) + " 550 " + bodyEnd + "] >>");
  }

  /** Fill the template with the rows {item, qty}; the output file. */
  private File repeat(byte[] template, Vector pageBreakFields, String[]... rows) throws Exception
  {
    XDOTable info = new XDOTable();
    info.addFieldInfo("BODY_START", "BODY_START");
    info.addFieldInfo("BODY_END", "BODY_END");
    info.addFieldInfo("T1_G1", "ITEM");
    info.addFieldInfo("T1_G1", "QTY");
    XDOTable data = new XDOTable();
    for (String[] row: rows)
    {
      data.addFieldInfo("ITEM", row[0]);
      data.addFieldInfo("QTY", row[1]);
    }
    PDFParser parser = new PDFParser(new ByteArrayInputStream(template));
    RepeatEngine engine = new RepeatEngine(parser, new RepeatObject(info, data, pageBreakFields), null, null,
                                           new FontController());
    assertTrue(engine.composePages());
    File out = tmp.newFile();
    OutputStream os = new FileOutputStream(out);
    new PDFWriter(parser).generatePDF(os);
    os.close();
    String check = SamplePDF.run("qpdf", "--check", out.getPath());
    assertFalse(check, check.contains("WARNING"));
    return out;
  }

  private static String page(File pdf, int n) throws Exception
  {
    return SamplePDF.run("pdftotext", "-layout", "-f", "" + n, "-l", "" + n, pdf.getPath(), "-");
  }

  private static int pages(File pdf) throws Exception
  {
    return Integer.parseInt(SamplePDF.run("qpdf", "--show-npages", pdf.getPath()).trim());
  }

  /** Lines of the text that are not blank, trimmed. */
  private static List<String> lines(String text)
  {
    List<String> lines = new ArrayList<String>();
    for (String l: text.split("\n"))
      if (l.trim().length() > 0)
        lines.add(l.trim().replaceAll("\\s+", " "));
    return lines;
  }

  @Test
  public void rowsFillTheBodyInDataOrder() throws Exception
  {
    File out = repeat(template(600, ""), null,
                      new String[] { "Apple", "3" }, new String[] { "Banana", "12" }, new String[] { "Cherry", "7" });
    assertEquals(1, pages(out));
    assertEquals(List.of("Orders", "Apple 3", "Banana 12", "Cherry 7"), lines(page(out, 1)));
  }

  @Test
  public void rowsBelowTheBodyGoOnACopyOfThePage() throws Exception
  {
    // a body of 50 holds two rows
    File out = repeat(template(630, ""), null,
                      new String[] { "Apple", "3" }, new String[] { "Banana", "12" }, new String[] { "Cherry", "7" });
    assertEquals(2, pages(out));
    assertEquals(List.of("Orders", "Apple 3", "Banana 12"), lines(page(out, 1)));
    assertEquals(List.of("Orders", "Cherry 7"), lines(page(out, 2)));
    // the form's fields are on the copy too: the header shows its value on both pages
    JsonObject json = JsonParser.parseString(SamplePDF.run("qpdf", "--json", "--json-key=acroform", out.getPath()))
      .getAsJsonObject();
    List<Integer> headerPages = new ArrayList<Integer>();
    for (JsonElement f: json.getAsJsonObject("acroform").getAsJsonArray("fields"))
      if (f.getAsJsonObject().get("fullname").getAsString().equals("HEADER"))
      {
        assertEquals("u:Orders", f.getAsJsonObject().get("value").getAsString());
        headerPages.add(f.getAsJsonObject().get("pageposfrom1").getAsInt());
      }
    assertEquals(List.of(1, 2), headerPages);
  }

  @Test
  public void longValuesWrapAndPushTheNextRowsDown() throws Exception
  {
    File out = repeat(template(560, ""), null,
                      new String[] { "Apples from the orchard on the hill behind the old mill by the river", "3" },
                      new String[] { "Banana", "12" });
    assertEquals(List.of("Orders", "Apples from the orchard on the hill behind the old mill by 3", "the river", "Banana 12"),
                 lines(page(out, 1)));
  }

  @Test
  public void pageBreakFieldsAndFormatsOfTheFields() throws Exception
  {
    // a new page after each QTY; ITEM shows its number as the field's format action says
    Vector breaks = new Vector();
    breaks.addElement("QTY");
    File out = repeat(template(560, "/AA << /F << /S /JavaScript /JS (AFNumber_Format\\(2, 0, 0, 0, \"$\", true\\);) >> >> "),
                      breaks, new String[] { "1234.5", "3" }, new String[] { "-7", "12" });
    assertEquals(2, pages(out));
    assertEquals(List.of("Orders", "$1,234.50 3"), lines(page(out, 1)));
    assertEquals(List.of("Orders", "-$7.00 12"), lines(page(out, 2)));
  }
}
