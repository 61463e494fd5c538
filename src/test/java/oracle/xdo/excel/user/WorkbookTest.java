/*
 * Exercises the .xlsx side of Workbook: a template written with XLSXWriterEx is read through the
 * user API, edited, copied and saved, then checked both as raw XML and by reopening it. A second
 * test rewrites the package entry by entry to drop a default attribute from styles.xml before
 * reading, and a third parses and prints range strings with no workbook at all.
 */
package oracle.xdo.excel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.xlsx.XLSXWriterEx;
import oracle.xdo.excel.xlsx.XLSXWriterTest;

public class WorkbookTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Properties props() {
    Properties p = new Properties();
    p.setProperty("system-temp-dir", tmp.getRoot().getAbsolutePath());
    return p;
  }

  /** A workbook as Excel writes it: shared strings, styles, a formula, a date, a merge and a name. */
  private File template() throws Exception {
    File f = tmp.newFile("tpl.xlsx");
    // XLSXWriterEx cells are addressed as (column, row), so setCellNumericValue(1, 0, 42) fills B1
    // and the name over (1,0)-(2,0) covers B1:C1.
    XLSXWriterEx w = new XLSXWriterEx(f.getPath(), new Properties());
    w.newSheet("Data Sheet");
    w.setCellStringValue(0, 0, "Name");
    oracle.xdo.excel.xlsx.CellStyle bold = new oracle.xdo.excel.xlsx.CellStyle();
    bold.setFontStyle(1);
    w.setCellStyle(0, 0, bold);
    w.setCellNumericValue(1, 0, 42);
    w.getCell(2, 0).setFormula("B1*2+$B$1");
    // The cached value 126 is 42*2+42.
    w.getCell(2, 0).setNumericValue(126);
    oracle.xdo.excel.xlsx.CellStyle date = new oracle.xdo.excel.xlsx.CellStyle();
    date.setNumberFormatId(14);
    w.setCellNumericValue(3, 0, 45306);
    w.setCellStyle(3, 0, date);
    // a formula without a cached value
    w.getCell(4, 0).setFormula("SUM(B1:D1)");
    w.setCellStringValue(0, 1, "Merged");
    // A2 spans three columns and two rows.
    w.setCellSpans(0, 1, 3, 2);
    w.defineName(1, 0, 2, 0, "XDO_?AMOUNT?");
    w.close();
    return f;
  }

  @Test
  public void readsEditsAndSaves() throws Exception {
    InputStream in = new FileInputStream(template());
    // Read from a stream, the workbook keeps its own copy at getFilePath, so the stream can be
    // closed at once; closing the workbook deletes that copy.
    Workbook wb = new Workbook(in, props());
    in.close();
    File copy = new File(wb.getFilePath());
    assertTrue(copy.exists());

    assertEquals(1, wb.getNumberOfSheets());
    Sheet s = wb.getSheet("Data Sheet");
    assertEquals(0, s.getSheetNo());
    Row r0 = s.getRow(0);
    // Type codes as read here: 1 for the string, 0 for the number, 2 for both formulas with or
    // without a cached value, and 6 for the number styled with format 14.
    assertEquals(1, r0.getCell(0).getType());
    assertEquals("Name", r0.getCell(0).getStringValue());
    assertTrue(r0.getCell(0).getStyle().getFont().isBold());
    assertEquals(0, r0.getCell(1).getType());
    assertEquals(2, r0.getCell(2).getType());
    assertEquals(6, r0.getCell(3).getType());
    assertEquals(2, r0.getCell(4).getType());
    assertEquals(3, s.getRow(1).getCell(0).getColumnSpan());
    assertEquals(2, s.getRow(1).getCell(0).getRowSpan());

    Name n = wb.getName("XDO_?AMOUNT?");
    assertEquals(1, n.getFirstColNo());
    assertEquals(2, n.getLastColNo());
    assertEquals("Data Sheet", n.getSheet().getSheetName());

    // relative references move, absolute ones stay
    Formula f = r0.getCell(2).getFormula();
    // Offsets are (columns, rows) and apply to the formula itself, not to the cell it is later put
    // in: B1 becomes C3 and $B$1 stays, though the target is D6.
    f.changeAddress(1, 2);
    Cell c = s.createRow(5).createCell(3);
    c.setFormula(f);
    r0.getCell(0).setStringValue("Changed");
    r0.getCell(0).createHyperlink().setURL("https://example.com/");
    // The copy is made after the edit of A1, so the reopened copy reads Changed.
    Sheet cp = wb.copySheet(s, "Data Sheet", "Copy");
    cp.createRow(10).createCell(1).setNumericValue(3.25);
    // The arguments are sheet, first column, first row, last column, last row: (0,0,2,3) is
    // written as Copy!$A$1:$C$4.
    wb.createName("Target").setRange(cp, 0, 0, 2, 3);
    File out = new File(tmp.getRoot(), "out.xlsx");
    wb.saveAs(out.getPath());
    wb.close();
    assertFalse(copy.exists());

    String sheet1 = XLSXWriterTest.entry(out, "xl/worksheets/sheet1.xml");
    assertTrue(sheet1, sheet1.contains("<f>C3*2+$B$1</f>"));
    assertTrue(sheet1, sheet1.contains("<f>SUM(B1:D1)</f>"));
    assertTrue(sheet1, sheet1.contains("<hyperlink ref=\"A1\" r:id="));
    assertTrue(XLSXWriterTest.entry(out, "xl/workbook.xml").contains(
        "<definedName name=\"Target\">Copy!$A$1:$C$4</definedName>"));

    // The reopened copy is sheet index 1, keeps the source's 42 in B1 and the row added after
    // copying, and has no row 7, which was never created.
    Workbook again = new Workbook(out.getPath(), props());
    assertEquals(2, again.getNumberOfSheets());
    assertEquals("Copy", again.getSheetName(1));
    Sheet s2 = again.getSheet(1);
    assertEquals("Changed", s2.getRow(0).getCell(0).getStringValue());
    assertEquals(3.25, s2.getRow(10).getCell(1).getNumericValue(), 0);
    assertEquals(42, s2.getRow(0).getCell(1).getNumericValue(), 0);
    assertNull(s2.getRow(7));
    again.close();
  }

  /** A fill without patternType (it defaults to none) does not stop the styles from being read. */
  @Test
  public void readsFillWithoutPatternType() throws Exception {
    File src = template();
    File f = new File(tmp.getRoot(), "nopattern.xlsx");
    ZipFile zip = new ZipFile(src);
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
      ZipEntry entry = e.nextElement();
      out.putNextEntry(new ZipEntry(entry.getName()));
      byte[] b = zip.getInputStream(entry).readAllBytes();
      // Only styles.xml changes; every other entry is copied byte for byte under the same name.
      if (entry.getName().equals("xl/styles.xml")) {
        b = new String(b, StandardCharsets.UTF_8).replace("<patternFill patternType=\"none\"/>", "<patternFill/>")
            .getBytes(StandardCharsets.UTF_8);
      }
      out.write(b);
      out.closeEntry();
    }
    out.close();
    zip.close();
    Workbook wb = new Workbook(f.getPath(), props());
    Cell c = wb.getSheet(0).getRow(0).getCell(0);
    assertNotNull(c);
    assertTrue(c.getStyle().getFont().isBold());
    wb.close();
  }

  @Test
  public void rangeStrings() {
    CellRange r = new CellRange("$A$1:C2", null);
    assertEquals(0, r.getFirstColNo());
    assertEquals(1, r.getLastRowNo());
    assertEquals("$A$1:C2", r.toString());
    // The proxy answers every Sheet method with the same text, so whichever method CellRange uses
    // for the sheet name gets a name containing an apostrophe.
    Sheet sheet = (Sheet)java.lang.reflect.Proxy.newProxyInstance(Sheet.class.getClassLoader(),
        new Class[] { Sheet.class }, (p, m, a) -> "Bob's data");
    r.setSheet(sheet);
    r.setAbsolute(true, true, true, true);
    // A sheet name with an apostrophe is quoted with the apostrophe doubled, and setAbsolute with
    // four trues puts $ before both columns and both rows.
    assertEquals("'Bob''s data'!$A$1:$C$2", r.toString());
  }
}
