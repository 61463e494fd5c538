/*
 * Tests the Excel template pipeline. ExcelController takes a configuration, a template and an
 * output (each as a path or a stream) plus XML data, and process writes the report; tests read it
 * back with the project's Workbook, or with Apache POI for .xls. Templates are built in the test
 * or by Excel2DataTest helpers, and they bind cells through defined names such as XDO_?NAME? and
 * XDO_GROUP_?EMP?, with sheet rules in an XDO_METADATA sheet. Excel2XSLParser is also driven alone
 * to get the stylesheet and XLIFF. Configurations come from props, so temporary files stay in the
 * rule's folder.
 */
package oracle.xdo.template.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.excel.user.ximpl.XFormulaImpl;
import oracle.xdo.excel.xlsx.XLSXWriterEx;

public class ExcelControllerTest {
  /**
   * The rule gives each test a fresh folder, deleted afterwards, so names like tpl.xlsx can repeat
   * across tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Three employees, expected at zero-based rows 2 to 4 of the reports.
   */
  private static final String DATA =
    "<DATA><EMP><NAME>Adams</NAME><SAL>1100</SAL></EMP><EMP><NAME>Blake</NAME><SAL>2850</SAL></EMP>"
    + "<EMP><NAME>Clark</NAME><SAL>2450</SAL></EMP></DATA>";

  /**
   * Returns a new Properties on each call, so a test that adds excel-output-newsheet changes only
   * its own copy.
   */
  private Properties props() {
    Properties p = new Properties();
    p.setProperty("system-temp-dir", tmp.getRoot().getPath());
    return p;
  }

