/*
 * Builds a one-page form in memory, fills its repeating body through RepeatEngine, writes the
 * result to a temporary file and inspects it with command-line tools: qpdf for structure, page
 * count and form fields, pdftotext for the laid-out text, and pdffonts for the fonts. template and
 * rect produce the PDF objects. repeat wires the field-group table, the data table, the font
 * controller and the engine in a fixed order: parse, map fonts, compose, embed subsets, write.
 * Each test changes one thing and checks the text lines on each page. The changes are the body's
 * bottom edge, page rotation, a field's format action, page-break fields, moveable fields or font
 * substitution.
 */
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
import java.util.Properties;
import java.util.Vector;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import oracle.xdo.common.pdf.util.SamplePDF;
import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.util.FPUtil;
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
  /**
   * JUnit gives each test a fresh folder and deletes it afterwards; repeat writes its output files
   * there.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   *  A one page form (as shown: 612 high, turned by /Rotate 90 when rotated): HEADER (value
   *  "Orders"), the body from y 480 down to bodyEnd, a row of 25, TOTAL below the body.
   */
  private static byte[] template(int bodyEnd, boolean rotated, String itemAA) throws Exception
  {
    // Shared widget prefix: every field is a text widget on page object 3 that draws with the
    // form's Helv resource at 10 pt.
    String w = "/Type /Annot /Subtype /Widget /FT /Tx /P 3 0 R /DA (/Helv 10 Tf 0 g) ";
    // The references count the strings from 1: catalog 1, page tree 2, page 3, Helvetica font 4,
    // content stream 5, fields 6 to 11. Either way the shown page is 792 wide and 612 high,
    // because the 612 by 792 box is turned by /Rotate 90.
    return SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 11 0 R]"
        + " /DR << /Font << /Helv 4 0 R >> >> /DA (/Helv 0 Tf 0 g) >> >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + (rotated ? "612 792] /Rotate 90" : "792 612]")
        + " /Contents 5 0 R /Resources << /ProcSet [/PDF] >> /Annots [6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 11 0 R] >>",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
      "<< /Length 24 >>\nstream\n50 502 m 550 502 l S\nendstream",
      "<< " + w + "/T (HEADER) /V (Orders) " + rect(50, 540, 300, 560, rotated) + ">>",
      "<< " + w + "/T (BODY_START) " + rect(50, 480, 550, 500, rotated) + ">>",
      "<< " + w + "/T (ITEM) " + rect(50, 455, 300, 475, rotated) + itemAA + ">>",
      "<< " + w + "/T (QTY) /Q 2 " + rect(320, 455, 400, 475, rotated) + ">>",
      "<< " + w + "/T (BODY_END) " + rect(50, bodyEnd - 10, 550, bodyEnd, rotated) + ">>",
      "<< " + w + "/T (TOTAL) /Q 2 " + rect(320, 60, 400, 80, rotated) + ">>");
  }

  /** The /Rect of a rectangle on the page as shown; page space is turned back by 90 when rotated. */
  private static String rect(int llx, int lly, int urx, int ury, boolean rotated)
  {
    // A shown point (x, y) becomes page point (612 - y, x), so the shown y bounds swap roles. For
    // example, BODY_START (50, 480, 550, 500) turned gives [112 50 132 550].
    return rotated ? "/Rect [" + (612 - ury) + " " + llx + " " + (612 - lly) + " " + urx + "] "
      : "/Rect [" + llx + " " + lly + " " + urx + " " + ury + "] ";
  }

  /** Fill the template with the rows {item, qty}; the output file. */
  private File repeat(byte[] template, Vector pageBreakFields, String[]... rows) throws Exception
  {
    // No moveable fields and empty font settings, so only the fonts the fields name are measured.
    return repeat(template, pageBreakFields, null, null, new Properties(), rows);
  }

  /** fontProps: font-substitute settings. */
  private File repeat(byte[] template, Vector pageBreakFields, XDOTable moveableData, XDOTable moveableInfo,
                      Properties fontProps, String[]... rows) throws Exception
  {
    // The info table marks the body edges and puts ITEM and QTY in one group, T1_G1, with one call
    // per field under the same key.
    XDOTable info = new XDOTable();
    info.addFieldInfo("BODY_START", "BODY_START");
    info.addFieldInfo("BODY_END", "BODY_END");
    info.addFieldInfo("T1_G1", "ITEM");
    info.addFieldInfo("T1_G1", "QTY");
    // Values go in row after row as ITEM, QTY pairs, in the order given, and the tests expect the
    // rows printed in this order.
    XDOTable data = new XDOTable();
    for (String[] row: rows)
    {
      data.addFieldInfo("ITEM", row[0]);
      data.addFieldInfo("QTY", row[1]);
    }
    PDFParser parser = new PDFParser(new ByteArrayInputStream(template));
    // Fonts are mapped into the controller before composing because the engine measures text with
    // it. Subsets are embedded only after composePages because glyph lookups during composing fill
    // them, as FontControllerTest shows.
    FontController fontCtr = new FontController();
    FPUtil.mapFontFromConfig(fontProps, fontCtr, parser);
    RepeatEngine engine = new RepeatEngine(parser, new RepeatObject(info, data, pageBreakFields), moveableData, moveableInfo,
                                           fontCtr);
    // A false result fails the test before any output file is written.
    assertTrue(engine.composePages());
    FPUtil.embedSubsetTTF(parser.getPDFObjectDictionary(), fontCtr);
    File out = tmp.newFile();
    OutputStream os = new FileOutputStream(out);
    new PDFWriter(parser).generatePDF(os);
    os.close();
    // qpdf's whole output serves as the failure message, so a warning is shown in full.
    String check = SamplePDF.run("qpdf", "--check", out.getPath());
    assertFalse(check, check.contains("WARNING"));
    return out;
  }

  /**
   * The -layout flag keeps horizontal positions, so fields on the same row come out on one text
   * line.
   */
  private static String page(File pdf, int n) throws Exception
  {
    return SamplePDF.run("pdftotext", "-layout", "-f", "" + n, "-l", "" + n, pdf.getPath(), "-");
  }

  private static int pages(File pdf) throws Exception
  {
    // trim drops the trailing newline before the count is parsed.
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
    // The body spans 480 down to 400, which is 80 units. Three rows of 25 take 75, so everything
    // fits on one page. TOTAL has no data and adds no line.
    File out = repeat(template(400, false, ""), null,
                      new String[] { "Apple", "3" }, new String[] { "Banana", "12" }, new String[] { "Cherry", "7" });
    assertEquals(1, pages(out));
    assertEquals(List.of("Orders", "Apple 3", "Banana 12", "Cherry 7"), lines(page(out, 1)));
  }

  @Test
  public void rowsBelowTheBodyGoOnACopyOfThePage() throws Exception
  {
    // a body of 50 holds two rows
    File out = repeat(template(430, false, ""), null,
                      new String[] { "Apple", "3" }, new String[] { "Banana", "12" }, new String[] { "Cherry", "7" });
    // The third row does not fit and goes onto a copy of the page, which repeats the header and
    // the empty body frame.
    assertEquals(2, pages(out));
    assertEquals(List.of("Orders", "Apple 3", "Banana 12"), lines(page(out, 1)));
    assertEquals(List.of("Orders", "Cherry 7"), lines(page(out, 2)));
    // the form's fields are on the copy too: the header shows its value on both pages
    JsonObject json = JsonParser.parseString(SamplePDF.run("qpdf", "--json", "--json-key=acroform", out.getPath()))
      .getAsJsonObject();
    // Each HEADER field in qpdf's JSON must carry the text value, which qpdf marks with "u:". The
    // collected page numbers must be exactly 1 then 2, so there is one HEADER per page.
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
    // The first item is too wide for ITEM's 250-unit field at 10 pt, so it wraps to a second line.
    // QTY stays on the first line, and Banana is placed below the wrapped line instead of over it.
    File out = repeat(template(360, false, ""), null,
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
    // The body holds four rows, yet each row ends its page after its QTY is filled, so two rows
    // give two pages.
    breaks.addElement("QTY");
    // The doubled backslashes put \( and \) into the PDF literal string so the script's
    // parentheses stay balanced. The expected text shows the result: two decimals, thousands
    // separator and a "$" in front, with the minus sign ahead of it for -7.
    File out = repeat(template(360, false, "/AA << /F << /S /JavaScript /JS (AFNumber_Format\\(2, 0, 0, 0, \"$\", true\\);) >> >> "),
                      breaks, new String[] { "1234.5", "3" }, new String[] { "-7", "12" });
    assertEquals(2, pages(out));
    assertEquals(List.of("Orders", "$1,234.50 3"), lines(page(out, 1)));
    assertEquals(List.of("Orders", "-$7.00 12"), lines(page(out, 2)));
    // The input's year-month-day order is shown day/month/year, and "soon", which is not a date,
    // is printed as given.
    out = repeat(template(360, false, "/AA << /F << /S /JavaScript /JS (AFDate_FormatEx\\(\"dd/mm/yyyy\"\\);) >> >> "),
                 null, new String[] { "2026-03-05", "1" }, new String[] { "soon", "2" });
    assertEquals(List.of("Orders", "05/03/2026 1", "soon 2"), lines(page(out, 1)));
  }

  @Test
  public void moveableFieldsFollowTheLastRow() throws Exception
  {
    XDOTable info = new XDOTable();
    // moveableInfo gives TOTAL the number 5 and moveableData gives it the value 15; the template
    // puts TOTAL at y 60 to 80, far below the rows.
    info.addFieldInfo("TOTAL", new Float(5));
    XDOTable data = new XDOTable();
    data.addFieldInfo("TOTAL", "15");
    File out = repeat(template(360, false, ""), null, data, info, new Properties(),
                      new String[] { "Apple", "3" }, new String[] { "Banana", "12" });
    // right under the last row, not where the field is on the template
    String text = page(out, 1);
    assertEquals(List.of("Orders", "Apple 3", "Banana 12", "15"), lines(text));
    // At most one blank line may come between the Banana row and 15, so TOTAL moved up instead of
    // staying near the page bottom.
    assertTrue(text, text.matches("(?s).*Banana +12 *\n( *\n)? +15\\s*"));
  }

  @Test
  public void rotatedPagesKeepTheLayoutAsShown() throws Exception
  {
    // Same rows and body as the two-page test on a turned page; the identical split shows that the
    // body and row heights are measured as shown, not in raw page space.
    File out = repeat(template(430, true, ""), null,
                      new String[] { "Apple", "3" }, new String[] { "Banana", "12" }, new String[] { "Cherry", "7" });
    assertEquals(2, pages(out));
    assertEquals(List.of("Orders", "Apple 3", "Banana 12"), lines(page(out, 1)));
    assertEquals(List.of("Orders", "Cherry 7"), lines(page(out, 2)));
  }

  @Test
  public void textTheFieldFontLacksIsWrittenWithTheDefaultTrueTypeFont() throws Exception
  {
    Properties fonts = new Properties();
    // The default substitute is a TrueType file. Omega and the Cyrillic letter lie outside
    // Helvetica's standard encoding, so that text is drawn with the TrueType font.
    fonts.setProperty("font-substitute.default", "truetype./usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    File out = repeat(template(360, false, ""), null, null, null, fonts,
                      new String[] { "\u03a9mega \u0436", "3" }, new String[] { "Banana", "12" });
    assertEquals(List.of("Orders", "\u03a9mega \u0436 3", "Banana 12"), lines(page(out, 1)));
    String fontsUsed = SamplePDF.run("pdffonts", out.getPath());
    // Both fonts must be listed: the TrueType subset for the Greek and Cyrillic text, and
    // Helvetica for the rest.
    assertTrue(fontsUsed, fontsUsed.contains("DejaVu Sans") && fontsUsed.contains("Helvetica"));
  }
}
