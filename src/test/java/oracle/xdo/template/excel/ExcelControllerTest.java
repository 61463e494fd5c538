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

public class ExcelControllerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String DATA =
    "<DATA><EMP><NAME>Adams</NAME><SAL>1100</SAL></EMP><EMP><NAME>Blake</NAME><SAL>2850</SAL></EMP>"
    + "<EMP><NAME>Clark</NAME><SAL>2450</SAL></EMP></DATA>";

  private Properties props() {
    Properties p = new Properties();
    p.setProperty("system-temp-dir", tmp.getRoot().getPath());
    return p;
  }

  @Test
  public void templateAndDataMakeTheReport() throws Exception {
    File tpl = Excel2DataTest.template(tmp.newFile("tpl.xlsx"));
    File out = new File(tmp.getRoot(), "report.xlsx");
    ExcelController ctl = new ExcelController();
    ctl.setConfig(props());
    ctl.setTemplate(tpl.getPath());
    ctl.setData(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)));
    ctl.setOutput(out.getPath());
    ctl.process();

    Workbook wb = new Workbook(out.getPath(), props());
    Sheet s = wb.getSheet("Employees");
    assertEquals("Salaries", s.getRow(0).getCell(0).getStringValue());
    assertEquals("Salary", s.getRow(1).getCell(1).getStringValue());
    String[] names = {"Adams", "Blake", "Clark"};
    double[] sals = {1100, 2850, 2450};
    for (int i = 0; i < 3; i++) {
      Row r = s.getRow(2 + i);
      assertEquals(names[i], r.getCell(0).getStringValue());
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
    assertTrue(s, s.contains("<Worksheet srcName=\"Employees\">"));
    assertTrue(s, s.contains("<xsl:for-each select=\".//EMP\">"));
    assertTrue(s, s.contains("<Cell Index=\"0\" field=\"XDO_?NAME?\" style=\"R3C1\">"
                             + "<xsl:value-of select=\"(.//NAME)[1]\" /></Cell>"));
    String x = new String(Files.readAllBytes(xlf.toPath()), StandardCharsets.UTF_8);
    assertTrue(x, x.contains("<source>Salaries</source>"));
    assertTrue(x, x.contains("id=\"S0_R2C2\""));
  }
}
