/*
 * Writes a one-sheet .xlsx with XLSXWriterEx, copies the package entry by entry while blanking the
 * cached value of A1's formula in the worksheet XML, then opens the result with Workbook to check
 * that A1 still reads as a formula and that the row after it is still read.
 */
package oracle.xdo.excel.user.ximpl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.user.Workbook;
import oracle.xdo.excel.xlsx.XLSXWriterEx;

public class XSheetImplTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A formula with an empty cached value (as some writers leave it) does not end the sheet. */
  @Test
  public void emptyCachedValueKeepsTheRestOfTheSheet() throws Exception {
    File src = tmp.newFile("src.xlsx");
    XLSXWriterEx w = new XLSXWriterEx(src.getPath(), new Properties());
    w.newSheet("S");
    w.getCell(0, 0).setFormula("1+1");
    // A1 is the only cell given 424242, so the replace in the worksheet entries can match just its
    // <v> element.
    w.getCell(0, 0).setNumericValue(424242);
    w.setCellStringValue(0, 1, "after");
    w.close();
    File f = new File(tmp.getRoot(), "empty-v.xlsx");
    ZipFile zip = new ZipFile(src);
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
      ZipEntry entry = e.nextElement();
      out.putNextEntry(new ZipEntry(entry.getName()));
      byte[] b = zip.getInputStream(entry).readAllBytes();
      // Entries outside xl/worksheets/ are copied unchanged.
      if (entry.getName().startsWith("xl/worksheets/"))
        b = new String(b, StandardCharsets.UTF_8).replace("<v>424242</v>", "<v></v>")
            .getBytes(StandardCharsets.UTF_8);
      out.write(b);
      out.closeEntry();
    }
    out.close();
    zip.close();
    Properties p = new Properties();
    p.setProperty("system-temp-dir", tmp.getRoot().getPath());
    Workbook wb = new Workbook(f.getPath(), p);
    // Type 2 is the formula type, kept although the cached value is empty.
    assertEquals(2, wb.getSheet(0).getRow(0).getCell(0).getType());
    assertEquals("after", wb.getSheet(0).getRow(1).getCell(0).getStringValue());
    wb.close();
  }
}