  /** The report the controller makes of a template and data, in a file of the given name. */
  private File run(Properties config, String template, String data, String outName) throws Exception {
    File out = new File(tmp.getRoot(), outName);
    ExcelController ctl = new ExcelController();
    ctl.setConfig(config);
    ctl.setTemplate(template);
    ctl.setData(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    ctl.setOutput(out.getPath());
    // All setters come before process, which reads them; the returned File is where the output
    // path pointed.
    ctl.process();
    return out;
  }

  @Test
  public void templateAndDataMakeTheReport() throws Exception {
    File tpl = Excel2DataTest.template(tmp.newFile("tpl.xlsx"));
    File out = run(props(), tpl.getPath(), DATA, "report.xlsx");

    // Rows and cells are zero-based: row 0 holds the title, row 1 the headers, rows 2 to 4 the
    // employees.
    Workbook wb = new Workbook(out.getPath(), props());
    Sheet s = wb.getSheet("Employees");
    assertEquals("Salaries", s.getRow(0).getCell(0).getStringValue());
    assertEquals("Salary", s.getRow(1).getCell(1).getStringValue());
    String[] names = {"Adams", "Blake", "Clark"};
    double[] sals = {1100, 2850, 2450};
    for (int i = 0; i < 3; i++) {
      Row r = s.getRow(2 + i);
      assertEquals(names[i], r.getCell(0).getStringValue());
      // Type 0 is what a numeric cell reports, so the salaries have to come out as numbers, not
      // text.
      assertEquals(0, r.getCell(1).getType());
      assertEquals(sals[i], r.getCell(1).getNumericValue(), 0);
    }
    assertEquals("Total", s.getRow(5).getCell(0).getStringValue());
    // the total moved down with the rows the group added
    assertEquals("SUM(B5:B5)*2",
                 ((XFormulaImpl)s.getRow(5).getCell(1).getFormula()).getFormulaString());
    // the group's name now covers every employee row
    assertEquals(4, wb.getName("XDO_GROUP_?EMP?").getLastRowNo());
    wb.close();
  }

  @Test
  public void xlsTemplateMakesAnXlsReport() throws Exception {
    // POI writes the cells of a plain .xls template: a title, headers, one sample row for Scott
    // and a total of SUM(B3:B3)*2 below it.
    org.apache.poi.hssf.usermodel.HSSFWorkbook pw = new org.apache.poi.hssf.usermodel.HSSFWorkbook();
    org.apache.poi.hssf.usermodel.HSSFSheet ps = pw.createSheet("Employees");
    ps.createRow(0).createCell(0).setCellValue("Salaries");
    ps.createRow(1).createCell(0).setCellValue("Name");
    ps.getRow(1).createCell(1).setCellValue("Salary");
    ps.createRow(2).createCell(0).setCellValue("Scott");
    ps.getRow(2).createCell(1).setCellValue(3000);
    ps.createRow(3).createCell(0).setCellValue("Total");
    ps.getRow(3).createCell(1).setCellFormula("SUM(B3:B3)*2");
    File cells = tmp.newFile("cells.xls");
    java.io.FileOutputStream os = new java.io.FileOutputStream(cells);
    pw.write(os);
    os.close();
    // the names of the template (not valid names for the library that made the cells)
    Workbook t = new Workbook(cells.getPath(), props());
    t.createName("XDO_?NAME?").setRange(0, 0, 2, 0, 2);
    t.createName("XDO_?SAL?").setRange(0, 1, 2, 1, 2);
    t.createName("XDO_GROUP_?EMP?").setRange(0, 0, 2, 1, 2);
    File tpl = new File(tmp.getRoot(), "tpl.xls");
    t.saveAs(tpl.getPath());
    t.close();

    // The output is read back with POI's HSSFWorkbook, so the report has to be in the .xls format
    // of its template.
    File out = run(props(), tpl.getPath(), DATA, "report.xls");

    org.apache.poi.hssf.usermodel.HSSFWorkbook p =
      new org.apache.poi.hssf.usermodel.HSSFWorkbook(new java.io.FileInputStream(out));
    org.apache.poi.hssf.usermodel.HSSFSheet s = p.getSheet("Employees");
    String[] names = {"Adams", "Blake", "Clark"};
    double[] sals = {1100, 2850, 2450};
    for (int i = 0; i < 3; i++) {
      assertEquals(names[i], s.getRow(2 + i).getCell(0).getStringCellValue());
      assertEquals(sals[i], s.getRow(2 + i).getCell(1).getNumericCellValue(), 0);
    }
    assertEquals("Total", s.getRow(5).getCell(0).getStringCellValue());
    // The one sample row became three, so the total moved from row 3 to row 5, and the formula
    // that read B3, the sample row, now reads B5, the last employee's row.
    assertEquals("SUM(B5:B5)*2", s.getRow(5).getCell(1).getCellFormula());
    p.close();
  }

  /** Bursting by department (one sheet each, named by the data), a crosstab, skipped rows. */
  private File burstingTemplate() throws Exception {
    // Cells and names are given column first, then row. The Employee label sits at row 0, the
    // ENAME and SAL cells at row 1 under a one-row EMP group, and the SALES crosstab spans columns
    // 0 to 2 of rows 3 and 4.
    File f = tmp.newFile("burst.xlsx");
    XLSXWriterEx w = new XLSXWriterEx(f.getPath(), new Properties());
    w.newSheet("Dept");
    w.setCellStringValue(0, 0, "Employee");
    w.setCellStringValue(0, 1, "name");
    w.setCellNumericValue(1, 1, 0);
    w.defineName(0, 1, 0, 1, "XDO_?ENAME?");
    w.defineName(1, 1, 1, 1, "XDO_?SAL?");
    w.defineName(0, 1, 1, 1, "XDO_GROUP_?EMP?");
    w.setCellStringValue(0, 3, "Region");
    w.setCellStringValue(0, 4, "r");
    w.defineName(0, 3, 2, 4, "XDO_CROSSTAB_?SALES?");
    // The XDO_METADATA rules ask for one sheet per DEPT, named D- plus its DNAME, and skip an EMP
    // row where SAL < 1000.
    w.newSheet("XDO_METADATA");
    w.setCellStringValue(0, 0, "Data Constraints:");
    w.setCellStringValue(0, 1, "XDO_SHEET_?");
    w.setCellStringValue(1, 1, "<?.//DEPT?>");
    w.setCellStringValue(0, 2, "XDO_SHEET_NAME_?");
    w.setCellStringValue(1, 2, "<?concat('D-', DNAME)?>");
    w.setCellStringValue(0, 3, "XDO_SKIPROW_?SAL?");
    w.setCellStringValue(1, 3, "<?SAL < 1000?>");
    w.close();
    return f;
  }

  @Test
  public void burstsSheetsSkipsRowsAndWritesCrosstabs() throws Exception {
    String data = "<ROWSET><DEPT><DNAME>A</DNAME><EMP><ENAME>King</ENAME><SAL>5000</SAL></EMP>"
      + "<EMP><ENAME>Low</ENAME><SAL>10</SAL></EMP><EMP><ENAME>Ford</ENAME><SAL>3000</SAL></EMP>"
      + "<CrosstabData name=\"SALES\"><FieldSection axis=\"row\"><Field>Region</Field></FieldSection>"
      + "<FieldSection axis=\"column\"><Field>Q1</Field><Field>Q2</Field></FieldSection>"
      + "<DataRow><Field>East</Field><Field>10</Field><Field>20</Field></DataRow></CrosstabData>"
      + "</DEPT><DEPT><DNAME>B</DNAME><EMP><ENAME>Scott</ENAME><SAL>3000</SAL></EMP></DEPT></ROWSET>";
    File out = new File(tmp.getRoot(), "burst-out.xlsx");
    ExcelController ctl = new ExcelController();
    ctl.setConfig(props());
    // Here the template and output are streams rather than paths; the output stream is closed
    // after process.
    ctl.setTemplate(new java.io.FileInputStream(burstingTemplate()));
    ctl.setData(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    java.io.FileOutputStream os = new java.io.FileOutputStream(out);
    ctl.setOutput(os);
    ctl.process();
    os.close();

    Workbook wb = new Workbook(out.getPath(), props());
    Sheet a = wb.getSheet("D-A");
    Sheet b = wb.getSheet("D-B");
    assertEquals("King", a.getRow(1).getCell(0).getStringValue());
    // the row of Low is left out
    assertEquals("Ford", a.getRow(2).getCell(0).getStringValue());
    assertEquals("Scott", b.getRow(1).getCell(0).getStringValue());
    // the crosstab: headers, then its row, below the group
    assertEquals("Region", a.getRow(4).getCell(0).getStringValue());
    assertEquals("Q2", a.getRow(4).getCell(2).getStringValue());
    // The crosstab sat at rows 3 and 4 of the template and moves down one, since the group now
    // holds two rows (King and Ford) instead of one.
    assertEquals("East", a.getRow(5).getCell(0).getStringValue());
    assertEquals(20, a.getRow(5).getCell(2).getNumericValue(), 0);
    wb.close();
  }

  @Test
  public void newSheetModeWritesCrosstabs() throws Exception {
    String data = "<ROWSET><DEPT><DNAME>A</DNAME><EMP><ENAME>King</ENAME><SAL>5000</SAL></EMP>"
      + "<CrosstabData name=\"SALES\"><FieldSection axis=\"row\"><Field>Region</Field></FieldSection>"
      + "<FieldSection axis=\"column\"><Field>Q1</Field></FieldSection>"
      + "<DataRow><Field>East</Field><Field>10</Field></DataRow></CrosstabData></DEPT></ROWSET>";
    Properties p = props();
    // With one employee the group stays one row, so the crosstab headers stay at row 3 and its
    // data at row 4.
    p.setProperty("excel-output-newsheet", "true");
    File out = run(p, burstingTemplate().getPath(), data, "ns-ct.xlsx");
    Workbook wb = new Workbook(out.getPath(), props());
    Sheet a = wb.getSheet("D-A");
    assertEquals("King", a.getRow(1).getCell(0).getStringValue());
    assertEquals("Q1", a.getRow(3).getCell(1).getStringValue());
    assertEquals(10, a.getRow(4).getCell(1).getNumericValue(), 0);
    wb.close();
  }

  /** The second sheet of a burst is copied from the first one's output. */
  @Test
  public void xlsTemplateBurstsIntoSheets() throws Exception {
    // The .xls template holds one bound cell on Dept and the same sheet rules as the xlsx bursting
    // template, except that sheets are named by DNAME alone.
    org.apache.poi.hssf.usermodel.HSSFWorkbook pw = new org.apache.poi.hssf.usermodel.HSSFWorkbook();
    pw.createSheet("Dept").createRow(0).createCell(0).setCellValue("e");
    org.apache.poi.hssf.usermodel.HSSFSheet meta = pw.createSheet("XDO_METADATA");
    meta.createRow(0).createCell(0).setCellValue("Data Constraints:");
    meta.createRow(1).createCell(0).setCellValue("XDO_SHEET_?");
    meta.getRow(1).createCell(1).setCellValue("<?.//DEPT?>");
    meta.createRow(2).createCell(0).setCellValue("XDO_SHEET_NAME_?");
    meta.getRow(2).createCell(1).setCellValue("<?DNAME?>");
    File cells = tmp.newFile("burst-cells.xls");
    java.io.FileOutputStream os = new java.io.FileOutputStream(cells);
    pw.write(os);
    os.close();
    Workbook t = new Workbook(cells.getPath(), props());
    t.createName("XDO_?ENAME?").setRange(0, 0, 0, 0, 0);
    t.createName("XDO_GROUP_?EMP?").setRange(0, 0, 0, 0, 0);
    File tpl = new File(tmp.getRoot(), "burst.xls");
    t.saveAs(tpl.getPath());
    t.close();

    File out = run(props(), tpl.getPath(), "<R><DEPT><DNAME>A</DNAME><EMP><ENAME>King</ENAME></EMP></DEPT>"
      + "<DEPT><DNAME>B</DNAME><EMP><ENAME>Ford</ENAME></EMP></DEPT></R>", "burst-out.xls");
    org.apache.poi.hssf.usermodel.HSSFWorkbook p =
      new org.apache.poi.hssf.usermodel.HSSFWorkbook(new java.io.FileInputStream(out));
    // Sheets A and B each hold their own department's employee at the template's cell.
    assertEquals("King", p.getSheet("A").getRow(0).getCell(0).getStringCellValue());
    assertEquals("Ford", p.getSheet("B").getRow(0).getCell(0).getStringCellValue());
    p.close();
  }

  @Test
  public void translatedTextsReplaceTheStaticOnes() throws Exception {
    File tpl = Excel2DataTest.template(tmp.newFile("tpl.xlsx"));
    File xlf = new File(tmp.getRoot(), "fr.xlf");
    Excel2XSLParser p = new Excel2XSLParser();
    p.setConfig(props());
    p.setTemplate(tpl.getPath());
    p.setXSLOutput(new File(tmp.getRoot(), "tpl.xsl").getPath());
    // The parser runs here only to extract the XLIFF, which is then edited to translate Salary
    // before the controller reads it.
    p.setExtractXLIFF(true);
    p.setXLIFFOutput(xlf.getPath());
    p.process();
    String x = new String(Files.readAllBytes(xlf.toPath()), StandardCharsets.UTF_8);
    // Only the target of Salary changes, so the Name header has to stay as it was.
    Files.write(xlf.toPath(), x.replace("<target>Salary</target>", "<target>Salaire</target>")
                               .getBytes(StandardCharsets.UTF_8));

    File out = new File(tmp.getRoot(), "fr.xlsx");
    ExcelController ctl = new ExcelController();
    ctl.setConfig(props());
    ctl.setTemplate(tpl.getPath());
    ctl.setXLIFFInput(xlf.getPath());
    ctl.setData(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)));
    ctl.setOutput(out.getPath());
    ctl.process();
    Workbook wb = new Workbook(out.getPath(), props());
    assertEquals("Salaire", wb.getSheet(0).getRow(1).getCell(1).getStringValue());
    assertEquals("Name", wb.getSheet(0).getRow(1).getCell(0).getStringValue());
    wb.close();
  }

