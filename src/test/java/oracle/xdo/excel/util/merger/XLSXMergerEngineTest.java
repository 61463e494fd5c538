/*
 * Writes two one-sheet workbooks with XLSXWriter and merges them, together with a bundled
 * numbers-only workbook, into one XLSXWriterEx output. It then reads parts of the result back
 * through XLSXWriterTest.entry. Each XLSXMergerEngine reads the shared Properties, and the
 * xlsx-merger-document-id set just before it shows up as the "Part<id>" prefix of the merged sheet
 * names.
 */
package oracle.xdo.excel.util.merger;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.XLSXWriter;
import oracle.xdo.excel.xlsx.XLSXWriterEx;
import oracle.xdo.excel.xlsx.XLSXWriterTest;

public class XLSXMergerEngineTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each input has a string in A1 and the number 7 in B2. The span call comes out in the merged
   * sheet as the range A3:B3.
   */
  private File input(String name, String text, boolean bold) throws Exception {
    File f = tmp.newFile(name);
    XLSXWriter w = new XLSXWriter(f.getPath(), new Properties());
    w.newSheet("Data");
    w.setCellStringValue(0, 0, text);
    w.setCellNumericValue(1, 1, 7);
    w.setCellSpans(0, 2, 2, 1);
    if (bold) {
      CellStyle s = new CellStyle();
      // Only a.xlsx gets this style. That is why, after the merge, sheet1's A1 carries s="1" and
      // styles.xml holds a bold font.
      s.setFontStyle(1);
      w.setCellStyle(0, 0, s);
    }
    w.close();
    return f;
  }

  /** Each input's sheets come in as "Part<i> name", with their strings, numbers, styles and merges. */
  @Test
  public void mergesWorkbooks() throws Exception {
    File a = input("a.xlsx", "first", true);
    File b = input("b.xlsx", "second", false);
    File out = new File(tmp.getRoot(), "merged.xlsx");
    Properties props = new Properties();
    props.setProperty("system-temp-dir", tmp.getRoot().getAbsolutePath());
    XLSXWriterEx w = new XLSXWriterEx(out.getPath(), props);
    // The same Properties object goes to every engine, so the id must be set again before each
    // merge. Ids 1, 2 and 3 become Part1, Part2 and Part3.
    props.setProperty("xlsx-merger-document-id", "1");
    new XLSXMergerEngine(a, w, props).merge();
    props.setProperty("xlsx-merger-document-id", "2");
    new XLSXMergerEngine(b, w, props).merge();
    // numbers only, made by LibreOffice, which then writes no xl/sharedStrings.xml
    props.setProperty("xlsx-merger-document-id", "3");
    // The bundled workbook has no shared-strings part, so its numbers must come through without
    // one.
    new XLSXMergerEngine(new File(getClass().getResource("numbers-only.xlsx").toURI()), w, props).merge();
    // Closing writes the merged package, so the parts are read only after this call.
    w.close();

    String wb = XLSXWriterTest.entry(out, "xl/workbook.xml");
    assertTrue(wb, wb.contains("name=\"Part1 Data\""));
    assertTrue(wb, wb.contains("name=\"Part2 Data\""));
    assertTrue(wb, wb.contains("name=\"Part3 nums\""));
    String sst = XLSXWriterTest.entry(out, "xl/sharedStrings.xml");
    // Strings from both inputs end up in one shared table. "first" takes index 0 and "second"
    // takes index 1, as the sheet checks below show.
    assertTrue(sst, sst.contains(">first<") && sst.contains(">second<"));
    String s1 = XLSXWriterTest.entry(out, "xl/worksheets/sheet1.xml");
    String s2 = XLSXWriterTest.entry(out, "xl/worksheets/sheet2.xml");
    // The bold A1 from the first input keeps style 1. The second input's A1 has no style attribute
    // and points at string 1, because "first" already took 0.
    assertTrue(s1, s1.contains("<c r=\"A1\" s=\"1\" t=\"s\"><v>0</v></c>"));
    assertTrue(s2, s2.contains("<c r=\"A1\" t=\"s\"><v>1</v></c>"));
    assertTrue(s2, s2.contains("<c r=\"B2\"><v>7</v></c>"));
    assertTrue(s2, s2.contains("<mergeCell ref=\"A3:B3\"/>"));
    String s3 = XLSXWriterTest.entry(out, "xl/worksheets/sheet3.xml");
    assertTrue(s3, s3.contains("<v>4.5</v>") && s3.contains("<v>9.25</v>"));
    assertTrue(XLSXWriterTest.entry(out, "xl/styles.xml").contains("<font><b/>"));
  }
}
