/*
 * Builds small XLSX templates with the writer, passes each to Excel2Data, and checks the generated
 * text in three output types. Cells named XDO_?X? come out as data elements, and ranges named
 * XDO_GROUP_?G? come out as repeating groups, so the XDOXML sample data nests the way the named
 * ranges nest. The XML output dumps rows and cells with formulas evaluated, and the CSV output
 * quotes text but not numbers. Every template goes into its own temporary file, and the
 * converter's temporary directory is pointed at the same folder.
 */
package oracle.xdo.template.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.xlsx.XLSXWriterEx;

public class Excel2DataTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A template: a title, a header row, one employee row as a group, and a total formula. */
  static File template(File f) throws Exception {
    // Writer coordinates are given column first, then row: A1 holds the title, row 2 the headers,
    // row 3 the one employee, and B4 the formula, which evaluates to 3000 * 2 = 6000.
    XLSXWriterEx w = new XLSXWriterEx(f.getPath(), new Properties());
    w.newSheet("Employees");
    w.setCellStringValue(0, 0, "Salaries");
    w.setCellStringValue(0, 1, "Name");
    w.setCellStringValue(1, 1, "Salary");
    w.setCellStringValue(0, 2, "Scott");
    w.setCellNumericValue(1, 2, 3000);
    w.setCellStringValue(0, 3, "Total");
    w.getCell(1, 3).setFormula("SUM(B3:B3)*2");
    // A3 is named NAME and B3 is named SAL, and the group range A3:B3 holds both, so the sample
    // data wraps NAME and SAL in one EMP element.
    w.defineName(0, 2, 0, 2, "XDO_?NAME?");
    w.defineName(1, 2, 1, 2, "XDO_?SAL?");
    w.defineName(0, 2, 1, 2, "XDO_GROUP_?EMP?");
    w.close();
    return f;
  }

  /** Departments with their employees beside the department name, and a total per department. */
  static File masterDetail(File f) throws Exception {
    XLSXWriterEx w = new XLSXWriterEx(f.getPath(), new Properties());
    w.newSheet("Depts");
    w.setCellStringValue(0, 0, "Dept");
    w.setCellStringValue(0, 1, "d");
    w.setCellStringValue(1, 1, "e");
    w.setCellNumericValue(2, 1, 0);
    w.setCellStringValue(1, 2, "Total");
    w.setCellNumericValue(2, 2, 0);
    w.defineName(0, 1, 0, 1, "XDO_?DNAME?");
    w.defineName(1, 1, 1, 1, "XDO_?ENAME?");
    w.defineName(2, 1, 2, 1, "XDO_?SAL?");
    w.defineName(2, 2, 2, 2, "XDO_?DTOTAL?");
    // DEPT spans A2:C3 and EMP spans only B2:C2, so EMP with ENAME and SAL nests inside DEPT,
    // while DTOTAL in C3 lies in DEPT but outside EMP and follows the EMP element.
    w.defineName(0, 1, 2, 2, "XDO_GROUP_?DEPT?");
    w.defineName(1, 1, 2, 1, "XDO_GROUP_?EMP?");
    // A sheet named XDO_METADATA with a "Data Constraints:" label, followed by a row that pairs
    // the DTOTAL name with a sum expression; the expected sample output still shows the cell's own
    // 0.
    w.newSheet("XDO_METADATA");
    w.setCellStringValue(0, 0, "Data Constraints:");
    w.setCellStringValue(0, 1, "XDO_?DTOTAL?");
    w.setCellStringValue(1, 1, "<?sum(.//SAL)?>");
    w.close();
    return f;
  }

  @Test
  public void sampleDataNestsInSheetOrder() throws Exception {
    String xml = generate(Excel2Data.OUTPUT_TYPE_XDOXML, masterDetail(tmp.newFile()));
    // Everything before the root element is dropped and all whitespace is removed, so the
    // comparison ignores the XML prolog and the indentation.
    String body = xml.substring(xml.indexOf("<XDOROOT>")).replaceAll("\\s+", "");
    assertEquals("<XDOROOT><DEPT><DNAME>d</DNAME><EMP><ENAME>e</ENAME><SAL>0</SAL></EMP>"
                 + "<DTOTAL>0</DTOTAL></DEPT></XDOROOT>", body);
  }

  private String generate(byte type) throws Exception {
    return generate(type, template(tmp.newFile()));
  }

  /**
   * Each call builds a fresh converter and returns the whole output decoded as UTF-8.
   */
  private String generate(byte type, File template) throws Exception {
    Excel2Data e2d = new Excel2Data();
    // Keeps the converter's temporary files inside the test folder, which JUnit removes after the
    // test.
    e2d.setConfig("system-temp-dir", tmp.getRoot().getPath());
    e2d.loadExcel(template.getPath());
    e2d.setOutputType(type);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    e2d.generate(out);
    return out.toString("UTF-8");
  }

  @Test
  public void sampleDataFollowsTheGroups() throws Exception {
    String xml = generate(Excel2Data.OUTPUT_TYPE_XDOXML);
    String body = xml.substring(xml.indexOf("<XDOROOT>")).replaceAll("\\s+", "");
    // One data row in the group gives exactly one EMP element, with the cell texts Scott and 3000
    // as sample values.
    assertEquals("<XDOROOT><EMP><NAME>Scott</NAME><SAL>3000</SAL></EMP></XDOROOT>", body);
  }

  @Test
  public void xmlDumpEvaluatesFormulas() throws Exception {
    String xml = generate(Excel2Data.OUTPUT_TYPE_XML);
    // Row and column numbers in the dump are zero-based: the total sits in row 3, column 1 (B4),
    // and its value 6000.0 is SUM(B3:B3)*2 with B3 = 3000, evaluated rather than copied as formula
    // text.
    assertTrue(xml, xml.contains("<row number='3'>"));
    assertTrue(xml, xml.contains("<column number='1'>6000.0</column>"));
  }

  /** A row with a height but no cells does not end the sheet's rows. */
  @Test
  public void xmlDumpGoesOnPastARowWithoutCells() throws Exception {
    File f = tmp.newFile();
    XLSXWriterEx w = new XLSXWriterEx(f.getPath(), new Properties());
    w.newSheet("Notes");
    w.setCellStringValue(0, 0, "above");
    // Row index 1 gets a height but no cells; the later assertion needs the dump to carry on to
    // the cell in row index 2.
    w.setRowHeight(1, 30);
    w.setCellStringValue(0, 2, "below");
    w.close();
    String xml = generate(Excel2Data.OUTPUT_TYPE_XML, f);
    assertTrue(xml, xml.contains("<column number='0'>below</column>"));
  }

  @Test
  public void csvQuotesText() throws Exception {
    String csv = generate(Excel2Data.OUTPUT_TYPE_CSV);
    // The CSV output begins with the sheet name, and in the data row the text cell is quoted while
    // the number is not.
    assertTrue(csv, csv.startsWith("Employees"));
    assertTrue(csv, csv.contains("\"Scott\",3000"));
  }
}