  @Test
  public void newSheetModeWritesACopyAndHidesTheTemplate() throws Exception {
    // A Names title at row 0, one bound row at row 1 under the EMP group, and a note at column 2
    // of row 2, outside every name.
    File tpl = tmp.newFile("ns.xlsx");
    XLSXWriterEx w = new XLSXWriterEx(tpl.getPath(), new Properties());
    w.newSheet("List");
    w.setCellStringValue(0, 0, "Names");
    w.setCellStringValue(0, 1, "n");
    w.defineName(0, 1, 0, 1, "XDO_?NAME?");
    w.defineName(0, 1, 0, 1, "XDO_GROUP_?EMP?");
    w.setCellStringValue(2, 2, "note");
    w.close();
    Properties p = props();
    p.setProperty("excel-output-newsheet", "true");
    File out = run(p, tpl.getPath(), DATA, "ns-out.xlsx");
    Workbook wb = new Workbook(out.getPath(), props());
    // The template sheet is left in the workbook with hidden state 1, and the report goes to the
    // copy List0.
    assertEquals(1, wb.getSheet("List").getHiddenState());
    Sheet s = wb.getSheet("List0");
    // Clark, the third employee, lands on row 3, so the rows after the group shift down by two.
    assertEquals("Clark", s.getRow(3).getCell(0).getStringValue());
    // the template's rows are not left behind in the copy
    assertEquals(null, s.getRow(2).getCell(2));
    // The note moves from row 2 to row 4, two rows down, because the group grew from one row to
    // three.
    assertEquals("note", s.getRow(4).getCell(2).getStringValue());
    wb.close();
  }

