package oracle.xdo.excel.xlsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes workbooks with XLSXWriter and inspects the resulting package by reading zip parts back as
 * text and searching for the XML each feature should produce. The tests cover both scalable modes,
 * the creator field, a temporary folder that cannot be used, encryption into a container that is
 * not a zip, and how CellStyle detects date and time number formats.
 */
public class XLSXWriterTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Returns the whole entry decoded as UTF-8, or null when the package has no part of that name.
   * The finally block closes the zip in every case. The method is public and static so other tests
   * can read package parts too.
   */
  public static String entry(File f, String name) throws Exception {
    ZipFile zip = new ZipFile(f);
    try {
      ZipEntry e = zip.getEntry(name);
      if (e == null) {
        return null;
      }
      InputStream in = zip.getInputStream(e);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      // read returns -1 at the end and never 0 for a non-empty buffer, so the loop stops exactly
      // at the end of the data.
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      zip.close();
    }
  }

  private Properties props(String scalable) throws Exception {
    Properties p = new Properties();
    p.setProperty("system-temp-dir", tmp.getRoot().getAbsolutePath());
    p.setProperty("xlsx-scalable", scalable);
    return p;
  }

  /** Values, shared strings, styles, merges, names, links and tables end up in the package parts. */
  @Test
  public void writesWorkbook() throws Exception {
    // The same content is written with xlsx-scalable on and off, and must give the same XML either
    // way.
    for (String scalable : new String[] { "true", "false" }) {
      File f = tmp.newFile("out" + scalable + ".xlsx");
      XLSXWriter w = new XLSXWriter(f.getPath(), props(scalable));
      w.newSheet("Sales & Co");
      w.setCellStringValue(0, 0, "Item");
      w.setCellStringValue(1, 0, "Qty");
      CellStyle bold = new CellStyle();
      bold.setFontStyle(1);
      bold.setFillPattern(1);
      bold.setForegroundFillColor(0xFFCC00);
      w.setCellStyle(0, 0, bold);
      w.setCellStringValue(0, 1, "a<b");
      w.setCellNumericValue(1, 1, 1.5);
      CellStyle date = new CellStyle();
      date.setNumberFormat("yyyy-mm-dd");
      w.setCellNumericValue(1, 2, 45000);
      w.setCellStyle(1, 2, date);
      w.setCellStringValue(0, 2, "a<b");
      w.setCellStringValue(0, 4, "merged");
      // The span starts at A5 (column 0, row 4) and covers two columns and two rows, which gives
      // the A5:B6 merge checked below.
      w.setCellSpans(0, 4, 2, 2);
      w.defineName(0, 0, 1, 2, "MyData");
      w.setLink(0, 6, "https://example.com/?a=1&b=2");
      TableAttribute ta = new TableAttribute();
      ta.setRange(0, 0, 1, 2);
      w.createTable(ta);
      w.flush(2);
      w.newSheet("Second");
      w.setCellNumericValue(0, 0, 2);
      w.close();

      String sheet = entry(f, "xl/worksheets/sheet1.xml");
      String sst = entry(f, "xl/sharedStrings.xml");
      String styles = entry(f, "xl/styles.xml");
      String wb = entry(f, "xl/workbook.xml");
      assertTrue(sheet, sheet.contains("<c r=\"B2\"><v>1.5</v></c>"));
      // the repeated string is stored once
      assertTrue(sst, sst.contains("uniqueCount=\"4\""));
      assertTrue(sheet, sheet.contains("<c r=\"A2\" t=\"s\"><v>2</v></c><c r=\"B2\">"));
      assertTrue(sheet, sheet.contains("<c r=\"A3\" t=\"s\"><v>2</v></c>"));
      assertTrue(sst, sst.contains("a&lt;b"));
      assertTrue(sheet, sheet.contains("<mergeCell ref=\"A5:B6\"/>"));
      // The used range ends at B6, the bottom-right cell of the merge, so the hyperlink cell does
      // not extend it.
      assertTrue(sheet, sheet.contains("<dimension ref=\"A1:B6\"/>"));
      // Custom number formats are numbered from 164, the first id after the built-in ones.
      assertTrue(styles, styles.contains("<numFmt numFmtId=\"164\" formatCode=\"yyyy-mm-dd\"/>"));
      assertTrue(styles, styles.contains("<font><b/>"));
      // The RGB value 0xFFCC00 is written with an FF alpha byte in front.
      assertTrue(styles, styles.contains("<fgColor rgb=\"FFFFCC00\"/>"));
      assertTrue(wb, wb.contains("<sheet name=\"Sales &amp; Co\" sheetId=\"1\" r:id=\"rId1\"/>"));
      // The sheet name contains a space and an ampersand, so the reference quotes it with
      // apostrophes and both are then XML-escaped. Columns 0 to 1 and rows 0 to 2 become
      // $A$1:$B$3.
      assertTrue(wb, wb.contains("<definedName name=\"MyData\">&apos;Sales &amp; Co&apos;!$A$1:$B$3</definedName>"));
      assertTrue(entry(f, "xl/worksheets/_rels/sheet1.xml.rels").contains("TargetMode=\"External\""));
      assertTrue(entry(f, "xl/tables/table1.xml").contains("<tableColumn id=\"1\" name=\"Item\"/>"));
      String types = entry(f, "[Content_Types].xml");
      assertTrue(types, types.contains("/xl/worksheets/sheet2.xml"));
      assertTrue(types, types.contains("/xl/tables/table1.xml"));
      assertTrue(entry(f, "docProps/app.xml").contains("<vt:lpstr>Second</vt:lpstr>"));
    }
  }

  /** With an open password the output is the encrypted container, not a zip. */
  /** The creator names the product with its version once, or without it when hide-bip-version-number is set. */
  @Test
  public void creatorShowsVersionUnlessHidden() throws Exception {
    for (String hide : new String[] { "false", "true" }) {
      File f = tmp.newFile("creator" + hide + ".xlsx");
      Properties p = props("false");
      p.setProperty("hide-bip-version-number", hide);
      XLSXWriter w = new XLSXWriter(f.getPath(), p);
      w.newSheet("S");
      w.close();
      String core = entry(f, "docProps/core.xml");
      String version = oracle.xdo.common.MetaInfo.getVersion();
      // Splitting with a negative limit keeps trailing empty pieces, so the piece count minus one
      // is the number of occurrences. For example, "aVbV" split on V gives 3 pieces and therefore
      // 2 occurrences.
      int count = core.split(java.util.regex.Pattern.quote(version), -1).length - 1;
      assertEquals(core, "true".equals(hide) ? 0 : 1, count);
    }
  }

  /** The rows of a sheet go through a temporary file; one that cannot be made stops the writer. */
  @Test
  public void sheetWithoutTemporaryFileFails() throws Exception {
    Properties p = props("false");
    // A regular file is given as the temporary folder, so the row data has nowhere to be spooled.
    p.setProperty("system-temp-dir", tmp.newFile("not-a-folder").getPath());
    XLSXWriter w = new XLSXWriter(tmp.newFile("notmp.xlsx").getPath(), p);
    try {
      w.newSheet("S");
      w.setCellStringValue(0, 0, "x");
      w.close();
      fail("the sheet was written without its rows");
    } catch (RuntimeException e) {
      // The writer is expected to wrap the I/O failure in an unchecked exception rather than
      // silently drop the rows.
      assertTrue(e.toString(), e.getCause() instanceof IOException);
    }
  }

  @Test
  public void encryptsWithOpenPassword() throws Exception {
    Properties p = props("true");
    p.setProperty("xlsx-open-password", "secret");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XLSXWriter w = new XLSXWriter(out, p);
    w.newSheet("S");
    w.setCellStringValue(0, 0, "x");
    w.close();
    byte[] b = out.toByteArray();
    // The first four bytes must be the compound-document signature D0 CF 11 E0 rather than a zip
    // header.
    assertEquals(0xD0, b[0] & 0xFF);
    assertEquals(0xCF, b[1] & 0xFF);
    assertEquals(0x11, b[2] & 0xFF);
    assertEquals(0xE0, b[3] & 0xFF);
    // The temporary folder must be empty afterwards, so no spool files may remain from writing the
    // encrypted output.
    assertEquals(0, tmp.getRoot().listFiles().length);
  }

  @Test
  public void dateTimeNumberFormats() {
    CellStyle s = new CellStyle();
    assertFalse(s.isDateTimeNumberFormat());
    // Built-in id 14 is a date format; id 4 is a plain number format.
    s.setNumberFormatId(14);
    assertTrue(s.isDateTimeNumberFormat());
    s.setNumberFormatId(4);
    assertFalse(s.isDateTimeNumberFormat());
    s.setNumberFormat("yyyy/mm/dd hh:mm");
    assertTrue(s.isDateTimeNumberFormat());
    s.setNumberFormat("[h]:mm");
    assertTrue(s.isDateTimeNumberFormat());
    // A bracketed colour is not a date or time part, whereas [h] above is an elapsed-hours code.
    s.setNumberFormat("[Red]#,##0.00");
    assertFalse(s.isDateTimeNumberFormat());
    // The letters d, a and y sit inside quotes, so they are literal text and not date codes.
    s.setNumberFormat("0.00\" days\"");
    assertFalse(s.isDateTimeNumberFormat());
    // a code equal to a built-in one takes its id
    s.setNumberFormat("0.00%");
    // 10 is the built-in id for 0.00%.
    assertEquals(10, s.getNumberFormatId());
  }
}