  @Test
  public void detailRowsStartBesideTheirMaster() throws Exception {
    // Two departments: Sales with two employees and Lab with one.
    String data = "<R><DEPT><DNAME>Sales</DNAME><EMP><ENAME>Ann</ENAME><SAL>10</SAL></EMP>"
      + "<EMP><ENAME>Bob</ENAME><SAL>20</SAL></EMP></DEPT>"
      + "<DEPT><DNAME>Lab</DNAME><EMP><ENAME>Cy</ENAME><SAL>5</SAL></EMP></DEPT></R>";
    File out = run(props(), Excel2DataTest.masterDetail(tmp.newFile("md-tpl.xlsx")).getPath(), data, "md.xlsx");
    Workbook wb = new Workbook(out.getPath(), props());
    Sheet s = wb.getSheet("Depts");
    // The expected grid, by row and column. Each department's name sits on its first employee's
    // row, and a Total row with its salary sum follows its employees (10 + 20 = 30 for Sales).
    String[][] want = {{"Dept", null, null}, {"Sales", "Ann", "10"}, {null, "Bob", "20"},
                       {null, "Total", "30"}, {"Lab", "Cy", "5"}, {null, "Total", "5"}};
    for (int r = 0; r < want.length; r++) {
      for (int c = 0; c < 3; c++) {
        oracle.xdo.excel.user.Cell cell = s.getRow(r).getCell(c);
        // Missing cells and type-3 cells count as empty, type-0 cells as numbers written as
        // integers, and any other type as text.
        String v = cell == null || cell.getType() == 3 ? null
          : cell.getType() == 0 ? String.valueOf((int)cell.getNumericValue()) : cell.getStringValue();
        assertEquals("R" + (r + 1) + "C" + (c + 1), want[r][c], v);
      }
    }
    // The DEPT group now spans rows 2 to 6, the five rows of both departments.
    assertEquals("Depts!$A$2:$C$6", wb.getName("XDO_GROUP_?DEPT?").getRangeString());
    wb.close();
  }

  @Test
  public void sideBySideDetailsAreLeftOutOfTheMasterRow() throws Exception {
    // A one-row template: department in column 0, employee in column 1 and project in column 3.
    // The DEPT group spans all four columns, and the EMP and PROJ groups each cover their own
    // column.
    File tpl = tmp.newFile("side.xlsx");
    XLSXWriterEx w = new XLSXWriterEx(tpl.getPath(), new Properties());
    w.newSheet("Depts");
    w.setCellStringValue(0, 0, "d");
    w.setCellStringValue(1, 0, "e");
    w.setCellStringValue(3, 0, "p");
    w.defineName(0, 0, 0, 0, "XDO_?DNAME?");
    w.defineName(1, 0, 1, 0, "XDO_?ENAME?");
    w.defineName(3, 0, 3, 0, "XDO_?PNAME?");
    w.defineName(0, 0, 3, 0, "XDO_GROUP_?DEPT?");
    w.defineName(1, 0, 1, 0, "XDO_GROUP_?EMP?");
    w.defineName(3, 0, 3, 0, "XDO_GROUP_?PROJ?");
    w.close();
    File out = run(props(), tpl.getPath(), "<R><DEPT><DNAME>Sales</DNAME><EMP><ENAME>Ann</ENAME></EMP>"
      + "<PROJ><PNAME>X</PNAME></PROJ></DEPT></R>", "side-out.xlsx");
    Workbook wb = new Workbook(out.getPath(), props());
    Sheet s = wb.getSheet("Depts");
    // Ann, the first employee, shares the department's row.
    assertEquals("Ann", s.getRow(0).getCell(1).getStringValue());
    // the project is written once, below the employees, not also in the department's row
    assertEquals(null, s.getRow(0).getCell(3));
    assertEquals("X", s.getRow(1).getCell(3).getStringValue());
    wb.close();
  }

  @Test
  public void templateWithoutNamesIsTheReport() throws Exception {
    File tpl = tmp.newFile("plain.xlsx");
    XLSXWriterEx w = new XLSXWriterEx(tpl.getPath(), new Properties());
    w.newSheet("Plain");
    w.setCellStringValue(0, 0, "just text");
    w.close();
    // The template has no XDO_ names at all, so the report repeats its text unchanged.
    File out = run(props(), tpl.getPath(), DATA, "plain-out.xlsx");
    Workbook wb = new Workbook(out.getPath(), props());
    assertEquals("just text", wb.getSheet("Plain").getRow(0).getCell(0).getStringValue());
    wb.close();
  }

  @Test
  public void templateGivesStylesheetAndXliff() throws Exception {
    File tpl = Excel2DataTest.template(tmp.newFile("tpl.xlsx"));
    File xsl = new File(tmp.getRoot(), "tpl.xsl");
    File xlf = new File(tmp.getRoot(), "tpl.xlf");
    Excel2XSLParser p = new Excel2XSLParser();
    p.setConfig(props());
    p.setTemplate(tpl.getPath());
    p.setXSLOutput(xsl.getPath());
    p.setExtractXLIFF(true);
    p.setXLIFFOutput(xlf.getPath());
    p.process();

    String s = new String(Files.readAllBytes(xsl.toPath()), StandardCharsets.UTF_8);
    // The asserts check fragments: the Worksheet element of the sheet, a loop over every EMP, and
    // the XDO_?NAME? cell reading the first NAME. The XLIFF checks look for the Salaries title and
    // the id S0_R2C2.
    assertTrue(s, s.contains("<Worksheet srcName=\"Employees\">"));
    assertTrue(s, s.contains("<xsl:for-each select=\".//EMP\">"));
    assertTrue(s, s.contains("<Cell Index=\"0\" field=\"XDO_?NAME?\" style=\"R3C1\">"
                             + "<xsl:value-of select=\"(.//NAME)[1]\" /></Cell>"));
    String x = new String(Files.readAllBytes(xlf.toPath()), StandardCharsets.UTF_8);
    assertTrue(x, x.contains("<source>Salaries</source>"));
    assertTrue(x, x.contains("id=\"S0_R2C2\""));
  }

  @Test
  public void localeChoosesTheSystemSettingsForTheStylesheet() throws Exception {
    File tpl = Excel2DataTest.template(tmp.newFile("loc.xlsx"));
    // XDO_TOP names a folder whose xdo.cfg sets system-temp-dir only for the ja-JP locale.
    File top = tmp.newFolder("top");
    File jaTmp = tmp.newFolder("ja-tmp");
    Files.write(new File(top, "xdo.cfg").toPath(),
                ("<config><properties locale=\"ja-JP\"><property name=\"system-temp-dir\">" + jaTmp.getPath()
                 + "</property></properties></config>").getBytes(StandardCharsets.UTF_8));
    // A system property is global to the JVM, so it is cleared in finally even when process
    // throws, keeping other tests off this configuration.
    System.setProperty("XDO_TOP", top.getPath());
    try {
      Excel2XSLParser p = new Excel2XSLParser();
      p.setTemplate(tpl.getPath());
      p.setLocale("ja-JP");
      // No configuration or XSL output is set, so the stylesheet lands in the temporary folder of
      // the locale's settings; the count below proves the ja-JP folder was used.
      p.process();
    } finally {
      System.clearProperty("XDO_TOP");
    }
    // the stylesheet goes to the temporary folder the ja-JP settings name
    assertEquals(1, jaTmp.listFiles((d, n) -> n.endsWith(".xsl")).length);
  }
}
